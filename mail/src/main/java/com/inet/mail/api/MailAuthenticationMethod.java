package com.inet.mail.api;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * outgoing mail server authentication method.
 */
@InternalApi
public enum MailAuthenticationMethod
{
    /**
     * without authentication
     */
    NONE( 0 ),
    /**
     * SMTP authentication
     */
    SMTP( 1 ),
    /**
     * POP before SMTP authentication
     */
    POP3( 2 ),
    /**
     * retrieve and send messages immediately
     */
    POP3_AND_SMTP( 3 ),
    /**
     * validate using smtp with XOAUTH2
     */
    XOAUTH2( 4 ),
    /**
     * validate using smtp with OAuth2 client credentials
     */
    XOAUTH2_CLIENT_CREDENTIALS( 5 );

    /**
     * Codes are explicit, so reordering the constants does not change what fromID returns.
     */
    private int code;

    MailAuthenticationMethod( int id )
    {
        this.code = id;
    }

    /**
     * Converts an id to a MailAuthenticationMethod.
     * 
     * @param id the method as a number
     * @return the method
     */
    public static @Nonnull MailAuthenticationMethod fromID( int id )
    {
        for( MailAuthenticationMethod method : values() )
        {
            if( method.code == id )
            {
                return method;
            }
        }
        // An unknown id throws rather than falling back to NONE.
        throw new IllegalArgumentException( id + " is not a valid ID for a MailAuthenticationmethod!" );
    }

}
