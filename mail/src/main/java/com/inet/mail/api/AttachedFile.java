package com.inet.mail.api;

import com.inet.annotations.InternalApi;

import java.io.File;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Represents a file that is to be attached to a message.
 *
 */
@InternalApi
public class AttachedFile
{
    private File file;
    private String fileName;
    private String originalFileName = null;
    private String bufferedContent;
    private String[] location;
    private String[] contentID;
    private boolean deliveryStatusPart = false;

    // used for message/delivery-status with some gmail mails
    public static final AttachedFile GMAIL_RFC_BOUNCE_DUMMY = new AttachedFile();

    /**
     * Used only for the shared GMAIL_RFC_BOUNCE_DUMMY instance. No file is set, so file stays
     * null.
     */
    private AttachedFile()
    {
        // dummy values
        deliveryStatusPart = true;
        fileName = "GMAIL_RFC_BOUNCE_DUMMY";
    }

    public AttachedFile(@Nonnull String fileName)
    {
        // A null name is rejected. originalFileName stays null until setFileName is called.
        this.fileName = Objects.requireNonNull( fileName );
    }

    public void setFileName(@Nonnull String newFileName)
    {
        // Null is rejected before any field changes. Each call saves the current name as the
        // original, so after renames "a" to "b" to "c" the original is "b", not "a".
        Objects.requireNonNull( newFileName );
        // keep the original file name.
        originalFileName = fileName;
        fileName = newFileName;
    }

    public String getBufferedContent()
    {
        return bufferedContent;
    }

    public void setBufferedContent(String bufferedContent)
    {
        this.bufferedContent = bufferedContent;
    }

    public String getOriginalFileName()
    {
        return originalFileName;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }

    public String[] getLocation()
    {
        return location;
    }

    public void setLocation(String[] location)
    {
        this.location = location;
    }

    public String[] getContentID()
    {
        return contentID;
    }

    public void setContentID(String[] contentID)
    {
        this.contentID = contentID;
    }

    @Override
    public String toString()
    {
        // Gives "/name|original|length", with "null" for the original if the file was never
        // renamed and "null" for the length if no file was set.
        return "/" + fileName + "|" + originalFileName + "|" + ( file == null ? "null" : String.valueOf( file.length() ) );
    }

    /**
     * Checks if this object should be treated as DeliveryStatusPart
     *
     * @return true, if this object represents a delivery status part of a message, false otherwise.
     */
    public boolean isDeliveryStatusPart()
    {
        return deliveryStatusPart;
    }

    public void setDeliveryStatusPart(boolean deliveryStatusPart)
    {
        this.deliveryStatusPart = deliveryStatusPart;
    }
}
