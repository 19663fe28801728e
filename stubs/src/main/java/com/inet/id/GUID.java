/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.id;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Objects;

/**
 * A globally unique id, written as 25 characters of base 36.
 */
public final class GUID
{

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String              value;

    private GUID( String value )
    {
        this.value = value;
    }

    /**
     * @param value the text of an id
     * @return the id
     */
    public static GUID valueOf( String value )
    {
        return new GUID( Objects.requireNonNull( value ) );
    }

    /**
     * @return a new random id
     */
    public static GUID generateNew()
    {
        String text = new BigInteger( 128, RANDOM ).toString( 36 );
        return new GUID( "0".repeat( Math.max( 0, 25 - text.length() ) ) + text );
    }

    @Override
    public String toString()
    {
        return value;
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof GUID && ((GUID)obj).value.equals( value );
    }
}
