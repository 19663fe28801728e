package com.inet.mail.pgp.shared;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;

/**
 * {@link MimeBodyPart} with public visibility for {@link #updateHeaders()}
 */
public class HeaderUpdatingBodyPart extends MimeBodyPart {

    /**
     * Widens the protected inherited method to public so callers outside the class hierarchy can
     * force header recomputation.
     */
    @Override
    public void updateHeaders() throws MessagingException {
        super.updateHeaders();
    }
}
