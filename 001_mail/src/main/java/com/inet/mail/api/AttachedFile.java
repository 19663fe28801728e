package com.inet.mail.api;

import com.inet.annotations.InternalApi;

import java.io.File;
import java.util.Objects;

import javax.annotation.Nonnull;

@InternalApi
/**
 * Class for managing attachments for email.
 *
 */
public class AttachedFile
{
    private File file;

    private String fileName;

    private String originalFileName = null;

    private String bufferedContent;

    private String[] location;

    private String[] contentID;

    private boolean deliveryStatusPart = false;

    /**
     * A dummy attachment that is marked as delivery status part.
     * Only its presence matters, it has no content.
     */
    public final static AttachedFile GMAIL_RFC_BOUNCE_DUMMY;

    /**
     * The dummy has to go through the private constructor, because the public one demands a file
     * name.
     */
    static
    {
        GMAIL_RFC_BOUNCE_DUMMY = new AttachedFile();
    }

    /**
     * Sets a fixed file name and the delivery-status flag, and leaves file, content and original
     * name null.
     */
    private AttachedFile()
    {
        deliveryStatusPart = true;
        fileName = "GMAIL_RFC_BOUNCE_DUMMY";
    }

    /**
     * Creates an attachment with the given file name.
     *
     * @param fileName The name of the file.
     * @throws NullPointerException If the argument would be null.
     */
    public AttachedFile(@Nonnull String fileName)
    {
        Objects.requireNonNull(fileName);
        this.fileName = fileName;
    }

    /**
     * Sets the filename of the attachment. The previous filename is kept as original filename.
     *
     * @param fileName The new filename of the file.
     * @throws NullPointerException If the argument would be null.
     */
    public void setFileName(@Nonnull String fileName)
    {
        Objects.requireNonNull(fileName);
        // Only the name in place just before the latest call is kept. Renaming "a" to "b" and then
        // to "c" leaves "b" as the original name, and "a" is lost.
        this.originalFileName = this.fileName;
        this.fileName = fileName;
    }

    /**
     * Total content.
     *
     * @return Body complete.
     */
    public String getBufferedContent()
    {
        return this.bufferedContent;
    }

    /**
     * Sets the buffered content.
     *
     * @param content complete content.
     */
    public void setBufferedContent(String content)
    {
        this.bufferedContent = content;
    }

    /**
     * Returns the filename before the last call of {@link #setFileName(String)}.
     *
     * @return the original name of the file or null
     */
    public String getOriginalFileName()
    {
        return this.originalFileName;
    }

    /**
     * Returns the filename of the attachment.
     *
     * @return the name of attached file
     */
    public String getFileName()
    {
        return this.fileName;
    }

    /**
     * Sets the file.
     *
     * @param file the attached file
     */
    public void setFile(File file)
    {
        this.file = file;
    }

    /**
     * Returns the file.
     *
     * @return the complete file
     */
    public File getFile()
    {
        return this.file;
    }

    /**
     * Internal Use only Returns the position of the file in the content of the mail.
     *
     * @return position
     * @hidden
     */
    public String[] getLocation()
    {
        // The array is returned as stored, so changes made by the caller are seen here.
        return location;
    }

    /**
     * Internal Use only Saves the position of the file in the content of the mail.
     *
     * @param location  position
     * @hidden
     */
    public void setLocation( String[] location )
    {
        // The array is stored as passed, without a copy.
        this.location = location;
    }

    /**
     * Internal Use only Returns the content ID of the file in the content of the mail.
     *
     * @return contentID
     * @hidden
     */
    public String[] getContentID()
    {
        return contentID;
    }

    /**
     * Internal Use only Saves the content ID of the file in the content of the mail.
     *
     * @param contentId contentID
     * @hidden
     */
    public void setContentID( String[] contentId )
    {
        // The array is stored as passed, without a copy.
        this.contentID = contentId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // A name "b", original "a" and a file of 10 bytes give "/b|a|10"; without a file the
        // length is "null".
        return "/" + this.fileName + "|" + this.originalFileName + "|" + ( this.file == null ? "null" : String.valueOf( this.file.length() ) );
    }

    /**
     * Returns if the part is the delivery message.
     *
     * @return true if the part is the delivery message.
     */
    public boolean isDeliveryStatusPart()
    {
        return deliveryStatusPart;
    }

    /**
     * Is the part is the delivery message.
     *
     * @param deliveryStatusPart true if the part is the delivery message.
     */
    public void setDeliveryStatusPart( boolean deliveryStatusPart )
    {
        this.deliveryStatusPart = deliveryStatusPart;
    }
}
