package com.inet.mail.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.inet.mail.TestHost;
import com.inet.mail.api.MailServerProbeResult.Status;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MailServerProbeTest
{

    @TempDir
    Path folder;

    static MailServerProbe probe( int port, String password )
    {
        return new MailServerProbe( "Probe", "Probe text" ).setSmtpHost( "127.0.0.1" ).setSmtpPort( port ).setUser( "probe" ).setPassword( password )
            .setAuthenticationMethod( MailAuthenticationMethod.SMTP ).setEmailRecipient( "admin@example.org" );
    }

    @Test
    public void probesMailServer() throws Exception
    {
        TestHost.start( folder, "" );
        GreenMail greenMail = new GreenMail( ServerSetupTest.SMTP.dynamicPort() );
        greenMail.start();
        try
        {
            greenMail.setUser( "admin@example.org", "probe", "right" );
            int port = greenMail.getSmtp().getPort();
            MailServerProbeResult result = probe( port, "right" ).probe();
            // The message is passed so that a failure shows the probe's own explanation.
            assertEquals( Status.OK, result.getStatus(), result.getMessage() );
            assertEquals( "Probe", greenMail.getReceivedMessages()[0].getSubject() );

            assertEquals( Status.LOGIN_FAILURE_SMTP, probe( port, "wrong" ).probe().getStatus() );
            assertEquals( Status.UNKNOWN_HOST_SMTP, probe( port, "right" ).setSmtpHost( "no-such-host.invalid" ).probe().getStatus() );
            assertEquals( Status.INVALID_SENDER, probe( port, "right" ).setEmailRecipient( null ).probe().getStatus() );
            result = probe( port, "right" ).setSmtpHost( null ).probe();
            // Status and message are joined so that one assertion checks both.
            assertEquals( Status.UNKNOWN_HOST_SMTP + " SMTP host not set", result.getStatus() + " " + result.getMessage() );
            // Only the first, successful probe delivered a mail; none of the failing probes sent
            // one.
            assertEquals( 1, greenMail.getReceivedMessages().length );
        }
        finally
        {
            greenMail.stop();
        }
    }

    @Test
    public void reportsStartTlsRequired() throws Exception
    {
        TestHost.start( folder, "" );
        KeyPair keys = KeyPairGenerator.getInstance( "EC" ).generateKeyPair();
        X500Name name = new X500Name( "CN=localhost" );
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder( name, BigInteger.ONE, new Date(),
                                                                               new Date( System.currentTimeMillis() + 3600_000 ), name, keys.getPublic() );
        builder.addExtension( Extension.subjectAlternativeName, false, new GeneralNames( new GeneralName( GeneralName.iPAddress, "127.0.0.1" ) ) );
        X509Certificate certificate = new JcaX509CertificateConverter()
            .getCertificate( builder.build( new JcaContentSignerBuilder( "SHA256withECDSA" ).build( keys.getPrivate() ) ) );
        KeyStore store = KeyStore.getInstance( "PKCS12" );
        store.load( null, null );
        // The key entry has an empty password, the same one used to open the key manager factory
        // below.
        store.setKeyEntry( "server", keys.getPrivate(), new char[0], new X509Certificate[] { certificate } );
        KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        kmf.init( store, new char[0] );
        SSLContext server = SSLContext.getInstance( "TLS" );
        server.init( kmf.getKeyManagers(), null, null );
        TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
        // The client's trust managers are built from the same store that holds the server's
        // certificate.
        tmf.init( store );
        SSLContext client = SSLContext.getInstance( "TLS" );
        client.init( null, tmf.getTrustManagers(), null );

        SSLContext saved = SSLContext.getDefault();
        // Swapped as the JVM-wide default so the probe's TLS connection can trust the test
        // certificate; restored in finally.
        SSLContext.setDefault( client );
        // Port 0 picks a free port on the loopback address; closing the socket at the end makes
        // accept throw, which ends the accept loop.
        try( ServerSocket socket = new ServerSocket( 0, 5, InetAddress.getLoopbackAddress() ) )
        {
            Thread thread = new Thread( () -> {
                try
                {
                    while( true )
                    {
                        Socket connection = socket.accept();
                        // One daemon thread per connection, so a client that stays connected
                        // blocks neither the accept loop nor JVM exit.
                        Thread session = new Thread( () -> smtpRefusingLoginBeforeStartTls( connection, server ) );
                        session.setDaemon( true );
                        session.start();
                    }
                }
                catch( IOException e )
                {
                    // closed
                }
            } );
            thread.setDaemon( true );
            thread.start();
            MailServerProbeResult result = probe( socket.getLocalPort(), "any" ).probe();
            // Expected because the server answers AUTH with 538 before STARTTLS.
            assertEquals( Status.STARTTLS_REQUIRED, result.getStatus(), result.getMessage() );
        }
        finally
        {
            SSLContext.setDefault( saved );
        }
    }

    /**
     * A mail server that refuses every login before STARTTLS and accepts any login after it.
     */
    static void smtpRefusingLoginBeforeStartTls( Socket socket, SSLContext tls )
    {
        try
        {
            // Tracks whether the TLS handshake has happened, which changes the EHLO and AUTH
            // replies.
            boolean secure = false;
            BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream(), StandardCharsets.US_ASCII ) );
            OutputStream out = socket.getOutputStream();
            // The greeting is sent before reading, since SMTP servers speak first.
            out.write( "220 test ESMTP\r\n".getBytes() );
            for( String line; (line = in.readLine()) != null; )
            {
                // Upper-cased so commands match regardless of case.
                String command = line.toUpperCase();
                // EHLO before TLS offers STARTTLS and AUTH PLAIN, and after it only AUTH PLAIN;
                // AUTH gets 538 until the connection is secure and 235 after; any other command
                // gets 250 OK.
                String reply = command.startsWith( "EHLO" ) ? (secure ? "250-test\r\n" : "250-test\r\n250-STARTTLS\r\n") + "250 AUTH PLAIN"
                    : command.startsWith( "STARTTLS" ) ? "220 ready"
                    : command.startsWith( "AUTH" ) ? (secure ? "235 accepted" : "538 5.7.11 Encryption required for requested authentication mechanism")
                    : command.startsWith( "QUIT" ) ? "221 bye" : "250 OK";
                out.write( (reply + "\r\n").getBytes() );
                out.flush();
                if( command.startsWith( "STARTTLS" ) )
                {
                    // The "220 ready" reply is flushed before the plain socket is wrapped, so the
                    // client gets it unencrypted and then starts its handshake; the layered socket
                    // closes the plain one with it.
                    SSLSocket ssl = (SSLSocket)tls.getSocketFactory().createSocket( socket, null, socket.getPort(), true );
                    ssl.setUseClientMode( false );
                    ssl.startHandshake();
                    in = new BufferedReader( new InputStreamReader( ssl.getInputStream(), StandardCharsets.US_ASCII ) );
                    // Further commands and replies go over the encrypted streams.
                    out = ssl.getOutputStream();
                    secure = true;
                }
            }
            socket.close();
        }
        catch( IOException e )
        {
            // the client went away
        }
    }
}
