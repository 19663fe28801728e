/*
 * Tests the outgoing side of PGP. The recipients with a stored public key are moved out of the
 * mail into one extra PGP/MIME mail that is encrypted for all of their keys, while the recipient
 * without a key keeps the original mail in clear text. The processors run in a loop that mimics
 * the host before sending; the extra mail is written to bytes and parsed back to check what would
 * go over the wire.
 */
package com.inet.mail.pgp.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.mail.TestHost;
import com.inet.mail.api.processor.OutMailProcessor;
import com.inet.mail.pgp.TestKey;
import com.inet.mail.pgp.dao.KeyDataAccessor;
import com.inet.plugin.ServerPluginManager;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PgpOutMailProcessorTest
{

    @TempDir
    Path folder;

    @Test
    public void encryptsForRecipientsWithKey() throws Exception
    {
        ServerPluginManager spm = TestHost.start( folder, "" );
        KeyDataAccessor keys = spm.getSingleInstance( KeyDataAccessor.class );
        // Only bob and dave get public keys, so carol is the one recipient left without
        // encryption.
        keys.putPublicKey( "bob@example.org", TestKey.of( "bob" ).pub );
        keys.putPublicKey( "dave@example.org", TestKey.of( "dave" ).pub );
        Session session = Session.getInstance( new Properties() );
        MimeMessage mail = new MimeMessage( session );
        mail.setFrom( "alice@example.org" );
        mail.setRecipients( RecipientType.TO, "Bob <bob@example.org>, carol@example.org" );
        mail.setRecipients( RecipientType.CC, "dave@example.org" );
        mail.setSubject( "Hello" );
        // The non-ASCII text checks that the UTF-8 charset survives encryption and decryption.
        mail.setText( "secret text Grüße", "utf-8" );

        // as the host's mail does before it sends
        List<MimeMessage> extra = new ArrayList<>();
        // Each registered processor gets the mail returned by the one before it, and may add
        // further mails to extra.
        for( OutMailProcessor processor : spm.get( OutMailProcessor.class ) )
        {
            mail = processor.process( mail, extra );
        }
        // The original mail keeps only carol, and its body stays unchanged in clear text.
        assertEquals( "carol@example.org", InternetAddress.toString( mail.getAllRecipients() ) );
        assertEquals( "secret text Grüße", mail.getContent() );
        // A single extra mail carries both keyed recipients, rather than one mail per recipient.
        assertEquals( 1, extra.size() );

        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        extra.get( 0 ).writeTo( sent );
        MimeMessage encrypted = new MimeMessage( session, new ByteArrayInputStream( sent.toByteArray() ) );
        // getAllRecipients joins the To and Cc lists, so this checks that both keyed recipients
        // were moved and that the display name is kept, not which list dave ends up in.
        assertEquals( "Bob <bob@example.org>, dave@example.org", InternetAddress.toString( encrypted.getAllRecipients() ) );
        assertEquals( "Hello", encrypted.getSubject() );
        ContentType type = new ContentType( encrypted.getContentType() );
        assertEquals( "multipart/encrypted", type.getBaseType() );
        assertEquals( "application/pgp-encrypted", type.getParameter( "protocol" ) );
        Multipart parts = (Multipart)encrypted.getContent();
        assertTrue( parts.getBodyPart( 0 ).isMimeType( "application/pgp-encrypted" ) );
        // The raw bytes on the wire must not contain the clear text anywhere.
        assertTrue( sent.toString().indexOf( "secret text" ) < 0 );
        // The same ciphertext part has to decrypt with each recipient's key, so it is encrypted
        // for both at once; the decrypted entity is a multipart whose first part holds the text.
        for( String name : List.of( "bob", "dave" ) )
        {
            byte[] clear = TestKey.of( name ).decrypt( parts.getBodyPart( 1 ).getInputStream() );
            Multipart inner = (Multipart)new MimeBodyPart( new ByteArrayInputStream( clear ) ).getContent();
            assertEquals( "secret text Grüße", inner.getBodyPart( 0 ).getContent() );
        }
    }
}
