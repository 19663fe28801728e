/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.shared.utils;

/**
 * A version of numbers separated by dots.
 */
public class Version
{

    private final int[] parts;

    /**
     * @param version the text, e.g. 26.10.241
     */
    public Version( String version )
    {
        String[] texts = version.trim().split( "\\." );
        parts = new int[texts.length];
        for( int i = 0; i < texts.length; i++ )
        {
            String digits = texts[i].replaceAll( "\\D.*", "" );
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt( digits );
        }
    }

    /**
     * @param other another version
     * @return true if this version is the same as or newer than the other
     */
    public boolean isHigherOrEquals( Version other )
    {
        for( int i = 0; i < Math.max( parts.length, other.parts.length ); i++ )
        {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if( a != b )
            {
                return a > b;
            }
        }
        return true;
    }
}
