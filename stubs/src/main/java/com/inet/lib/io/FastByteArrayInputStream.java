/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.lib.io;

import java.io.ByteArrayInputStream;

/**
 * An input stream over a byte array.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream
{

    /**
     * @param data the bytes to read
     */
    public FastByteArrayInputStream( byte[] data )
    {
        super( data );
    }
}
