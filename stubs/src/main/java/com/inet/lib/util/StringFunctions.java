/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.lib.util;

/**
 * String helpers.
 */
public class StringFunctions
{

    /**
     * @param text a text
     * @return true if the text is null or empty
     */
    public static boolean isEmpty( String text )
    {
        return text == null || text.isEmpty();
    }

    /**
     * A message for the user: the message of the deepest cause that has one, or the class name.
     *
     * @param th the error
     * @return the message
     */
    public static String getUserFriendlyErrorMessage( Throwable th )
    {
        String message = null;
        for( Throwable t = th; t != null; t = t.getCause() == t ? null : t.getCause() )
        {
            if( t.getMessage() != null && !t.getMessage().isBlank() )
            {
                message = t.getMessage();
            }
        }
        return message != null ? message : th.getClass().getSimpleName();
    }
}
