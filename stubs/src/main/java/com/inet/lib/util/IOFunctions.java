/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public class IOFunctions
{

    /**
     * Read a stream to its end and close it.
     *
     * @param in the stream
     * @return the bytes read
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( InputStream in ) throws IOException
    {
        try( in )
        {
            return in.readAllBytes();
        }
    }

    /**
     * Read a stream to its end as ASCII text and close it.
     *
     * @param in the stream
     * @return the text read
     * @throws IOException if reading fails
     */
    public static String readAsciiString( InputStream in ) throws IOException
    {
        return new String( readBytes( in ), StandardCharsets.US_ASCII );
    }
}
