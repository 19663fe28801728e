package com.inet.mail.api;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.core.CoreSystemStructureProvider;

import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.JavaLogHandler;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.mail.api.processor.OutMailProcessor;
import com.inet.mail.api.profiles.MailProfile;
import com.inet.mail.structure.MailStructureProvider;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.ServerPluginManager;

import jakarta.activation.DataHandler;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base for outgoing mails. Subclasses supply the subject, recipients, body, files and logger. This
 * class takes the SMTP settings from the mail profile or from the configuration, builds the MIME
 * message, passes it through the OutMailProcessors and sends the result. As a Runnable it can be
 * sent on another thread, where run() logs failures instead of throwing them.
 */
@InternalApi
public abstract class BaseEmail implements Runnable {

    /**
     * The HOST IP or URL from the SMTP server
     */
    protected static final ConfigValue<String>                  PROPERTY_SMTP_HOST            = new ConfigValue<>(
                                                                                                      ConfigKey.MAIL_SMTPHOST);

    /**
     * The port of the SMTP server
     */
    protected static final ConfigValue<Integer>                 PROPERTY_SMTP_PORT            = new ConfigValue<>(
                                                                                                      ConfigKey.MAIL_SMTPPORT);

    /**
     * The HOST IP or URL from the POP3 server
     */
    protected static final ConfigValue<String>                  PROPERTY_POP3_HOST            = new ConfigValue<>(
                                                                                                      ConfigKey.MAIL_POP3HOST);

    /**
     * The port of the POP3 server
     */
    protected static final ConfigValue<Integer>                 PROPERTY_POP3_PORT            = new ConfigValue<>(
                                                                                                      ConfigKey.MAIL_POP3PORT);

