package com.inet.mail.api.processor;

import com.inet.annotations.InternalApi;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Every outgoing mail passes through process before it is sent. A processor may add messages to
 * send, replace the mail or consume it.
 */
@InternalApi
public interface OutMailProcessor
{

    /**
     * The recipient types a processor has to look at.
     */
    public static final Message.RecipientType[] RECIPIENT_TYPES = { Message.RecipientType.TO, Message.RecipientType.CC, Message.RecipientType.BCC };

    /**
     * Is called before a mail is sent.
     *
     * @param mail the mail to process
     * @param extraMessages the messages to send; a processor may add messages to it
     * @return the mail for the next processor, or <code>null</code> if the mail was consumed
     */
    public @Nullable MimeMessage process( @Nonnull MimeMessage mail, @Nonnull Collection<MimeMessage> extraMessages );

    /**
     * Create a copy of the mail with the same headers and content but without any TO, CC and BCC
     * recipient.
     *
     * @param mail the mail to copy
     * @return the copy
     * @throws MessagingException if the mail can not be copied
     */
    public static @Nonnull MimeMessage cloneMailWithoutRecipients( @Nonnull MimeMessage mail ) throws MessagingException
    {
        MimeMessage clone = new MimeMessage( mail );
        for( Message.RecipientType type : RECIPIENT_TYPES )
        {
            clone.setRecipients( type, (jakarta.mail.Address[])null );
        }
        return clone;
    }
}
