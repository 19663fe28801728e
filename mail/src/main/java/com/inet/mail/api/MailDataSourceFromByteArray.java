package com.inet.mail.api;

import com.inet.annotations.InternalApi;

import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Data source held in a byte array. With a content id it is sent inline; without one it is sent as
 * a normal attachment.
 */
@InternalApi
public class MailDataSourceFromByteArray extends ByteArrayDataSource implements MailDataSource
{

    private String contentId;

    /**
     * Create a data source from a input stream
     * 
     * @param is the input stream
     * @param type the mimetyp of the content
     * @throws IOException Problem reading from input stream.
     */
    public MailDataSourceFromByteArray( InputStream is, String type ) throws IOException
    {
        // ByteArrayDataSource reads the whole stream into memory here.
        super( is, type );
    }

    /**
     * Create a data source from a input stream for inline data.
     * 
     * @param is the input stream
     * @param type the mimetyp of the content
     * @param contentId the id to reference this image (image4)
     * @throws IOException Problem reading from input stream.
     */
    public MailDataSourceFromByteArray( InputStream is, String type, String contentId ) throws IOException
    {
        this( is, type );
        this.contentId = contentId;
    }

    @Override
    public String getContentId()
    {
        return contentId;
    }

    @Override
    public boolean isInlined()
    {
        // Inline exactly when a content id was given. Passing null to the three-argument
        // constructor yields a normal attachment.
        return contentId != null;
    }

}
