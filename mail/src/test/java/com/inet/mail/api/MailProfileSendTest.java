/*
 * Sends a host mail through a local GreenMail SMTP server with two OAuth methods and checks which
 * address logs in and what becomes of the stored refresh token. profile builds a MailProfile that
 * points SMTP at GreenMail's dynamic port with no encryption. The test starts the host with the
 * OAuth plugin, stores a refresh token in the configuration, and sends twice with TestMail. Both
 * sends share that configuration, so the second one is given the token the first one stored.
 */
package com.inet.mail.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.mail.TestHost;
import com.inet.mail.api.profiles.MailProfile;
import com.inet.mail.structure.MailStructureProvider;

import jakarta.mail.internet.InternetAddress;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MailProfileSendTest
{

    @TempDir
    Path folder;

    /**
     * A profile whose SMTP server is the GreenMail of the test.
     */
    static MailProfile profile( int port, MailAuthenticationMethod method )
    {
        // An anonymous subclass that overrides only host, port, scopes, encryption and
        // authentication method; the captured port is returned as a string.
        return new MailProfile()
        {
            public String getName()
            {
                return "test";
            }

            public String getDisplayName()
            {
                return "Test";
            }

            public String getSmtpHost()
            {
                return "127.0.0.1";
            }

            public String getSmtpPort()
            {
                return Integer.toString( port );
            }

            public String getSmtpScopes()
            {
                return "smtp";
            }

            public MailEncryption getSmtpEncryption()
            {
                return MailEncryption.NONE;
            }

            public String getImapHost()
            {
                return "127.0.0.1";
            }

            public String getImapScopes()
            {
                return "imap";
            }

            public MailAuthenticationMethod getAuthenticationMethod()
            {
                return method;
            }
        };
    }

    @Test
    public void sendsWithOauthTokens() throws Exception
    {
        // Set before the host starts and cleared in the finally block, so it doesn't leak into
        // other tests.
        System.setProperty( "host.oauth.providers", "test" );
        // without authentication GreenMail takes any login and keeps the token as the user's password
        GreenMail greenMail = new GreenMail( ServerSetupTest.SMTP.dynamicPort() )
            .withConfiguration( GreenMailConfiguration.aConfig().withDisabledAuthentication() );
        greenMail.start();
        try
        {
            TestHost.start( folder, "oauth.connection" );
            Configuration config = ConfigurationManager.getInstance().getCurrent();
            // The first send is given this same value, "refresh-0", as its token.
            config.put( MailStructureProvider.refreshTokenKey, "refresh-0" );
            int port = greenMail.getSmtp().getPort();
            InternetAddress user = new InternetAddress( "user@example.org" );
            InternetAddress sender = new InternetAddress( "host@example.org" );

            // XOAUTH2: the configured sender logs in with the access token of the stored refresh token
            new TestMail( "to@example.org" ).send( user, profile( port, MailAuthenticationMethod.XOAUTH2 ), sender, "refresh-0", t -> {} );
            // The XOAUTH2 send replaced the stored refresh token, and GreenMail kept the access
            // token as the sender's password, so all three values differ.
            String refreshed = config.get( MailStructureProvider.refreshTokenKey );
            String token = greenMail.getUserManager().getUser( "host@example.org" ).getPassword();
            assertNotEquals( "refresh-0", refreshed );
            assertNotEquals( "refresh-0", token );
            assertNotEquals( refreshed, token );

            // client credentials: the original sender logs in, the refresh token stays
            new TestMail( "to@example.org" ).send( user, profile( port, MailAuthenticationMethod.XOAUTH2_CLIENT_CREDENTIALS ), sender, refreshed, t -> {} );
            assertNotNull( greenMail.getUserManager().getUser( "user@example.org" ) );
            assertEquals( refreshed, config.get( MailStructureProvider.refreshTokenKey ) );
            // One message for each send.
            assertEquals( 2, greenMail.getReceivedMessages().length );
        }
        finally
        {
            greenMail.stop();
            System.clearProperty( "host.oauth.providers" );
        }
    }
}
