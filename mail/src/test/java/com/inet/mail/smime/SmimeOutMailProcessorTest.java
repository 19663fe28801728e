/*
 * Checks how outgoing mail is signed and encrypted, by sending mails through a host on a temporary
 * folder and inspecting the messages it produces. Signing needs an own certificate and the signing
 * switch in the configuration. When encryption is on, a mail is split: recipients whose
 * certificates are stored get one enveloped copy, and the rest get a signed-only copy.
 * assertSigned checks a multipart/signed body against a certificate. DAY is also used by the
 * incoming-mail tests.
 */
package com.inet.mail.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.mail.CryptoUtils;
import com.inet.plugin.ServerPluginManager;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SmimeOutMailProcessorTest
{

    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000; both test classes pass 30 × DAY as the second
     * SmimeCerts argument.
     */
    static final long DAY = 86400000L;

    @TempDir
    Path              folder;

    // leave no cached certificates of this host folder to other tests
    @AfterEach
    public void clearCache()
    {
        CertificateStore.clearCache();
    }

    /**
     * Check that the content is multipart/signed, verifies with the certificate and holds the text.
     */
    static void assertSigned( Object content, X509Certificate cert ) throws Exception
    {
        // The cast throws ClassCastException if the content is not a multipart, so it also proves
        // the body is not plain text.
        SMIMESigned signed = new SMIMESigned( (MimeMultipart)content );
        for( SignerInformation signer : signed.getSignerInfos().getSigners() )
        {
            // Every signer must verify with the given certificate and use a SHA-256 digest.
            assertTrue( signer.verify( new JcaSimpleSignerInfoVerifierBuilder().setProvider( CryptoUtils.getProvider() ).build( cert ) ) );
            assertEquals( NISTObjectIdentifiers.id_sha256.getId(), signer.getDigestAlgOID() );
        }
        // Checked after the loop because a loop over no signers would pass silently; exactly one
        // signer must be present.
        assertEquals( 1, signed.getSignerInfos().size() );
        assertEquals( "Hello Bob", signed.getContent().getContent() );
    }

    private static String recipients( MimeMessage mail ) throws Exception
    {
        // Arrays.toString gives forms like "[a@x, Name <b@y>]", or "null" when the message has no
        // To recipients.
        return Arrays.toString( mail.getRecipients( Message.RecipientType.TO ) );
    }

    @Test
    public void signs() throws Exception
    {
        ServerPluginManager spm = SmimeCerts.start( folder, "" );
        MimeMessage plain = SmimeCerts.send( spm, SmimeCerts.mail( "alice@example.com", "dave@example.com" ) ).get( 0 );
        assertEquals( "Hello Bob", plain.getContent() ); // no own certificate

        SmimeCerts alice = new SmimeCerts( "alice@example.com", 30 * DAY );
        alice.importOwn();
        // The sender is given with a display name here, so the own certificate must be found by
        // the bare address inside it.
        List<MimeMessage> sent = SmimeCerts.send( spm, SmimeCerts.mail( "Alice <alice@example.com>", "dave@example.com" ) );
        assertEquals( 1, sent.size() );
        assertTrue( sent.get( 0 ).getContentType().startsWith( "multipart/signed" ) );
        assertSigned( sent.get( 0 ).getContent(), alice.cert );

        // The switch is stored as the text "false"; afterwards the same sender's mail goes out
        // unsigned although the certificate is still there.
        ConfigurationManager.getInstance().getCurrent().put( CertificateStore.signedConfigKey, "false" );
        plain = SmimeCerts.send( spm, SmimeCerts.mail( "alice@example.com", "dave@example.com" ) ).get( 0 );
        assertEquals( "Hello Bob", plain.getContent() );
    }

    @Test
    public void encrypts() throws Exception
    {
        ServerPluginManager spm = SmimeCerts.start( folder, "" );
        SmimeCerts alice = new SmimeCerts( "alice@example.com", 30 * DAY );
        SmimeCerts bob = new SmimeCerts( "bob@example.org", 30 * DAY );
        SmimeCerts carol = new SmimeCerts( "carol@example.org", 30 * DAY );
        alice.importOwn();
        // The third recipient in the next send gets no stored certificate.
        CertificateStore.saveCertificate( bob.cert, false );
        CertificateStore.saveCertificate( carol.cert, false );

        // Two of the three recipients have certificates, so two messages are expected: first the
        // enveloped one for both of them, then a signed-only one for the rest.
        List<MimeMessage> sent = SmimeCerts.send( spm, SmimeCerts.mail( "alice@example.com", "bob@example.org", "Carol <carol@example.org>",
                                                                        "dave@example.com" ) );
        assertEquals( 2, sent.size() );
        MimeMessage encrypted = sent.get( 0 );
        assertEquals( "[bob@example.org, Carol <carol@example.org>]", recipients( encrypted ) );
        assertTrue( encrypted.getContentType().contains( "enveloped-data" ) );
        SMIMEEnveloped envelope = new SMIMEEnveloped( encrypted );
        // Each recipient opens its own recipient info with its private key, and the decrypted part
        // must itself be signed by the sender, so signing happens inside the encryption.
        for( SmimeCerts recipient : List.of( bob, carol ) )
        {
            MimeBodyPart part = SMIMEUtil.toMimeBodyPart( envelope.getRecipientInfos().get( new JceKeyTransRecipientId( recipient.cert ) )
                                                                  .getContent( new JceKeyTransEnvelopedRecipient( recipient.keys.getPrivate() )
                                                                                                                                              .setProvider( CryptoUtils.getProvider() ) ) );
            assertSigned( part.getContent(), alice.cert );
        }
        assertEquals( "[dave@example.com]", recipients( sent.get( 1 ) ) );
        assertSigned( sent.get( 1 ).getContent(), alice.cert );

        // With encryption switched off, one signed message goes to every recipient, including the
        // one whose certificate is stored.
        ConfigurationManager.getInstance().getCurrent().put( CertificateStore.encryptionConfigKey, "false" );
        sent = SmimeCerts.send( spm, SmimeCerts.mail( "alice@example.com", "bob@example.org", "dave@example.com" ) );
        assertEquals( 1, sent.size() );
        assertEquals( "[bob@example.org, dave@example.com]", recipients( sent.get( 0 ) ) );
        assertSigned( sent.get( 0 ).getContent(), alice.cert );
    }
}
