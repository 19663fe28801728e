package com.inet.mail.smime;

import com.inet.mail.CryptoUtils;
import com.inet.mail.TestHost;
import com.inet.mail.api.processor.OutMailProcessor;
import com.inet.plugin.ServerPluginManager;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes self-signed S/MIME certificates and mails for the tests and passes mails through the registered processors.
 */
public class SmimeCerts
{

    final KeyPair         keys;

    public final X509Certificate cert;

    /**
     * Make a self-signed RSA certificate with the address as rfc822Name.
     *
     * @param address the email address
     * @param validMillis the time from now until it expires
     * @throws Exception if it can not be made
     */
    public SmimeCerts( String address, long validMillis ) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA", CryptoUtils.getProvider() );
        generator.initialize( 2048 );
        keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name name = new X500Name( "CN=" + address );
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder( name, BigInteger.valueOf( now ), new Date( now - 60000 ),
                                                                               new Date( now + validMillis ), name, keys.getPublic() );
        builder.addExtension( Extension.subjectAlternativeName, false, new GeneralNames( new GeneralName( GeneralName.rfc822Name, address ) ) );
        cert = new JcaX509CertificateConverter().setProvider( CryptoUtils.getProvider() )
                                                .getCertificate( builder.build( new JcaContentSignerBuilder( "SHA256withRSA" ).setProvider( CryptoUtils.getProvider() )
                                                                                                                                 .build( keys.getPrivate() ) ) );
    }

    /**
     * @param password the password of the store
     * @return the key and certificate as PKCS#12
     * @throws Exception if it can not be written
     */
    public byte[] pkcs12( String password ) throws Exception
    {
        KeyStore store = KeyStore.getInstance( "PKCS12" );
        store.load( null, null );
        store.setKeyEntry( "key", keys.getPrivate(), password.toCharArray(), new Certificate[] { cert } );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store( out, password.toCharArray() );
        return out.toByteArray();
    }

    /**
     * Import the key and certificate as own certificate.
     *
     * @return the key of the stored certificate
     * @throws Exception if it fails
     */
    ExpiredCertificateKey importOwn() throws Exception
    {
        return CertificateStore.importPkcs12( pkcs12( "secret" ), "secret" );
    }

    /**
     * Start the plugin in a host folder; the store's caches of another folder are dropped, as a new host would have
     * none.
     *
     * @param folder the host folder
     * @param plugins the other plugins of the host
     * @return the registry
     */
    static ServerPluginManager start( Path folder, String plugins )
    {
        ServerPluginManager spm = TestHost.start( folder, plugins );
        CertificateStore.clearCache();
        return spm;
    }

    /**
     * @param from the sender
     * @param to the recipients
     * @return a text mail
     * @throws Exception if it can not be made
     */
    static MimeMessage mail( String from, String... to ) throws Exception
    {
        MimeMessage mail = new MimeMessage( Session.getInstance( new Properties() ) );
        mail.setFrom( new InternetAddress( from ) );
        for( String address : to )
        {
            mail.addRecipients( Message.RecipientType.TO, InternetAddress.parse( address ) );
        }
        mail.setSubject( "Test" );
        mail.setText( "Hello Bob" );
        mail.saveChanges();
        return mail;
    }

    /**
     * Pass a mail through the registered OutMailProcessors as the sending does.
     *
     * @param spm the registry
     * @param mail the mail
     * @return the mails to send, each read back from its bytes
     * @throws Exception if it fails
     */
    static List<MimeMessage> send( ServerPluginManager spm, MimeMessage mail ) throws Exception
    {
        List<MimeMessage> out = new ArrayList<>();
        for( OutMailProcessor processor : spm.get( OutMailProcessor.class ) )
        {
            mail = processor.process( mail, out );
            if( mail == null )
            {
                break;
            }
        }
        if( mail != null )
        {
            out.add( mail );
        }
        List<MimeMessage> sent = new ArrayList<>();
        for( MimeMessage message : out )
        {
            sent.add( reread( message ) );
        }
        return sent;
    }

    /**
     * @param mail a mail
     * @return the mail read back from its bytes, as received
     * @throws Exception if it fails
     */
    static MimeMessage reread( MimeMessage mail ) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        mail.writeTo( bytes );
        return new MimeMessage( Session.getInstance( new Properties() ), new ByteArrayInputStream( bytes.toByteArray() ) );
    }
}
