package com.inet.mail.api;

import com.inet.annotations.InternalApi;

import jakarta.activation.FileDataSource;

import java.io.File;

/**
 * File-backed data source. A content id makes it inline; otherwise it is sent as a normal
 * attachment.
 */
@InternalApi
public class MailDataSourceFromFile extends FileDataSource implements MailDataSource
{

    private String contentId;

    /**
     * create a new data source
     * 
     * @param file the file
     * @param contentId the id to reference this Content in the HTML code
     */
    public MailDataSourceFromFile( File file, String contentId )
    {
        super( file );
        this.contentId = contentId;
    }

    /**
     * create a new data source
     * 
     * @param file the file
     */
    public MailDataSourceFromFile( File file )
    {
        super( file );
    }

    @Override
    public String getContentId()
    {
        return contentId;
    }

    @Override
    public boolean isInlined()
    {
        // Inline exactly when the constructor received a non-null content id.
        return contentId != null;
    }

}
