/*
 * A MIME message whose received date is fixed when it is built and handed back as is by
 * getReceivedDate, rather than taken from the message data.
 */
package com.inet.mail.pgp.shared;

import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * MimeMessage that have a given receivedDate
 */
public class ReceivedDateMimeMessage extends MimeMessage {

    /**
     * May be null; null is then returned unchanged.
     */
    private Date receivedDate;

    public ReceivedDateMimeMessage( Session session, Date receivedDate ) {
        super( session );
        this.receivedDate = receivedDate;
    }

    @Override
    public Date getReceivedDate() throws MessagingException {
        return receivedDate;
    }

}
