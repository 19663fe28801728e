/*
 * Tests what the host's receive path does with incoming PGP mail. With a private key stored, mails
 * encrypted for it come back decrypted, whether sent as PGP/MIME, as an inline body or as an
 * encrypted attachment; a mail for an unknown key comes back as the same object. Public keys found
 * in a mail are stored under the sender and passed to every PGPPublicKeyFoundListener, except one
 * sent by a different sender. Each test starts its own host in a temporary folder, and every mail
 * is built by the helpers below and parsed back from bytes, so the processors see the mail as a
 * server would deliver it.
 */
package com.inet.mail.pgp.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.inet.config.ConfigurationManager;
import com.inet.mail.CryptoUtils;
import com.inet.mail.TestHost;
import com.inet.mail.api.PGPPublicKeyFoundListener;
import com.inet.mail.pgp.TestKey;
import com.inet.mail.pgp.dao.KeyDataAccessor;
import com.inet.plugin.ServerPluginManager;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PgpInMailProcessorTest
{

    /**
     * JUnit gives each test a fresh empty folder, so keys stored by one test never reach another.
     */
    @TempDir
    Path folder;

    /**
     * A received mail: built, written and read back as it comes from a mail server.
     */
    private static Message mail( String from, Object content, String type ) throws Exception
    {
        // Empty properties are enough, because the session only builds and parses mails and never
        // connects to a server.
        Session session = Session.getInstance( new Properties() );
        MimeMessage mail = new MimeMessage( session );
        mail.setFrom( from );
        mail.setRecipients( Message.RecipientType.TO, "alice@example.org" );
        mail.setSubject( "Test" );
        if( content instanceof Multipart )
        {
            mail.setContent( (Multipart)content );
        }
        else
        {
            mail.setContent( content, type );
        }
        // saveChanges writes the MIME headers, such as Content-Type, from the content set above;
        // without it the written bytes would not describe the body.
        mail.saveChanges();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        mail.writeTo( bytes );
        // Parsing the written bytes gives a mail whose content is read from its stream, not the
        // objects set above, which is the state of a received mail.
        return new MimeMessage( session, new ByteArrayInputStream( bytes.toByteArray() ) );
    }

    /**
     * The values come in threes: content, MIME type, file name or null, so six values give two
     * parts; a count not divisible by three fails with an index out of bounds. The subtype may
     * carry parameters, as the PGP/MIME call passes its protocol inside it.
     */
    private static MimeMultipart multipart( String subtype, Object... parts ) throws Exception
    {
        MimeMultipart multipart = new MimeMultipart( subtype );
        for( int i = 0; i < parts.length; i += 3 )
        {
            MimeBodyPart part = new MimeBodyPart();
            part.setContent( parts[i], (String)parts[i + 1] );
            if( parts[i + 2] != null )
            {
                part.setFileName( (String)parts[i + 2] );
            }
            multipart.addBodyPart( part );
        }
        return multipart;
    }

    @Test
    public void decryptsWithStoredKeys() throws Exception
    {
        ServerPluginManager spm = TestHost.start( folder, "" );
        // The installation secret is put into the current configuration first, so it is in place
        // when the private key of bob is stored next and when the mails below are decrypted.
        ConfigurationManager.getInstance().getCurrent().put( CryptoUtils.storeSecretKey, "installation secret" );
        TestKey bob = TestKey.of( "bob" );
        spm.getSingleInstance( KeyDataAccessor.class ).putPrivateKey( bob.secret, bob.passphrase );

        // PGP/MIME, the encrypted entity a single part or a multipart
        for( String entity : List.of( "Content-Type: text/plain\r\n\r\nmime text",
                                      "Content-Type: multipart/mixed; boundary=b1\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\nmime text\r\n--b1--\r\n" ) )
        {
            // Builds the PGP/MIME layout: a control part holding "Version: 1" as
            // application/pgp-encrypted, then the ciphertext as application/octet-stream. The type
            // argument of mail is null because the content is already a Multipart.
            Object content = TestHost.receive( spm, mail( "carol@example.org", multipart( "encrypted; protocol=\"application/pgp-encrypted\"",
                                                                                 "Version: 1\r\n", "application/pgp-encrypted", null,
                                                                                 bob.encrypt( entity.getBytes() ), "application/octet-stream", "encrypted.asc" ), null ) ).getContent();
            // A single-part entity decrypts to the text itself, while the multipart entity
            // decrypts to a multipart whose first part holds the text, so the assertion accepts
            // either shape.
            assertEquals( "mime text", content instanceof Multipart ? ( (Multipart)content ).getBodyPart( 0 ).getContent() : content );
        }

        // Inline PGP: the whole text/plain body is ciphertext, and the returned mail carries the
        // plain text as its body.
        Message clear = TestHost.receive( spm, mail( "carol@example.org", bob.encrypt( "inline text".getBytes() ), "text/plain" ) );
        assertEquals( "inline text", clear.getContent() );

        clear = TestHost.receive( spm, mail( "carol@example.org", multipart( "mixed", "see the file", "text/plain", null,
                                                                    bob.encrypt( "file text".getBytes() ), "application/octet-stream", "report.txt.pgp" ), null ) );
        // Only the second part was encrypted, and it comes back decrypted with the ".pgp" suffix
        // stripped from its name: "report.txt.pgp" becomes "report.txt".
        BodyPart file = ( (Multipart)clear.getContent() ).getBodyPart( 1 );
        assertEquals( "report.txt", file.getFileName() );
        assertEquals( "file text", new String( file.getInputStream().readAllBytes() ) );

        // No private key of carol is stored, so this mail cannot be decrypted and receive hands
        // back the very same instance.
        Message other = mail( "carol@example.org", TestKey.of( "carol" ).encrypt( "not for us".getBytes() ), "text/plain" );
        assertSame( other, TestHost.receive( spm, other ) );
    }

    @Test
    public void storesPublicKeysOfSender() throws Exception
    {
        ServerPluginManager spm = TestHost.start( folder, "" );
        List<String> found = new ArrayList<>();
        // Each found key is recorded as "sender to recipients", which lets the assertion below
        // check both who is announced and in which order.
        spm.register( PGPPublicKeyFoundListener.class, ( to, from ) -> found.add( from + " to " + InternetAddress.toString( to ) ) );
        KeyDataAccessor keys = spm.getSingleInstance( KeyDataAccessor.class );
        String bob = TestKey.of( "bob" ).pub, carol = TestKey.of( "carol" ).pub, dave = TestKey.of( "dave" ).pub;

        TestHost.receive( spm, mail( "bob@example.org", "my key:\r\n" + bob, "text/plain" ) );
        // The same key from the same address, this time with a display name, adds no second
        // listener entry, as the expected list below holds bob only once.
        TestHost.receive( spm, mail( "Bob <bob@example.org>", "again:\r\n" + bob, "text/plain" ) );
        // The key arrives as an application/pgp-keys part without a file name; the next mail sends
        // it as an octet-stream attachment named ".asc", and both are picked up.
        TestHost.receive( spm, mail( "carol@example.org", multipart( "mixed", "my key", "text/plain", null, carol, "application/pgp-keys", null ), null ) );
        TestHost.receive( spm, mail( "dave@example.org", multipart( "mixed", "my key", "text/plain", null, dave, "application/octet-stream", "dave.asc" ), null ) );
        // Bob's key sent by another sender is neither stored for that sender nor announced.
        TestHost.receive( spm, mail( "mallory@example.org", "bob's key:\r\n" + bob, "text/plain" ) );

        assertEquals( List.of( "bob@example.org to alice@example.org", "carol@example.org to alice@example.org", "dave@example.org to alice@example.org" ), found );
        assertEquals( bob, keys.getPublicKey( "bob@example.org" ) );
        assertEquals( carol, keys.getPublicKey( "carol@example.org" ) );
        assertEquals( dave, keys.getPublicKey( "dave@example.org" ) );
        assertFalse( keys.containsPublicKeyForIdentifier( "mallory@example.org" ) );
    }
}
