/*
 * Checks that a mail data source, built from a file or from a byte stream, counts as inlined
 * exactly when a content id is passed, even an empty one, while a missing or null id leaves it an
 * attachment; the content id comes back URL-encoded.
 */
package com.inet.mail.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.jupiter.api.Test;

public class MailDataSourceTest
{

    @Test
    public void inlineExactlyWithContentId() throws Exception
    {
        File file = new File( "logo.png" );
        assertFalse( new MailDataSourceFromFile( file ).isInlined() );
        assertFalse( new MailDataSourceFromByteArray( new ByteArrayInputStream( new byte[1] ), "image/png" ).isInlined() );
        assertFalse( new MailDataSourceFromByteArray( new ByteArrayInputStream( new byte[1] ), "image/png", null ).isInlined() );
        MailDataSource inline = new MailDataSourceFromFile( file, "Bild ü/1" );
        assertTrue( inline.isInlined() );
        // The space becomes %20, ü becomes its two UTF-8 bytes %C3%BC, and the slash stays.
        assertEquals( "Bild%20%C3%BC/1", inline.getCID() );
        inline = new MailDataSourceFromByteArray( new ByteArrayInputStream( new byte[1] ), "image/png", "" );
        assertTrue( inline.isInlined() );
        assertEquals( "", inline.getCID() );
    }
}
