package com.inet.mail.api;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.mail.api.profiles.MailProfile;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.ApplicationDescription;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.MessagingException;
import jakarta.mail.NoSuchProviderException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Class to validat a mail server.
 *
 */
@InternalApi
public class MailServerProbe extends BaseEmail
{

    /**
     * Explicit connection settings. probe() ignores them when a mail profile is found for
     * smtpProvider.
     */
    private String smtpHost;

    private int smtpPort;

    private MailAuthenticationMethod authenticationMethod;

    private String user;

    private String password;

    private String pop3Host;

    private int pop3Port;

    /**
     * Overwritten by probe() when a profile applies. authenticationFailedHook reads this field to
     * decide on the STARTTLS retry.
     */
    private MailEncryption encryption = MailEncryption.NONE;

    private String emailRecipient;

    private String subject;

    private String message;

    private String sender;

    private String smtpProvider;

    private String smtpRefreshToken;

    /**
     * Set the default subject and text for the probe email.
     */
    @Deprecated
    public MailServerProbe()
    {
        // A subject and text are derived from the application name; the other constructor takes
        // them as given.
        LogManager.deprecatedMessage();
        ApplicationDescription appDescription = ApplicationDescription.get();
        subject = "Validation email from " + appDescription.getApplicationName();
        message = "This is a test email from " + appDescription.getApplicationName() + ".";
    }

    /**
     * Create a mail probe with the current subject and text.
     * 
     * @param subject of the probe email
     * @param message of the probe email
     */
    public MailServerProbe( String subject, String message )
    {
        this.subject = subject;
        this.message = message;
    }

    /**
     * Set the stmp server
     * 
     * @param smtpHost the host
     * @return self
     */
    public MailServerProbe setSmtpHost( String smtpHost )
    {
        this.smtpHost = smtpHost;
        return this;
    }

    /**
     * Set the smtp port
     * 
     * @param smtpPort the port
     * @return self
     */
    public MailServerProbe setSmtpPort( int smtpPort )
    {
        this.smtpPort = smtpPort;
        return this;
    }

    /**
     * Set the sender mail address.
     * 
     * @param address the sender
     * @return self
     */
    public MailServerProbe setSender( String address )
    {
        this.sender = address;
        return this;
    }

    /**
     * Set the authentication method
     * 
     * @param authenticationMethod the method to authenticate against the mail server
     * @return self
     */
    public MailServerProbe setAuthenticationMethod( MailAuthenticationMethod authenticationMethod )
    {
        this.authenticationMethod = authenticationMethod;
        return this;
    }

    /**
     * Set the user for login
     * 
     * @param user the user for login
     * @return self
     */
    public MailServerProbe setUser( String user )
    {
        this.user = user;
        return this;
    }

    /**
     * Set the password for login
     * 
     * @param password the password for login
     * @return self
     */
    public MailServerProbe setPassword( String password )
    {
        this.password = password;
        return this;
    }

    /**
     * Set the the pop3 host
     * 
     * @param pop3Host pop3 host
     * @return self
     */
    public MailServerProbe setPop3Host( String pop3Host )
    {
        this.pop3Host = pop3Host;
        return this;
    }

    /**
     * Set the the pop3 port
     * 
     * @param pop3Port pop3 port
     * @return self
     */
    public MailServerProbe setPop3Port( int pop3Port )
    {
        this.pop3Port = pop3Port;
        return this;
    }

    /**
     * Set the encryption
     * 
     * @param encryption the encryption for the connection
     * @return self
     */
    public MailServerProbe setEncryption( MailEncryption encryption )
    {
        this.encryption = encryption;
        return this;
    }

    /**
     * Set the comma separated list of recipients of the test mail.
     * 
     * @param email the recipients, it may contain multiple entries separated by comma.
     * @return self
     */
    public MailServerProbe setEmailRecipient( String email )
    {
        this.emailRecipient = email;
        return this;
    }

    /**
     * Set the smtp profile.
     * 
     * @param provider the smtp profile
     * @return self
     */
    public MailServerProbe setSmtpProvider( String provider )
    {
        this.smtpProvider = provider;
        return this;
    }

