package com.inet.mail.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class MailEncodingUtilitiesTest
{

    private static String decode( String text )
    {
        return MailEncodingUtilities.tryEncoding( text, false, false );
    }

    @Test
    public void tryEncoding()
    {
        // encoded words side by side, also within other text
        assertEquals( "ab.txt", decode( "=?utf-8?Q?a?= =?utf-8?Q?b?=.txt" ) );
        assertEquals( "x\u00e4.txt", decode( "x=?iso-8859-1?B?5A==?=.txt" ) );
        // strict: only words that stand alone
        assertEquals( "x=?utf-8?Q?a?=.txt", MailEncodingUtilities.tryEncoding( "x=?utf-8?Q?a?=.txt", true, false ) );
        assertEquals( "a b", MailEncodingUtilities.tryEncoding( "=?utf-8?Q?a?= b", true, false ) );
        // RFC 2231 with the charset of its prefix, not when only encoded words are asked for
        assertEquals( "\u20ac 1.txt", decode( "iso-8859-15'de'%A4%201.txt" ) );
        assertEquals( "utf-8''%E2%82%AC.txt", MailEncodingUtilities.tryEncoding( "utf-8''%E2%82%AC.txt", false, true ) );
        // what can not be decoded stays as it is
        assertEquals( "utf-8''50%.txt", decode( "utf-8''50%.txt" ) );
        assertEquals( "utf-8''%zz.txt", decode( "utf-8''%zz.txt" ) );
        assertEquals( "Bob's 'a'.txt", decode( "Bob's 'a'.txt" ) );
        assertEquals( "=?x-none?Q?a?=.txt", decode( "=?x-none?Q?a?=.txt" ) );
        assertEquals( "plain.txt", decode( "plain.txt" ) );
        assertNull( decode( null ) );
    }
}
