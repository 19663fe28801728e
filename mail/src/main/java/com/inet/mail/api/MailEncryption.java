package com.inet.mail.api;

import com.inet.annotations.InternalApi;

/**
 * The currently supported encryption methods.
 */
@InternalApi
public enum MailEncryption
{
    /** No encryption */
    NONE,
    /** encryption for smtp server */
    STARTTLS,
    /** encryption for smtps server */
    SSL;

    /**
     * Converts a String to a MailEncryption.
     * 
     * @param name the name of the property
     * @return the enum, never null
     */
    public static MailEncryption valueOfImpl( String name )
    {
        try
        {
            // The name must match a constant exactly, including case. An unknown name yields NONE.
            return valueOf( name );
        }
        catch( IllegalArgumentException ex )
        {
            // fall back to default, don't throw
        }
        return NONE;
    }
}
