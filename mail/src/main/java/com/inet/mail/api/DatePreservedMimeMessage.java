/*
 * A MimeMessage that keeps its own received date, either passed to the first constructor or read
 * from the copied message in the second, and reports that stored value from getReceivedDate rather
 * than the inherited result.
 */
package com.inet.mail.api;

import com.inet.annotations.InternalApi;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;

import javax.annotation.Nonnull;

/**
 * wrapper for a mail-message to preserve the receive-date
 */
@InternalApi
public class DatePreservedMimeMessage extends MimeMessage
{
    private Date receivedDate;

    public DatePreservedMimeMessage( Session session, Date recieved )
    {
        super( session );
        receivedDate = recieved;
    }

    public DatePreservedMimeMessage( @Nonnull MimeMessage msg ) throws MessagingException
    {
        super( msg );
        // Read from the source after the copy is made, so the copy reports the same date as the
        // original.
        receivedDate = msg.getReceivedDate();
    }

    @Override
    public Date getReceivedDate() throws MessagingException
    {
        return receivedDate;
    }

}