    /**
     * The authentication method to SMTP server
     */
    protected static final ConfigValue<MailAuthenticationMethod> PROPERTY_EMAIL_AUTHENTICATION =
            new ConfigValue<MailAuthenticationMethod>( ConfigKey.MAIL_AUTHENTICATION )
            {

                /**
                 * Convert the given value to the {@link MailAuthenticationMethod}.
                 *
                 * @param value to convert
                 * @return the converted value
                 * @throws IllegalArgumentException if value can not convert
                 */
                protected MailAuthenticationMethod toAuthenticationMethod( @Nonnull String value )
                        throws IllegalArgumentException
                {
                    // The configuration stores the numeric ID of the method. The base conversion
                    // yields an Integer, which is then mapped to the enum constant.
                    int id = ( (Integer)super.convert( value ) ).intValue();
                    return MailAuthenticationMethod.fromID( id );
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                protected Object convert( @Nonnull String value ) throws IllegalArgumentException
                {
                    return toAuthenticationMethod( value );
                };
            };

    /** The username at the SMTP server */
    protected static final ConfigValue<String>                  PROPERTY_USER                 =
            new ConfigValue<>( ConfigKey.MAIL_USER );

    /**
     * The encryption
     */
    protected static final ConfigValue<MailEncryption>          PROPERTY_MAIL_ENCRYPTION      =
            new ConfigValue<MailEncryption>( ConfigKey.MAIL_ENCRYPTION )
            {

                /**
                 * Convert the given value to the EmailEncryption.
                 *
                 * @param value to convert
                 * @return the converted value
                 * @throws IllegalArgumentException if value can not convert
                 */
                protected MailEncryption toEncryption( @Nonnull String value ) throws IllegalArgumentException
                {
                    return MailEncryption.valueOfImpl( value );
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                protected Object convert( @Nonnull String value ) throws IllegalArgumentException
                {
                    return toEncryption( value );
                };
            };

    /**
     * The password to SMTP server.
     */
    protected static final ConfigValue<String>                  PROPERTY_PASSWORD             =
            new ConfigValue<String>( ConfigKey.MAIL_PASSWORD )
            {

                /**
                 * Decrypt password.
                 *
                 * @param value to convert
                 * @return the converted value
                 * @throws IllegalArgumentException if value can not convert
                 */
                protected String decryptPassword( @Nonnull String value ) throws IllegalArgumentException
                {
                    // The configuration holds the password encrypted. get() returns the decrypted
                    // text, which is what the SMTP and POP3 logins need.
                    return Encryption.decrypt( value );
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                protected Object convert( @Nonnull String value ) throws IllegalArgumentException
                {
                    return decryptPassword( value );
                };
            };

    /** The sender for all the emails. */
    protected static final ConfigValue<InternetAddress>       PROPERTY_SENDER               =
            new ConfigValue<InternetAddress>( ConfigKey.MAIL_SENDER )
            {

                /**
                 * Parse and get one Sender as {@link InternetAddress}.
                 *
                 * @param value to convert
                 * @return the converted value
                 * @throws IllegalArgumentException if value can not convert
                 */
                protected InternetAddress parseSender( @Nonnull String value ) throws IllegalArgumentException
                {
                    // Only the first address of a ';' separated list is used as sender. A blank
                    // value or a list where no entry parses gives null, so callers must treat a
                    // missing sender as null.
                    InternetAddress[] senders = getAddresses( value, LogManager.getConfigLogger() );
                    return senders != null && senders.length > 0 ? senders[0] : null;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                protected Object convert( @Nonnull String value ) throws IllegalArgumentException
                {
                    return parseSender( value );
                };
            };

    /**
     * The setting {@link ConfigKey#MAIL_PUBLIC_EHLO} for public EHLO.
     */
    private static final ConfigValue<Boolean>                 publicEhlo                    = new ConfigValue<>(ConfigKey.MAIL_PUBLIC_EHLO);


    /**
     * The setting {@link ConfigKey#SERVER_URL} as server name. This value is used for the EHLO/HELO command of the
     * smtp server.
     */
    protected static final ConfigValue<String>                SERVER_NAME                   = new ConfigValue<String>(
                                                                                                    ConfigKey.SERVER_URL )
                                                            {

                                                                /**
                                                                 * Parse the host of the url. If the url is invalid an
                                                                 * empty string is returned.
                                                                 *
                                                                 * @param value to convert
                                                                 * @return the converted value
                                                                 * @throws IllegalArgumentException if value can not
                                                                 *             convert
                                                                 */
                                                                protected String parseHost(
                                                                        @Nonnull String value )
                                                                        throws IllegalArgumentException
                                                                {
                                                                    try
                                                                    {
                                                                        URL url = new URL( value );
                                                                        return url.getHost();
                                                                    }
                                                                    catch( MalformedURLException e )
                                                                    {
                                                                        return "";
                                                                    }
                                                                }

                                                                /**
                                                                 * {@inheritDoc}
                                                                 */
                                                                @Override
                                                                protected Object convert(
                                                                        @Nonnull String value )
                                                                        throws IllegalArgumentException
                                                                {
                                                                    return parseHost( value );
                                                                };
                                                            };

    /**
     * Refresh token for oauth
     */
    private static final ConfigValue<String>                  refreshToken                  = new ConfigValue<String>(
                                                                                                    MailStructureProvider.refreshTokenKey );

    /** Mail logger */
    public final static Logger                     LOGGER                        = LogManager.getLogger( "Mail" );

    /**
     * Filled on the first call of willSend and kept for the lifetime of the class, so processors
     * registered later are not picked up.
     */
    private static List<@Nonnull OutMailProcessor> outProcessors                 = null;

    /**
     * Routes java.util.logging output of the mail library packages into the Mail logger, covering
     * both the old and the current package names.
     */
    static
    {
        // register jdk handler
        new JavaLogHandler( "com.sun.mail", BaseEmail.LOGGER);
        new JavaLogHandler( "javax.mail", BaseEmail.LOGGER);
        new JavaLogHandler( "jakarta.mail", BaseEmail.LOGGER);
        new JavaLogHandler( "org.eclipse.angus.mail", BaseEmail.LOGGER);
    }

    /**
     * Creates InternetAddresses from the given string
     *
     * @param value the string with an ';' separated list of email addresses
     * @param logger the logger to write the possible exceptions
     * @return array with the InternetAddresses
     */
    protected static InternetAddress[] getAddresses( String value, Logger logger )
    {

    	// Blank input gives an empty array, but input where no token parses gives null (see
    	// below), so callers must handle both.
    	if(value == null || value.trim().length() == 0) {
    		return new InternetAddress[]{};
    	}

        ArrayList<InternetAddress> list = new ArrayList<InternetAddress>();
        StringTokenizer token = new StringTokenizer( value, ";" );
        while( token.hasMoreTokens() )
        {
            try
            {
                list.add( new InternetAddress( token.nextToken() ) );
            }
            catch( AddressException e )
            {
                logger.error( e );
            }
        }

        int size = list.size();

        // Non-blank input with no parseable address returns null, not an empty array.
        if( size == 0 )
        {
            return null;
        }
        else
        {
            return list.toArray( new InternetAddress[size] );
        }
    }

    /**
     * Get the state of the SMTP configuration.
     *
     * @return a <code>boolean</code> value.
     */
    public static boolean isSmtpConfigured()
    {
        // Any mail profile counts as configured. Only without a profile does the SMTP host setting
        // decide.
        MailProfile mailProfile = MailProfile.getProfile();
        if( mailProfile != null )
        {
            return true;
        }
        String smtpHost = PROPERTY_SMTP_HOST.get();
        return !StringFunctions.isEmpty( smtpHost );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        // Catches Throwable so a failing mail on a worker thread is only logged through the
        // subclass logger and never propagates.
        try
        {
            send();
        }
        catch( Throwable t )
        {
            getLogger().error( t );
        }
    }

    /**
     * Send the Email with a {@link MailProfile} if one exists. Otherwise the default mail send.
     *
     * @param originalAbsender In most cases it is the original sender address, e.g. the user.
     * @throws MessagingException if there is a problem sending the email
     */
    public void send( InternetAddress originalAbsender ) throws MessagingException
    {
        // A mail profile takes precedence over the individual SMTP, POP3 and credential settings.
        MailProfile profile = MailProfile.getProfile();
        if( profile != null )
        {
            Consumer<String> refreshTokenUpdateCallback = refreshToken -> {
                ConfigurationManager.getInstance().getCurrent().put( MailStructureProvider.refreshTokenKey,
                                                                     refreshToken );
            };
            InternetAddress emailSender = PROPERTY_SENDER.get();
            String currentRefreshToken = refreshToken.get();

            send( originalAbsender, profile, emailSender, currentRefreshToken, refreshTokenUpdateCallback );
        }
        else
        {
            // Both port settings must hold a value, since toString is called on them directly.
            send( PROPERTY_SMTP_HOST.get(), PROPERTY_SMTP_PORT.get().toString(), PROPERTY_POP3_HOST.get(),
                  PROPERTY_POP3_PORT.get().toString(), PROPERTY_EMAIL_AUTHENTICATION.get(),
                  PROPERTY_MAIL_ENCRYPTION.get(), PROPERTY_USER.get(), PROPERTY_PASSWORD.get(), originalAbsender );
        }
    }

    /**
     * Send the Email with a {@link MailProfile}.
     *
     * @param originalAbsender In most cases it is the original sender address, e.g. the user.
     * @param sendProfile The configured send mail profile.
     * @param emailSender The original configured mail sender address.
     * @param currentRefreshToken The current refresh token.
     * @param refreshTokenUpdateCallback Callback for refresh token update.
     * @throws MessagingException if something goes wrong during sending email.
     */
    protected void send( @Nonnull InternetAddress originalAbsender,
                         @Nonnull MailProfile sendProfile,
                         @Nullable InternetAddress emailSender,
                         @Nonnull String currentRefreshToken,
                         @Nonnull Consumer<@Nonnull String> refreshTokenUpdateCallback )
            throws MessagingException
    {
        String accessToken;
        String address = (emailSender != null ? emailSender.getAddress() : null);

        // XOAUTH2 gets its access token from the stored refresh token. A refresh token renewed in
        // the process is written back to the configuration.
        if( sendProfile.getAuthenticationMethod() == MailAuthenticationMethod.XOAUTH2 )
        {
            Consumer<String> refreshTokenUpdateCallbackInternal = refreshToken -> {
                ConfigurationManager.getInstance().getCurrent().put( MailStructureProvider.refreshTokenKey,
                                                                     refreshToken );
            };
            accessToken = OauthAccessTokenManager.getAccessToken( sendProfile.getOauthProvider(),
                                                                  refreshToken.get(), refreshTokenUpdateCallbackInternal );
        }
        else
        {
            // Every other profile method asks the OAuth provider for a client-credentials token
            // with the SMTP scopes. The login name then becomes the original sender instead of the
            // configured sender.
            accessToken = OauthAccessTokenManager.getAccessTokenWithClientCredentials( sendProfile.getOauthProvider(),
                                                                                       sendProfile.getSmtpScopes() );
            if( originalAbsender != null )
            {
                address = originalAbsender.getAddress();
            }
        }

        // The profile path uses no POP3 store. The access token takes the password slot of the
        // generic send.
        send( sendProfile.getSmtpHost(), sendProfile.getSmtpPort(), null, null,
              sendProfile.getAuthenticationMethod(), sendProfile.getSmtpEncryption(),
              address, accessToken, originalAbsender );
    }

    /**
     * Send the Email to the receiving mail servers with a {@link MailProfile} or the default mail send.
     *
     * @throws MessagingException if there is a problem sending the email
     */
    public void send() throws MessagingException
    {
        InternetAddress emailSender = PROPERTY_SENDER.get();

        InternetAddress originalAddress;
        try
        {
            // Copies the configured sender with its personal name. If the name cannot be encoded,
            // or no sender is configured, null is passed on as original sender.
            originalAddress = emailSender == null ? null :
                    new InternetAddress( emailSender.getAddress(), emailSender.getPersonal() );
        }
        catch( UnsupportedEncodingException e )
        {
            originalAddress = null;
        }

        send( originalAddress );
    }

    /**
     * Get the value from the SERVER_URL near by the host as String.
     *
     * @return The host of the system for the EHLO/HELO smtp command.
     */
    protected String getEHLOServerName()
    {
        //Get hostname from server Url
        String host = SERVER_NAME.get();
        // With public EHLO enabled, the public domain replaces the host of the server URL.
        if ( publicEhlo.get() )
        {
            host = CoreSystemStructureProvider.getPublicDomain();
        }
        return host;
    }

    /**
     * Send the Email to the receiving mail servers.
     *
     * @param smtpHost The SMTP-Host as name or IP
     * @param smtpPort The SMTP-Port as int value
     * @param pop3host The server name or IP address of a POP3 store, used in conjunction with
     *                     {@link MailAuthenticationMethod#POP3} or {@link MailAuthenticationMethod#POP3_AND_SMTP}.
     * @param pop3port The server port of a POP3 store
     * @param authenticationMethod The {@link MailAuthenticationMethod}
     * @param encryption The {@link MailEncryption}
     * @param username The optional username of POP3 or SMTP server
     * @param password The optional password of POP3 or SMTP server
     * @param sender The sender of the mail
     * @return defines if the implementation was successful
     * @throws MessagingException if there is a problem sending the email.
     */
    protected Object send( String smtpHost,
                           String smtpPort,
                           String pop3host,
                           String pop3port,
                           MailAuthenticationMethod authenticationMethod,
                           MailEncryption encryption,
                           String username,
                           String password,
                           InternetAddress sender )
            throws MessagingException
    {

        // Lets the mail library, which loads its providers and resources through the context class
        // loader, resolve them against this class's loader.
        Thread.currentThread().setContextClassLoader( BaseEmail.class.getClassLoader() );

        Properties properties = new Properties();

        // A missing or empty port falls back to 25.
        if( smtpPort == null || smtpPort.isEmpty() )
        {
            smtpPort = "25";
        }
        // smtpHost must not be null: Properties.setProperty rejects null values.
        properties.setProperty( "mail.smtp.host", smtpHost );
        properties.setProperty( "mail.smtp.port", smtpPort );
        // Values are in milliseconds: 60000 is one minute to connect, and 600000 is ten minutes
        // per socket read.
        properties.setProperty( "mail.smtp.connectiontimeout", "60000" );
        // The EHLO name may be "" when the server URL cannot be parsed.
        properties.setProperty( "mail.smtp.localhost", getEHLOServerName());
        properties.setProperty( "mail.smtp.timeout", "600000" );
        if( pop3host != null )
        {
            properties.setProperty( "mail.pop3.host", pop3host );
        }
        if( pop3port != null )
        {
            properties.setProperty( "mail.pop3.port", pop3port );
        }
        // SMTP and POP3_AND_SMTP turn on SMTP AUTH. The XOAUTH2 variants limit the mechanisms to
        // XOAUTH2, so the password argument is sent as the bearer token. NONE and POP3 alone leave
        // SMTP AUTH off.
        if( authenticationMethod == MailAuthenticationMethod.SMTP
                || authenticationMethod == MailAuthenticationMethod.POP3_AND_SMTP )
        {
            properties.setProperty( "mail.smtp.auth", "true" );
        }
        else if( authenticationMethod == MailAuthenticationMethod.XOAUTH2
                || authenticationMethod == MailAuthenticationMethod.XOAUTH2_CLIENT_CREDENTIALS )
        {
            properties.put( "mail.smtp.auth.mechanisms", "XOAUTH2" );
        }
        // Host name verification of the server certificate is always requested, whatever the
        // encryption.
        properties.setProperty( "mail.smtp.ssl.checkserveridentity", "true" );
        // encryption must not be null; switching on null throws a NullPointerException.
        switch(encryption)
        {
            case STARTTLS:
                 properties.put( "mail.smtp.starttls.enable", "true" );
                 break;
            case SSL:
                 properties.put( "mail.smtp.ssl.enable", "true" );
                 break;
            default:
                  // remove possible from config
                  properties.remove( "mail.smtp.ssl.enable" );
                  properties.remove( "mail.smtp.starttls.enable" );
                 break;
        }
        // The auth debug output follows the debug level of the login logger, not the Mail logger.
        if( LoginProcessor.LOGGER.isDebug() )
        {
            properties.put( "mail.debug.auth", "true" );
        }
        // A new session per send, with no authenticator, so these properties never mix with
        // another send's.
        final Session session = Session.getInstance( properties, null );

        // for POP3 Before SMTP support we need to connect the POP3 store first
        if( authenticationMethod == MailAuthenticationMethod.POP3
                || authenticationMethod == MailAuthenticationMethod.POP3_AND_SMTP )
        {
            try
            {
                // POP3-before-SMTP only needs the POP3 login to happen. Failures are logged at
                // debug level and the SMTP attempt goes on regardless.
                if( pop3host != null && pop3host.trim().length() > 0 )
                {
                    Store store = session.getStore( "pop3" );
                    store.connect( username, password );
                    store.close();
                }
            }
            catch( Throwable t )
            {
                getLogger().debug( t );
            }
        }

        // The message is built before any SMTP connection opens, so an exception from a subclass
        // getter aborts without connecting.
        final MimeMessage message = createMessage( session, sender );
        final Transport transport = session.getTransport( "smtp" );
        try
        {
            // Only NONE connects without credentials. POP3 alone still passes username and
            // password to the SMTP connect.
            if( authenticationMethod == MailAuthenticationMethod.NONE )
            {
                transport.connect();
            }
            else
            {
                transport.connect( username, password );
            }
        }
        catch( AuthenticationFailedException e )
        {
            // A rejected OAuth access token is removed through OauthAccessTokenManager so the next
            // send requests a new one. This happens only when the XOAUTH2 flag is set.
            if (MailProfile.XOAUTH2 && ((authenticationMethod == MailAuthenticationMethod.XOAUTH2
                                            || authenticationMethod == MailAuthenticationMethod.XOAUTH2_CLIENT_CREDENTIALS)))
            {
                OauthAccessTokenManager.removeAccessToken( password );
            }
            // The default hook rethrows. What a subclass's hook returns is the result of send.
            return authenticationFailedHook( e, transport, session, properties );
        }
        // Processors may replace, split or consume the message. Each resulting message goes to its
        // own recipients over the one connection.
        Collection<MimeMessage> messagesToSend = willSend( message );
        for( MimeMessage mimeMessage : messagesToSend )
        {
            transport.sendMessage( mimeMessage, mimeMessage.getAllRecipients() );
        }
        transport.close();
        // null when sent; only a hook above returns a result of its own.
        return null;
    }

    /**
     * Will be called from {@link #send(String, String, String, String, MailAuthenticationMethod, MailEncryption,
     * String, String, InternetAddress)} with then new MimeMessage. The default implementation passes the message
     * through the registered {@link OutMailProcessor}s.
     *
     * @param message the original message.
     * @return the messages to send
     * @throws MessagingException If the message can not be changed.
     */
    protected Collection<MimeMessage> willSend( MimeMessage message ) throws MessagingException
    {
        List<MimeMessage> messages = new ArrayList<>();
        // Reads the static cache once into a local so the loop uses one list even if the field
        // changes meanwhile.
        List<@Nonnull OutMailProcessor> processors = outProcessors;
        if(processors == null) {
            outProcessors = processors = ServerPluginManager.getInstance().get( OutMailProcessor.class );
        }
        for (@Nonnull OutMailProcessor processor : processors)
        {
            // Each processor gets the current message and the output list. It may add messages to
            // that list and returns the message for the next processor, or null to end the chain.
            message = processor.process( message, messages );
            if(message == null) {
                // stop processing
                break;
            }
        }
        if(message != null) {
            // add original message to send is not replaced/consumed
            messages.add( message );
        }
        return messages;
    }

    /**
     * This method is called if authentication is failed. By default that exception is thrown.
     *
     * @param e the thrown AuthenticationFailedException.
     * @param transport the already created transport object.
     * @param session the session which was created for the the transport.
     * @param properties the session properties.
     * @return the result token
     * @throws AuthenticationFailedException by default the given exception
     */
    protected Object authenticationFailedHook( AuthenticationFailedException e,
                                               Transport transport,
                                               Session session,
                                               Properties properties ) throws AuthenticationFailedException
    {
        throw e;
    }

    /**
     * Subject of the Email
     *
     * @return The Subject of the Email
     * @throws MessagingException if there is a problem sending the email
     */
    protected abstract String getSubject() throws MessagingException;

    /**
     * To the receiving mail servers
     *
     * @return The Email addresses of the receiver
     * @throws MessagingException if there is a problem sending the email
     */
    protected abstract InternetAddress[] getTo() throws MessagingException;

    /**
     * The CC Addresses of the receiver
     *
     * @return The Email addresses of the CC receiver or null
     * @throws MessagingException if there is a problem sending the email
     */
    protected @Nullable InternetAddress[] getCc() throws MessagingException
    {
        return null;
    }

    /**
     * The BCC Addresses of the receiver
     *
     * @return The Email addresses of the BCC receiver or null if no BCC
     * @throws MessagingException if there is a problem sending the email
     */
    protected @Nullable InternetAddress[] getBcc() throws MessagingException
    {
        return null;
    }


    /**
     * Get the custom mail header. The field name and the value are key,value pairs of the properties.
     *
     * @return the custom header to add to mail or null.
     */
    protected @Nullable Properties getHeaders()
    {
        return null;
    }

    /**
     * The Message Body of the Email. The Mimetype if text ist HTML
     *
     * @return the Message of the Email
     * @throws MessagingException if there is a problem sending the email
     */
    protected abstract String getMessage() throws MessagingException;

    /**
     * Get the mime type of the message body. The default is {@code "HTML"}.
     *
     * @return the mime-type as String
     * @throws MessagingException if there is a problem sending the email
     */
    protected @Nonnull String getMessageMime() throws MessagingException
    {
        // Passed as the text subtype to setText, so the body goes out as text/HTML with UTF-8.
        return "HTML";
    }

    /**
     * Files to add to the email.
     *
     * @return the file(s) to add
     * @throws MessagingException if there is a problem sending the email
     */
    protected @Nullable MailDataSource[] getFiles() throws MessagingException
    {
        return null;
    }

    /**
     * Gets the {@link Logger}.
     *
     * @return The Logger to use in this mail.
     */
    protected abstract @Nonnull Logger getLogger();


    /**
     * Get the personal name of InternetAdress encoded as a MIME charset.
     *
     * @param text The personal name.
     * @return The personal name as a MIME charset
     */
    public static String encodeMIMEText( String text )
    {
        try
        {
            // URL-path encoding comes first, then UTF-8 MIME encoding. On any error it is logged,
            // and the text as encoded so far is returned.
            text = EncodingFunctions.encodeUrlPath( text );
            text = MimeUtility.encodeText( text, "UTF-8", null );
        }
        catch( Exception e )
        {
            LogManager.getConfigLogger().error( e );
        }


        return text;
    }


    /**
     * getTo() is added unchecked, so it must return recipients. CC, BCC, headers and files are
     * optional and skipped when null.
     */
    private MimeMessage createMessage( final Session session, InternetAddress sender ) throws MessagingException
    {
        final MimeMessage msg = new MimeMessage( session );
        msg.setSentDate( new Date() );
        msg.setSubject( getSubject(), "UTF-8" );
        if( sender != null )
        {
            msg.setFrom( sender );
        }
        msg.addRecipients( Message.RecipientType.TO, getTo() );
        InternetAddress[] cc = getCc();
        if( cc != null )
        {
            msg.addRecipients( Message.RecipientType.CC, cc );
        }
        InternetAddress[] bcc = getBcc();
        if( bcc != null )
        {
            msg.addRecipients( Message.RecipientType.BCC, bcc );
        }

        Properties headers = getHeaders();
        if( headers != null )
        {
            for( Map.Entry<Object, Object> entry : headers.entrySet() )
            {
                // Keys and values must be Strings, or the cast throws ClassCastException.
                // setHeader replaces any header of the same name already set.
                msg.setHeader( (String)entry.getKey(), (String)entry.getValue() );
            }
        }


        // Layouts: without files, one text part in a default (mixed) multipart. All inline gives
        // multipart/related with text plus inline parts. None inline gives multipart/mixed with
        // text plus attachments. A mix gives multipart/mixed holding a related part (text plus
        // inline parts) followed by the attachments, so inline images stay bound to the HTML.
        MimeMultipart multipart = new MimeMultipart();
        MailDataSource[] files = getFiles();
        if( files != null && files.length > 0 )
        {

            InlineMode type = InlineMode.classify( files );
            switch( type )
            {

                case ALL_INLINED :
                    multipart = new MimeMultipart( "related" );
                    addTextPart( multipart );
                    addInlineParts( multipart, files );
                    break;

                case NONE_INLINED :
                    multipart = new MimeMultipart( "mixed" );
                    addTextPart( multipart );
                    addAttachments( multipart, files );
                    break;

                case SOME_INLINED :
                    multipart = new MimeMultipart( "mixed" );
                    addRelatedPart( multipart, files );
                    addAttachments( multipart, files );
                    break;
            }

        }
        else
        {
            addTextPart( multipart );

        }

        msg.setContent( multipart );
        // saveChanges fixes Message-ID and Content-Type headers before processors see the message.
        msg.saveChanges();
        return msg;
    }

    /**
     * Nests text and inline parts as multipart/related inside the outer multipart, for the mixed
     * case.
     */
    private void addRelatedPart( Multipart mp, MailDataSource[] files ) throws MessagingException
    {
        MimeMultipart multipart = new MimeMultipart( "related" );
        addTextPart( multipart );
        addInlineParts( multipart, files );
        final MimeBodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setContent( multipart );
        mp.addBodyPart( messageBodyPart );
    }

    private void addAttachments( Multipart multipart, MailDataSource[] files ) throws MessagingException
    {
        for( MailDataSource file : files )
        {
            if( !file.isInlined() )
            {
                final MimeBodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setDataHandler( new DataHandler( file ) );
                messageBodyPart.setFileName( file.getName() );
                messageBodyPart.setDisposition( Part.ATTACHMENT );
                multipart.addBodyPart( messageBodyPart );
            }
        }
    }

    private void addInlineParts( Multipart mp, MailDataSource[] files ) throws MessagingException
    {
        for( MailDataSource file : files )
        {
            if( file.isInlined() )
            {
                final MimeBodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setDataHandler( new DataHandler( file ) );
                String name = file.getName();
                // An inline part with an empty name gets a fresh GUID as its file name.
                if( StringFunctions.isEmpty( name ) )
                {
                    GUID guid = GUID.generateNew();
                    name = guid.toString();
                }
                messageBodyPart.setFileName( name );
                messageBodyPart.setDisposition( Part.INLINE );
                mp.addBodyPart( messageBodyPart );

                String cid = file.getCID();
                // The Content-ID is wrapped in angle brackets so the HTML can refer to it: cid
                // "logo" gives Content-ID "<logo>", referenced as src="cid:logo". X-Attachment-Id
                // carries the bare id.
                messageBodyPart.setContentID( "<" + cid + '>' );
                messageBodyPart.addHeader( "X-Attachment-Id", cid );
            }
        }
    }

    private void addTextPart( Multipart multipart ) throws MessagingException
    {
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        // The body is always UTF-8. getMessageMime() gives the subtype after "text/".
        messageBodyPart.setText( getMessage(), "UTF-8", getMessageMime() );
        multipart.addBodyPart( messageBodyPart );
    }
    
    
    /**
     * How many of the attached files are marked inline, which decides the multipart layout.
     */
    private enum InlineMode
	{
		ALL_INLINED,
		NONE_INLINED,
		SOME_INLINED;
		
		
        /**
         * Get the type by checking the array of mail attachments.
         * @param a the mail attachments
         * @return the type of the mail contents
         */
		public static InlineMode classify( MailDataSource[] a )
		{
			if( a == null )
			{
				throw new IllegalArgumentException( "given array of attachments must not be null" );
			}
			// An empty array has zero inlined entries and so counts as NONE_INLINED. createMessage
			// checks the length before classifying.
			int inlined = countInlined( a );
			if( inlined == 0 )
			{
				return InlineMode.NONE_INLINED;
			}
			else if( inlined == a.length )
			{
				return InlineMode.ALL_INLINED;
			}
			else
			{
				return InlineMode.SOME_INLINED;
			}
		}
		
		
		private static int countInlined( MailDataSource[] a )
		{
			int c = 0;
	    	for( MailDataSource f : a )
	    	{
	    		if( f.isInlined() )
		    	{
		    		c++;
		    	}
	    	}
	    	return c;
		}
		
	}

}
