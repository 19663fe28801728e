/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.http;

/**
 * An exception whose message is shown to the user as it is.
 */
public class ClientMessageException extends RuntimeException
{

    /**
     * @param message the message for the user
     */
    public ClientMessageException( String message )
    {
        super( message );
    }
}