    /**
     * There could be a stored refresh-token for smtp. It is used for XOAUTH2.
     * 
     * @param refreshToken refresh token
     * @return self
     */
    public MailServerProbe setSmtpRefreshToken( String refreshToken )
    {
        this.smtpRefreshToken = refreshToken;
        return this;
    }

    /**
     * Method that probes the connection. It will send a test mail.
     * 
     * @return the error code related to the connection
     */
    public MailServerProbeResult probe()
    {
        // Switches the thread's context class loader to the one that loaded jakarta.mail, so
        // lookups through it find the mail classes. It is restored in the finally block.
        ClassLoader mailClassLoader = Session.class.getClassLoader();
        Thread currentThread = Thread.currentThread();
        ClassLoader saveClassLoader = currentThread.getContextClassLoader();
        try
        {
            currentThread.setContextClassLoader( mailClassLoader );
        }
        catch( SecurityException ex )
        {
            // not allowed
            if( LOGGER.isError() )
            {
                LOGGER.error( ex );
            }
        }
        // Declared outside the try block: the catch uses the host for its DNS check, and the
        // finally block uses the credential to remove the token.
        String probSmtpHost = null;
        String providerCred = null;
        try
        {
            InternetAddress from;
            if( sender != null )
            {
                from = new InternetAddress( sender );
            }
            else
            {
                // Without an explicit sender, the first recipient is used as From. With no
                // recipients the probe stops; the finally block still runs.
                InternetAddress[] recipients = getTo();
                if( recipients == null || recipients.length == 0 )
                {
                    return new MailServerProbeResult( MailServerProbeResult.Status.INVALID_SENDER, "Sender is empty." );
                }
                from = recipients[0];
            }
            String probSmtpPort;
            String probPop3Host = null;
            String probPop3Port = null;
            MailAuthenticationMethod authMethod;
            MailEncryption smtpEncryption;
            String smtpUserName;
            String smtpPassword;

            // get parameter, set dynamically using a provider with a profile or directly
            MailProfile profile = MailProfile.getProfile( smtpProvider );
            if( profile != null )
            {
                probSmtpHost = profile.getSmtpHost();
                probSmtpPort = profile.getSmtpPort();
                authMethod = profile.getAuthenticationMethod();
                // Also stored in the field so that authenticationFailedHook sees the profile's
                // encryption.
                encryption = profile.getSmtpEncryption();
                smtpEncryption = encryption;
                smtpUserName = from != null ? from.getAddress() : null;
                // get oauth access token used as password, refresh an existing token automatically
                if( profile.getAuthenticationMethod() == MailAuthenticationMethod.XOAUTH2 )
                {
                    // A refreshed token is discarded, so a probe never updates the stored refresh
                    // token.
                    Consumer<String> refreshTokenConsumer = refreshToken -> {
                        // a refreshed token is not stored
                        };
                    providerCred = OauthAccessTokenManager.getAccessToken( profile.getOauthProvider(),
                                                                           smtpRefreshToken,
                                                                           refreshTokenConsumer );
                }
                else
                {
                    providerCred = OauthAccessTokenManager.getAccessTokenWithClientCredentials( profile.getOauthProvider(),
                                                                                                profile.getSmtpScopes() );
                }
                // The OAuth access token is sent as the SMTP password.
                smtpPassword = providerCred;
            }
            else
            {
                // set dynamically entered parameter
                probSmtpHost = smtpHost;
                // An unset port becomes "0".
                probSmtpPort = Integer.toString( smtpPort );
                probPop3Host = pop3Host;
                probPop3Port = Integer.toString( pop3Port );
                authMethod = authenticationMethod;
                smtpEncryption = encryption;
                smtpUserName = user;
                providerCred = password;
                smtpPassword = password;
            }

            // Checked after both branches, because either the profile or the explicit settings may
            // leave the host empty.
            if( probSmtpHost == null || probSmtpHost.isEmpty() )
            {
                return new MailServerProbeResult( MailServerProbeResult.Status.UNKNOWN_HOST_SMTP, "SMTP host not set" );
            }
            // Now send the corresponding email, at this point we know the smpt host
            Object result = send( probSmtpHost,
                                  probSmtpPort,
                                  probPop3Host,
                                  probPop3Port,
                                  authMethod,
                                  smtpEncryption,
                                  smtpUserName,
                                  smtpPassword,
                                  from );
            // If send yields a MailServerProbeResult, it is returned unchanged. Any other value
            // falls through to OK.
            if( result instanceof MailServerProbeResult probeResult )
            {
                return probeResult;
            }
        }
        catch( NoSuchProviderException noprovider ) // NOSONAR
        {
            if( LOGGER.isDebug() )
            {
                LOGGER.debug( "Mail probe failure: " + noprovider );
            }
            return new MailServerProbeResult( MailServerProbeResult.Status.INTERNAL_FAILURE,
                                              StringFunctions.getUserFriendlyErrorMessage( noprovider ) );
        }
        catch( MessagingException mex )
        {
            if( LOGGER.isDebug() )
            {
                LOGGER.debug( "Mail probe failure: " + mex );
            }
            try
            {
                // check if the host is valid
                InetAddress.getByName( probSmtpHost );
                String message = StringFunctions.getUserFriendlyErrorMessage( mex );
                // Long messages are cut to 300 characters: 297 characters plus "...".
                if( message.length() > 300 )
                {
                    message = message.substring( 0, 297 ) + "...";
                }
                // ok the host is valid, must be a login issue
                return new MailServerProbeResult( MailServerProbeResult.Status.LOGIN_FAILURE_SMTP, message );
            }
            catch( UnknownHostException unknownHostEx )
            {
                return new MailServerProbeResult( MailServerProbeResult.Status.UNKNOWN_HOST_SMTP,
                                                  StringFunctions.getUserFriendlyErrorMessage( unknownHostEx ) );
            }
        }
        catch( Throwable mex )
        {
            if( LOGGER.isDebug() )
            {
                LOGGER.debug( "Mail probe failure: " + mex );
            }
            return new MailServerProbeResult( MailServerProbeResult.Status.INTERNAL_FAILURE,
                                              StringFunctions.getUserFriendlyErrorMessage( mex ) );
        }
        finally
        {
            try
            {
                // Runs on every exit path, including the early returns above.
                currentThread.setContextClassLoader( saveClassLoader );
            }
            catch( SecurityException e )
            {
                // not allowed
                if( LOGGER.isError() )
                {
                    LOGGER.error( e );
                }
            }
            // remove temporary token
            if( MailProfile.XOAUTH2 && providerCred != null )
            {
                OauthAccessTokenManager.removeAccessToken( providerCred );
            }
        }
        return new MailServerProbeResult( MailServerProbeResult.Status.OK );
    }

