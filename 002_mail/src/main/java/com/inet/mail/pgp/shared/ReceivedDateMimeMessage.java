package com.inet.mail.pgp.shared;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;

/**
 * Simple {@link MimeMessage} that contains
 * a given Date for the received date.
 *
 */
public class ReceivedDateMimeMessage extends MimeMessage {
    private Date receivedDate;

    /**
     * @param session currently used jakarta.mail.Session
     * @param receivedDate Date that is referenced when getReceivedDate is called
     */
    public ReceivedDateMimeMessage( Session session, Date receivedDate) {
        super(session);
        this.receivedDate=receivedDate;
    }

    /**
     * MimeMessage itself answers null here. This returns the date given to the constructor, which
     * may be null and is never changed afterwards.
     */
    @Override
    public Date getReceivedDate() throws MessagingException {
        return this.receivedDate;
    }
}
