package com.inet.mail.pgp.shared;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;

/**
 * Simple {@link MimeBodyPart} for internal usage. We just
 * expose updateHeaders.
 *
 */
public class HeaderUpdatingMimeBodyPart extends MimeBodyPart {

    /**
     * Widens the protected MimeBodyPart method to public so other classes can call it.
     */
    @Override
    public void updateHeaders() throws MessagingException {
        super.updateHeaders();
    }
}