    @Override
    protected Object authenticationFailedHook( AuthenticationFailedException aex,
                                               Transport tr,
                                               Session session,
                                               Properties props ) throws AuthenticationFailedException
    {
        // Only without configured encryption: the login is retried with STARTTLS. Success means
        // the server needs STARTTLS.
        if( encryption == MailEncryption.NONE )
        {
            try
            {
                tr.close();
                // Mutates the caller's properties object.
                props.put( "mail.smtp.starttls.enable", "true" );
                session = Session.getInstance( props, null );
                tr = session.getTransport( "smtp" );
                // Uses the explicit host, port, user and password fields, not values from a
                // profile.
                tr.connect( smtpHost, smtpPort, user, password );
                return new MailServerProbeResult( MailServerProbeResult.Status.STARTTLS_REQUIRED );
            }
            catch( MessagingException mex )
            {
                // throw away new exception, use old one info
            }
        }
        // A failed retry is ignored, and the first authentication failure is rethrown.
        throw aex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSubject()
    {
        return subject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected InternetAddress[] getTo()
    {
        // Parsed from the comma-separated recipient string. probe() also uses it as the fallback
        // sender.
        return getAddresses( emailRecipient, getLogger() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getMessage()
    {
        return message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected @Nonnull Logger getLogger()
    {
        return LogManager.getConfigLogger();
    }

}
