/*
 * Tests mail sending through the host settings against a GreenMail server on dynamic ports. Each
 * test starts the plugin, writes SMTP/POP3 values into the current configuration with set, sends
 * TestMail instances and inspects what GreenMail received. structure renders the received MIME
 * tree as a string, and receivedBy lists subject and X-Replaced per recipient. forgetProcessors
 * clears BaseEmail's static processor cache before and after each test, so a test's
 * OutMailProcessors come from its own registry.
 */
package com.inet.mail.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.Encryption;
import com.inet.mail.TestHost;
import com.inet.mail.api.processor.OutMailProcessor;
import com.inet.plugin.ServerPluginManager;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BaseEmailTest
{

    @TempDir
    Path folder;

    /**
     * Every value is stored as its string form, so set(MAIL_AUTHENTICATION, 1) stores "1" and a
     * port number becomes its decimal text; null is passed on as null.
     */
    static void set( ConfigKey key, Object value )
    {
        ConfigurationManager.getInstance().getCurrent().put( key, value == null ? null : value.toString() );
    }

    /**
     * BaseEmail keeps the processors of the first send; each test here takes those of its own start.
     */
    @BeforeEach
    @AfterEach
    public void forgetProcessors() throws Exception
    {
        Field processors = BaseEmail.class.getDeclaredField( "outProcessors" );
        processors.setAccessible( true );
        // The null target works because the field is static; it is cleared again after the test so
        // a later test class does not inherit this test's registry.
        processors.set( null, null );
    }

    /**
     * The tree of a part: multiparts with their parts, each leaf with its type, disposition,
     * Content-ID and, for an attachment, its file name.
     */
    static String structure( Part part ) throws Exception
    {
        // The media type without parameters, lowercased; "text/html; charset=UTF-8" gives
        // "text/html".
        String type = part.getContentType().split( ";" )[0].trim().toLowerCase();
        if( part.getContent() instanceof Multipart multipart )
        {
            List<String> parts = new ArrayList<>();
            for( int i = 0; i < multipart.getCount(); i++ )
            {
                parts.add( structure( multipart.getBodyPart( i ) ) );
            }
            // List.toString gives the bracket form used in the assertions, e.g.
            // "multipart/related[text/html, image/gif inline <img>]".
            return type + parts;
        }
        String[] cid = part.getHeader( "Content-ID" );
        // A leaf is printed as its type, then its disposition if set, then its first Content-ID,
        // then its file name only for attachments. For example: "image/png inline <logo%201>".
        return type + (part.getDisposition() == null ? "" : " " + part.getDisposition()) + (cid == null ? "" : " " + cid[0])
            + (Part.ATTACHMENT.equals( part.getDisposition() ) ? " " + part.getFileName() : "");
    }

    static List<String> receivedBy( GreenMail greenMail, String address )
    {
        // Matches the user by exact address and accepts every message of that user. When
        // X-Replaced is missing, getHeader yields null, which string concatenation prints as
        // "null", giving "Grüße null".
        return greenMail.findReceivedMessages( user -> user.getEmail().equals( address ), m -> true ).map( m -> {
            try
            {
                return m.getSubject() + " " + m.getHeader( "X-Replaced", "," );
            }
            catch( MessagingException e )
            {
                // MessagingException is checked and cannot leave the lambda, so it is rethrown
                // unchecked.
                throw new IllegalStateException( e );
            }
        } ).collect( Collectors.toList() );
    }

    @Test
    public void sendsWithHostSettings() throws Exception
    {
        // SMTP and POP3 on free ports with authentication disabled. A login then succeeds and
        // creates the user with the given password, which the assertions below read back.
        GreenMail greenMail = new GreenMail( ServerSetup.dynamicPort( ServerSetupTest.SMTP_POP3 ) )
            .withConfiguration( GreenMailConfiguration.aConfig().withDisabledAuthentication() );
        greenMail.start();
        try
        {
            TestHost.start( folder, "" );
            set( ConfigKey.MAIL_SMTPHOST, "127.0.0.1" );
            set( ConfigKey.MAIL_SMTPPORT, greenMail.getSmtp().getPort() );
            set( ConfigKey.MAIL_POP3HOST, "127.0.0.1" );
            set( ConfigKey.MAIL_POP3PORT, greenMail.getPop3().getPort() );
            set( ConfigKey.MAIL_SENDER, "Host <host@example.org>" );
            set( ConfigKey.MAIL_PASSWORD, Encryption.encrypt( "secret" ) );
            // The inline file; the structure assertion shows it arrives as image/png.
            Path logo = Files.write( folder.resolve( "logo.png" ), new byte[] { (byte)0x89, 'P', 'N', 'G' } );
            Path data = Files.writeString( folder.resolve( "data.txt" ), "data" );

            // 1: SMTP AUTH with the stored password; an inline file and an attachment
            set( ConfigKey.MAIL_AUTHENTICATION, 1 );
            set( ConfigKey.MAIL_USER, "smtpuser" );
            TestMail mail = new TestMail( "to@example.org" );
            mail.cc = InternetAddress.parse( "cc@example.org" );
            mail.bcc = InternetAddress.parse( "bcc@example.org" );
            mail.headers = new Properties();
            mail.headers.setProperty( "X-Job", "42" );
            MailDataSourceFromByteArray list = new MailDataSourceFromByteArray( new ByteArrayInputStream( "list".getBytes() ), "text/plain" );
            list.setName( "list.txt" );
            // The file source named "logo 1" becomes an inline part with Content-ID <logo%201>,
            // its space percent-encoded. The named byte-array source becomes the attachment
            // list.txt. Having both kinds nests multipart/related inside multipart/mixed.
            mail.files = new MailDataSource[] { new MailDataSourceFromFile( logo.toFile(), "logo 1" ), list };
            mail.send();
            // The password was stored encrypted; the SMTP login that created this user used the
            // decrypted text.
            assertEquals( "secret", greenMail.getUserManager().getUser( "smtpuser" ).getPassword() );
            for( String address : List.of( "to@example.org", "cc@example.org", "bcc@example.org" ) )
            {
                // Each of the three recipients gets exactly one copy.
                assertEquals( List.of( "Grüße null" ), receivedBy( greenMail, address ) );
            }
            MimeMessage received = greenMail.getReceivedMessages()[0];
            assertEquals( "Host <host@example.org>", received.getFrom()[0].toString() );
            assertEquals( "to@example.org", received.getHeader( "To", "," ) );
            assertEquals( "cc@example.org", received.getHeader( "Cc", "," ) );
            // The Bcc recipient was delivered to, yet the header is not in the message.
            assertNull( received.getHeader( "Bcc" ) );
            assertEquals( "42", received.getHeader( "X-Job", "," ) );
            assertEquals( "multipart/mixed[multipart/related[text/html, image/png inline <logo%201>], text/plain attachment list.txt]",
                          structure( received ) );
            Multipart related = (Multipart)((Multipart)received.getContent()).getBodyPart( 0 ).getContent();
            // The HTML body keeps non-ASCII characters, including the euro sign, through encoding
            // and decoding.
            assertEquals( "<p>Grüße €</p>", related.getBodyPart( 0 ).getContent() );

            // 2: POP3 before SMTP; inline parts only
            greenMail.purgeEmailFromAllMailboxes();
            set( ConfigKey.MAIL_AUTHENTICATION, 2 );
            set( ConfigKey.MAIL_USER, "popuser" );
            mail = new TestMail( "to@example.org" );
            // With only an inline source, the three-argument constructor's last value becomes
            // Content-ID <img>, and the top level is multipart/related without a mixed wrapper.
            mail.files = new MailDataSource[] { new MailDataSourceFromByteArray( new ByteArrayInputStream( "img".getBytes() ), "image/gif", "img" ) };
            mail.send();
            assertNotNull( greenMail.getUserManager().getUser( "popuser" ) ); // made by the POP3 login
            assertEquals( "multipart/related[text/html, image/gif inline <img>]", structure( greenMail.getReceivedMessages()[0] ) );

            // 0: no authentication; attachments only
            greenMail.purgeEmailFromAllMailboxes();
            set( ConfigKey.MAIL_AUTHENTICATION, 0 );
            set( ConfigKey.MAIL_USER, "nouser" );
            // Reuses the previous mail and its recipient with only the files replaced. A
            // single-argument file source becomes an attachment named after the file, so the top
            // level is multipart/mixed without a related part.
            mail.files = new MailDataSource[] { new MailDataSourceFromFile( data.toFile() ) };
            mail.send();
            // Mode 0 performs no login, so GreenMail never creates the configured user.
            assertNull( greenMail.getUserManager().getUser( "nouser" ) );
            assertEquals( "multipart/mixed[text/html, text/plain attachment data.txt]", structure( greenMail.getReceivedMessages()[0] ) );
        }
        finally
        {
            // Stopped in finally so the server is shut down even when an assertion fails.
            greenMail.stop();
        }
    }

    @Test
    public void outMailProcessorsChangeWhatIsSent() throws Exception
    {
        GreenMail greenMail = new GreenMail( ServerSetupTest.SMTP.dynamicPort() );
        greenMail.start();
        try
        {
            // The registry is kept to add processors after start. They are seen because
            // forgetProcessors cleared BaseEmail's cache, so the first send reads this registry.
            ServerPluginManager spm = TestHost.start( folder, "" );
            set( ConfigKey.MAIL_SMTPHOST, "127.0.0.1" );
            set( ConfigKey.MAIL_SMTPPORT, greenMail.getSmtp().getPort() );
            set( ConfigKey.MAIL_SENDER, "host@example.org" );
            // adds a copy for another recipient and replaces the mail
            spm.register( OutMailProcessor.class, ( mail, extra ) -> {
                try
                {
                    MimeMessage copy = OutMailProcessor.cloneMailWithoutRecipients( mail );
                    copy.setRecipients( Message.RecipientType.TO, "copy@example.org" );
                    extra.add( copy );
                    // The returned mail, carrying the new header, is what the next processor
                    // receives.
                    MimeMessage replaced = new MimeMessage( mail );
                    replaced.setHeader( "X-Replaced", "yes" );
                    return replaced;
                }
                catch( MessagingException e )
                {
                    throw new IllegalStateException( e );
                }
            } );
            // gets the replaced mail, sends it itself and consumes it
            spm.register( OutMailProcessor.class, ( mail, extra ) -> {
                // Returning null after adding the mail to extra means it is delivered once, via
                // extra, and nothing else is sent for it.
                extra.add( mail );
                return null;
            } );
            new TestMail( "to@example.org" ).send();
            assertEquals( List.of( "Grüße yes" ), receivedBy( greenMail, "to@example.org" ) );
            assertEquals( List.of( "Grüße null" ), receivedBy( greenMail, "copy@example.org" ) );
            // Two in total: the copy and the replaced mail; the original without X-Replaced is not
            // delivered.
            assertEquals( 2, greenMail.getReceivedMessages().length );
        }
        finally
        {
            greenMail.stop();
        }
    }
}
