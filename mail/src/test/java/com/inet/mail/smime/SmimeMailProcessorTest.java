/*
 * Checks that incoming mail is decrypted and its signatures verified, and that each received
 * message is marked through the SMIME_ENCRYPTED and SMIME_SIGNED headers. Each test first starts a
 * host on a "sending" subfolder and builds mails there, either by sending them through that host
 * or by hand with Bouncy Castle generators. It then starts a second host on another subfolder and
 * passes each mail through TestHost.receive. The store's static cache is cleared after every test,
 * because both hosts of a test and all tests share it.
 */
package com.inet.mail.smime;

import static com.inet.mail.api.processor.InMailProcessor.SMIME_ENCRYPTED;
import static com.inet.mail.api.processor.InMailProcessor.SMIME_SIGNED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.inet.mail.CryptoUtils;
import com.inet.mail.TestHost;
import com.inet.plugin.ServerPluginManager;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SmimeMailProcessorTest
{

    @TempDir
    Path folder;

    // leave no cached certificates of this host folder to other tests
    @AfterEach
    public void clearCache()
    {
        CertificateStore.clearCache();
    }

    /**
     * @param content the content
     * @param contentType its type
     * @return a mail from alice to bob with the content
     */
    private static MimeMessage mail( Object content, String contentType ) throws Exception
    {
        // saveChanges lets JavaMail rewrite the MIME headers, such as Content-Type, from the
        // content just set, before the message is reread.
        MimeMessage mail = SmimeCerts.mail( "alice@example.com", "bob@example.org" );
        mail.setContent( content, contentType );
        mail.saveChanges();
        return SmimeCerts.reread( mail );
    }

    /**
     * @param certs the recipient
     * @return the text enveloped for the recipient
     */
    private static MimeBodyPart envelope( SmimeCerts certs ) throws Exception
    {
        // One key-transport recipient info is added, so only the private key that matches the
        // given certificate can open the envelope; the text is encrypted with AES-128-CBC.
        SMIMEEnvelopedGenerator generator = new SMIMEEnvelopedGenerator();
        generator.addRecipientInfoGenerator( new JceKeyTransRecipientInfoGenerator( certs.cert ).setProvider( CryptoUtils.getProvider() ) );
        MimeBodyPart text = new MimeBodyPart();
        text.setText( "Hello Bob" );
        // Callers copy the returned part's content and content type into a whole message, or nest
        // the part in a multipart.
        return generator.generate( text, new JceCMSContentEncryptorBuilder( CMSAlgorithm.AES128_CBC ).setProvider( CryptoUtils.getProvider() ).build() );
    }

    /**
     * Expects the body to read as the plain text again, so the processor must have unwrapped any
     * envelope or signature; a null expectation means the header must be absent, since getHeader
     * returns null then.
     */
    private static void assertMarked( Message mail, String encrypted, String signed ) throws Exception
    {
        assertEquals( "Hello Bob", mail.getContent() );
        assertArrayEquals( encrypted == null ? null : new String[] { encrypted }, mail.getHeader( SMIME_ENCRYPTED ) );
        assertArrayEquals( signed == null ? null : new String[] { signed }, mail.getHeader( SMIME_SIGNED ) );
    }

    @Test
    public void decrypts() throws Exception
    {
        ServerPluginManager spm = SmimeCerts.start( folder.resolve( "alice" ), "" );
        SmimeCerts alice = new SmimeCerts( "alice@example.com", 30 * SmimeOutMailProcessorTest.DAY );
        SmimeCerts bob = new SmimeCerts( "bob@example.org", 30 * SmimeOutMailProcessorTest.DAY );
        SmimeCerts carol = new SmimeCerts( "carol@example.org", 30 * SmimeOutMailProcessorTest.DAY );
        alice.importOwn();
        CertificateStore.saveCertificate( bob.cert, false );
        MimeMessage signedEncrypted = SmimeCerts.send( spm, SmimeCerts.mail( "alice@example.com", "bob@example.org" ) ).get( 0 );
        MimeBodyPart envelope = envelope( bob );
        MimeMessage enveloped = mail( envelope.getContent(), envelope.getContentType() );
        // The envelope sits second in a multipart/mixed behind an empty text part, so decryption
        // must also find an enveloped part that is not the top-level content.
        MimeMultipart mixed = new MimeMultipart();
        MimeBodyPart empty = new MimeBodyPart();
        empty.setText( "" );
        mixed.addBodyPart( empty );
        mixed.addBodyPart( envelope );
        MimeMessage attached = mail( mixed, mixed.getContentType() );
        // This envelope is made for a third party whose key the receiving host never gets.
        MimeBodyPart other = envelope( carol );
        MimeMessage forOther = mail( other.getContent(), other.getContentType() );

        // The second host uses a fresh folder, and the recipient's key is imported only after it
        // starts, so this store holds only the recipient's own key.
        spm = SmimeCerts.start( folder.resolve( "bob" ), "" );
        bob.importOwn();
        assertMarked( TestHost.receive( spm, signedEncrypted ), "true", "true" );
        assertMarked( TestHost.receive( spm, enveloped ), "true", null );
        assertMarked( TestHost.receive( spm, attached ), "true", null );
        // A mail the host cannot decrypt must come back as the very same object, not as a changed
        // copy.
        assertSame( forOther, TestHost.receive( spm, forOther ) );
    }

    @Test
    public void verifies() throws Exception
    {
        ServerPluginManager spm = SmimeCerts.start( folder.resolve( "alice" ), "" );
        SmimeCerts alice = new SmimeCerts( "alice@example.com", 30 * SmimeOutMailProcessorTest.DAY );
        alice.importOwn();
        MimeMessage signed = SmimeCerts.send( spm, SmimeCerts.mail( "alice@example.com", "bob@example.org" ) ).get( 0 );
        MimeBodyPart text = new MimeBodyPart();
        text.setText( "Hello Bob" );
        // The store's signing generator makes encapsulated signed data, with the text inside the
        // signature, rather than a multipart/signed mail.
        MimeBodyPart encapsulated = CertificateStore.getSigningGenerator( "alice@example.com" ).generateEncapsulated( text );
        MimeMessage signedData = mail( encapsulated.getContent(), encapsulated.getContentType() );
        // a signer whose certificate the mail lacks is passed over
        SmimeCerts aaron = new SmimeCerts( "aaron@example.com", 30 * SmimeOutMailProcessorTest.DAY );
        SMIMESignedGenerator two = new SMIMESignedGenerator();
        for( SmimeCerts signer : List.of( aaron, alice ) )
        {
            two.addSignerInfoGenerator( new JcaSimpleSignerInfoGeneratorBuilder().setProvider( CryptoUtils.getProvider() ).build( "SHA256withRSA", signer.keys.getPrivate(), signer.cert ) );
        }
        // Only the second signer's certificate goes into the mail.
        two.addCertificates( new JcaCertStore( List.of( alice.cert ) ) );
        MimeBodyPart twoSigners = two.generateEncapsulated( text );
        MimeMessage signedTwice = mail( twoSigners.getContent(), twoSigners.getContentType() );
        // The signed mail is written out, its text swapped in the raw ASCII, and parsed again with
        // no session, so the body no longer matches the signature.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        signed.writeTo( bytes );
        MimeMessage changed = new MimeMessage( null, new ByteArrayInputStream( bytes.toString( StandardCharsets.US_ASCII )
                                                                                           .replace( "Hello Bob", "Hello Eve" ).getBytes( StandardCharsets.US_ASCII ) ) );

        // No key or certificate is imported on the receiving side, so verification relies on the
        // certificate carried in each mail.
        spm = SmimeCerts.start( folder.resolve( "bob" ), "" );
        assertMarked( TestHost.receive( spm, signed ), null, "true" );
        // After receiving a signed mail, the listing with flag true holds exactly the sender's
        // address, and findCertificate returns the certificate the mail carried.
        assertEquals( List.of( "alice@example.com" ), CertificateStore.listCertificates( true ).stream().map( ExpiredCertificateKey::getAddress ).toList() );
        assertEquals( alice.cert, CertificateStore.findCertificate( "alice@example.com" ) );
        assertMarked( TestHost.receive( spm, signedData ), null, "true" );
        // One verifiable signer is enough for the mark, even though the other signer's certificate
        // is absent.
        assertMarked( TestHost.receive( spm, signedTwice ), null, "true" );
        Message received = TestHost.receive( spm, changed );
        // The tampered mail is still delivered, but without the signed mark.
        assertNull( received.getHeader( SMIME_SIGNED ) );
    }
}
