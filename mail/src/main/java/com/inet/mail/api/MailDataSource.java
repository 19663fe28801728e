package com.inet.mail.api;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;

import jakarta.activation.DataSource;

/**
 * DataSource for mail attachments.
 * This class is for the {@link MailPart}. Using this implementation will put the attachment in the right place of the
 * mail.
 */
@InternalApi
public interface MailDataSource extends DataSource
{
    /**
     * Get the ID of the content which can be references in the HTML code.
     * 
     * @return the id
     * @deprecated use {@link #getCID()} instead
     */
    @Deprecated
    default String getContentId()
    {
        // Implementations must override this method or getCID(). The default getCID() calls this
        // method.
        ErrorCode.throwAny( new AbstractMethodError( "Method getCID() not implemented." ) );
        return null;
    }

    /**
     * Return an encoded parameter from the content-id.
     * 
     * @return String with encoded parameter
     */
    default String getCID()
    {
        // The raw id is passed through BaseEmail.encodeMIMEText before use.
        return BaseEmail.encodeMIMEText( getContentId() );
    }

    /**
     * Whether the data source should be added to the mail as inline image.
     *
     * @return true to add inline
     */
    boolean isInlined();


}
