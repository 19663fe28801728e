/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.lib.util;

import java.nio.charset.StandardCharsets;

/**
 * Encoding helpers.
 */
public class EncodingFunctions
{

    /**
     * Percent-encode a text for the path of a URL: every byte of its UTF-8 form but the unreserved
     * characters of RFC 3986 and the slash.
     *
     * @param text the text
     * @return the encoded text
     */
    public static String encodeUrlPath( String text )
    {
        StringBuilder builder = new StringBuilder();
        for( byte b : text.getBytes( StandardCharsets.UTF_8 ) )
        {
            char c = (char)(b & 0xFF);
            if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~/".indexOf( c ) >= 0 )
            {
                builder.append( c );
            }
            else
            {
                builder.append( '%' ).append( String.format( "%02X", (int)c ) );
            }
        }
        return builder.toString();
    }
}
