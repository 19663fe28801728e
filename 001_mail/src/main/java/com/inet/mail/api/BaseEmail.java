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

import javax.activation.DataHandler;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Abstract base class for sending an mail.
 *
 *
 */
@InternalApi
public abstract class BaseEmail implements Runnable
{

    /**
     * The property key for {@link ConfigKey#MAIL_SMTPHOST}.
     */
    protected static final ConfigValue<String> PROPERTY_SMTP_HOST = new ConfigValue<>( ConfigKey.MAIL_SMTPHOST );

    /**
     * The property key for {@link ConfigKey#MAIL_SMTPPORT}.
     */
    protected static final ConfigValue<Integer> PROPERTY_SMTP_PORT = new ConfigValue<>( ConfigKey.MAIL_SMTPPORT );

    /**
     * The property key for {@link ConfigKey#MAIL_POP3HOST}.
     */
    protected static final ConfigValue<String> PROPERTY_POP3_HOST = new ConfigValue<>( ConfigKey.MAIL_POP3HOST );

    /**
     * The property key for {@link ConfigKey#MAIL_POP3PORT}.
     */
    protected static final ConfigValue<Integer> PROPERTY_POP3_PORT = new ConfigValue<>( ConfigKey.MAIL_POP3PORT );

    /**
     * The property key for {@link ConfigKey#MAIL_AUTHENTICATION}.
     */
    protected static final ConfigValue<MailAuthenticationMethod> PROPERTY_EMAIL_AUTHENTICATION =
            new ConfigValue<MailAuthenticationMethod>( ConfigKey.MAIL_AUTHENTICATION )
            {
                // The stored value is read as an integer ID and then mapped to the enum via
                // fromID.
                protected MailAuthenticationMethod parseAuthenticationMethod( @Nonnull String content )
                        throws IllegalArgumentException
                {
                    return MailAuthenticationMethod.fromID( (Integer)super.convert( content ) );
                }

                @Override
                protected MailAuthenticationMethod convert( @Nonnull String content ) throws IllegalArgumentException
                {
                    return parseAuthenticationMethod( content );
                }
            };

    /**
     * The property key for {@link ConfigKey#MAIL_USER}.
     */
    protected static final ConfigValue<String> PROPERTY_USER = new ConfigValue<>( ConfigKey.MAIL_USER );

    /**
     * The property key for {@link ConfigKey#MAIL_ENCRYPTION}.
     */
    protected static final ConfigValue<MailEncryption> PROPERTY_MAIL_ENCRYPTION =
            new ConfigValue<MailEncryption>( ConfigKey.MAIL_ENCRYPTION )
            {
                protected MailEncryption parseEncryption( @Nonnull String content ) throws IllegalArgumentException
                {
                    return MailEncryption.valueOfImpl( content );
                }

                @Override
                protected MailEncryption convert( @Nonnull String content ) throws IllegalArgumentException
                {
                    return parseEncryption( content );
                }
            };
    /**
     * The property key for {@link ConfigKey#MAIL_PASSWORD}.
     */
    protected static final ConfigValue<String> PROPERTY_PASSWORD = new ConfigValue<String>( ConfigKey.MAIL_PASSWORD )
    {
        protected String decryptPassword( @Nonnull String content ) throws IllegalArgumentException
        {
            // The password is stored encrypted and only decrypted when the value is converted.
            return Encryption.decrypt( content );
        }

        @Override
        protected String convert( @Nonnull String content ) throws IllegalArgumentException
        {
            return decryptPassword( content );
        }
    };

    /**
     * The property key for {@link ConfigKey#MAIL_SENDER}.
     */
    protected static final ConfigValue<InternetAddress> PROPERTY_SENDER =
            new ConfigValue<InternetAddress>( ConfigKey.MAIL_SENDER )
            {
                protected InternetAddress parseSender( @Nonnull String content ) throws IllegalArgumentException
                {
                    InternetAddress[] addresses = BaseEmail.getAddresses( content, LogManager.getConfigLogger() );
                    // Only the first valid address is used. Blank content (empty array) and
                    // content with no valid address (null) both give null.
                    return addresses != null && addresses.length > 0 ? addresses[0] : null;
                }

                @Override
                protected InternetAddress convert( @Nonnull String content ) throws IllegalArgumentException
                {
                    return parseSender( content );
                }
            };

    /**
     * The property key for {@link ConfigKey#MAIL_PUBLIC_EHLO}.
     */
    private static final ConfigValue<Boolean> publicEhlo = new ConfigValue<>( ConfigKey.MAIL_PUBLIC_EHLO );

    /**
     * The property for {@link ConfigKey#SERVER_URL}.
     */
    protected static final ConfigValue<String> SERVER_NAME = new ConfigValue<String>( ConfigKey.SERVER_URL )
    {
        protected String parseHost( @Nonnull String content ) throws IllegalArgumentException
        {
            try
            {
                // Only the host is kept, so port and path of the server URL are dropped. A URL
                // that cannot be parsed gives an empty string.
                URL url = new URL( content );
                return url.getHost();
            }
            catch( MalformedURLException e )
            {
                return "";
            }
        }

        @Override
        protected String convert( @Nonnull String content ) throws IllegalArgumentException
        {
            return parseHost( content );
        }
    };

    /**
     * The stored OAuth access token.
     */
    private static final ConfigValue<String> accessTokenProperty =
            new ConfigValue<>( MailStructureProvider.ACCESS_TOKEN_KEY );

    /**
     * The logger.
     */
    public final static Logger LOGGER = LogManager.getLogger( "Mail" );

    static
    {
        // Routes the java.util.logging output of the mail library to the "Mail" logger, under both
        // the javax and the jakarta package names.
        new JavaLogHandler( "com.sun.mail", LOGGER );
        new JavaLogHandler( "javax.mail", LOGGER );
        new JavaLogHandler( "jakarta.mail", LOGGER );
    }

    /**
     * Returns the mail addresses from the given string.
     *
     * @param addressList semicolon separated list of mail addresses
     * @param logger the logger
     * @return the addresses, an empty array if addressList is null or blank, or null if no address is valid
     */
    protected static InternetAddress[] getAddresses( final String addressList, final Logger logger )
    {
        // Null or blank input gives an empty array, while input with no valid address gives null,
        // so callers have to handle both.
        if( addressList == null || addressList.trim().length() == 0 )
        {
            return new InternetAddress[0];
        }
        List<InternetAddress> list = new ArrayList<>();
        // Only ';' splits the list. Three tokens with one invalid among them give an array of two,
        // and the invalid one is logged.
        StringTokenizer stringTokens = new StringTokenizer( addressList, ";" );

        while( stringTokens.hasMoreTokens() )
        {
            try
            {
                list.add( new InternetAddress( stringTokens.nextToken() ) );
            }
            catch( AddressException e )
            {
                logger.error( e );
            }
        }
        int size = list.size();
        if( size == 0 )
        {
            return null;
        }
        return list.toArray( new InternetAddress[size] );
    }

    /**
     * Tests if the settings for SMTP are set
     *
     * @return true if SMTP propertys are set.
     */
    public static boolean isSmtpConfigured()
    {
        // Either a mail profile or a non-empty SMTP host counts as configured.
        return MailProfile.getProfile() != null || !StringFunctions.isEmpty( PROPERTY_SMTP_HOST.get() );
    }

    @Override
    public void run()
    {
        // Catches Throwable, so a failed send is only logged and never reaches the thread or
        // executor running it.
        try
        {
            send();
        }
        catch( Throwable th )
        {
            getLogger().error( th );
        }
    }

    /**
     * Send the email with the given sender.
     *
     * @param sender the sender
     * @throws MessagingException if some error occurs during send.
     */
    public void send( InternetAddress sender ) throws MessagingException
    {
        String smtpHost;
        String smtpPort;
        String pop3Host;
        String pop3Port;
        MailAuthenticationMethod authMethod;
        MailEncryption smtpEncryption;
        String user;
        String password;
        MailProfile mailProfile = MailProfile.getProfile();
        if( mailProfile != null )
        {
            // With a profile, POP3 is not used. The user is the configured sender address, and the
            // password is an OAuth access token.
            smtpHost = mailProfile.getSmtpHost();
            smtpPort = mailProfile.getSmtpPort();
            pop3Host = null;
            pop3Port = null;
            authMethod = mailProfile.getAuthenticationMethod();
            smtpEncryption = mailProfile.getSmtpEncryption();
            InternetAddress senderMail = PROPERTY_SENDER.get();
            user = senderMail != null ? senderMail.getAddress() : null;
            // Writes any token it is given into the current configuration under the access token
            // key.
            Consumer<String> consumer =
                    token -> ConfigurationManager.getInstance().getCurrent().put( MailStructureProvider.ACCESS_TOKEN_KEY, token );
            password =
                    OauthAccessTokenManager.getAccessToken( mailProfile.getOauthProvider(), accessTokenProperty.get(), consumer );
        }
        else
        {
            smtpHost = PROPERTY_SMTP_HOST.get();
            smtpPort = PROPERTY_SMTP_PORT.get().toString();
            pop3Host = PROPERTY_POP3_HOST.get();
            pop3Port = PROPERTY_POP3_PORT.get().toString();
            authMethod = PROPERTY_EMAIL_AUTHENTICATION.get();
            smtpEncryption = PROPERTY_MAIL_ENCRYPTION.get();
            user = PROPERTY_USER.get();
            password = PROPERTY_PASSWORD.get();
        }
        send( smtpHost, smtpPort, pop3Host, pop3Port, authMethod, smtpEncryption, user, password, sender );
    }

    /**
     * Send the email to.
     *
     * @throws MessagingException if some error occurs during send.
     */
    public void send() throws MessagingException
    {
        InternetAddress sender = PROPERTY_SENDER.get();
        try
        {
            // Builds a new address from the address and personal name of the configured one. If
            // encoding fails the sender becomes null and no From is set in createMessage.
            sender = sender == null ? null : new InternetAddress( sender.getAddress(), sender.getPersonal() );
        }
        catch( UnsupportedEncodingException e )
        {
            sender = null;
        }
        send( sender );
    }

    /**
     * Send this message to the customer with the given SMTP settings.
     *
     * @param host SMTP host
     * @param port SMTP port
     * @param pop3Host POP3 host
     * @param pop3Port POP3 port
     * @param authmode the authentication mode
     * @param smtpEncryption the encryption method for smtp
     * @param username the SMTP user name
     * @param password the SMTP user password
     * @param sender the sender or null if it is not set
     * @return always null
     * @throws MessagingException if some error occurs during send.
     */
    protected Object send( final String host, final String port, final String pop3Host, final String pop3Port,
                           final MailAuthenticationMethod authmode, MailEncryption smtpEncryption, final String username,
                           final String password, final InternetAddress sender )
            throws MessagingException
    {
        final Thread thread = Thread.currentThread();
        // The mail library looks up its providers through the context class loader, so it is
        // pointed at this plugin's loader.
        thread.setContextClassLoader( BaseEmail.class.getClassLoader() );
        final Properties properties = new Properties();
        // A null or empty port falls back to 25.
        String smtpPort = port == null || port.isEmpty() ? "25" : port;
        properties.setProperty( "mail.smtp.host", host );
        properties.setProperty( "mail.smtp.port", smtpPort );
        // Values are in milliseconds: 60000 gives a 60 s connect timeout, and 600000 below gives a
        // 600 s read timeout.
        properties.setProperty( "mail.smtp.connectiontimeout", "60000" ); // 60s
        String localhost = SERVER_NAME.get();
        // The EHLO name is the host of the server URL, unless the public EHLO option asks for the
        // public domain.
        if( publicEhlo.get() )
        {
            localhost = CoreSystemStructureProvider.getPublicDomain();
        }
        properties.setProperty( "mail.smtp.localhost", localhost );
        properties.setProperty( "mail.smtp.timeout", "600000" ); // 600s
        // POP3 properties are set only when given, and the profile path always passes null.
        if( pop3Host != null )
        {
            properties.setProperty( "mail.pop3.host", pop3Host );
        }
        if( pop3Port != null )
        {
            properties.setProperty( "mail.pop3.port", pop3Port );
        }

        // Plain SMTP login is enabled only for SMTP and POP3_AND_SMTP. XOAUTH2 restricts the
        // mechanism list, and POP3 and NONE set neither.
        if( authmode == MailAuthenticationMethod.SMTP || authmode == MailAuthenticationMethod.POP3_AND_SMTP )
        {
            properties.setProperty( "mail.smtp.auth", "true" );
        }
        else if( authmode == MailAuthenticationMethod.XOAUTH2 )
        {
            properties.put( "mail.smtp.auth.mechanisms", "XOAUTH2" );
        }

        // smtpEncryption must not be null, since switching on a null enum throws
        // NullPointerException. Any value other than STARTTLS or SSL leaves both flags unset.
        switch( smtpEncryption )
        {
            case STARTTLS :
                properties.put( "mail.smtp.starttls.enable", "true" );
                break;
            case SSL :
                properties.put( "mail.smtp.ssl.enable", "true" );
                break;
            default :
                properties.remove( "mail.smtp.ssl.enable" );
                properties.remove( "mail.smtp.starttls.enable" );
                break;
        }

        // Authentication debug output follows the debug level of the login logger.
        if( LoginProcessor.LOGGER.isDebug() )
        {
            properties.put( "mail.debug.auth", "true" );
        }

        // A new session per send, so these properties never mix with another send's. No
        // authenticator is given, and credentials go to connect() directly.
        Session session = Session.getInstance( properties, null );

        // Receive
        if( authmode == MailAuthenticationMethod.POP3 || authmode == MailAuthenticationMethod.POP3_AND_SMTP )
        {
            // The POP3 login happens before the SMTP connect and only when a non-blank POP3 host
            // is set. Failures are logged at debug level and sending goes on.
            try
            {
                if( pop3Host != null && pop3Host.trim().length() > 0 )
                {
                    Store store = session.getStore( "pop3" );
                    store.connect( username, password );
                    store.close();
                }
            }
            catch( Throwable th )
            {
                getLogger().debug( th );
            }
        }

        // create message
        MimeMessage message = createMessage( session, sender );

        // send message
        Transport transport = session.getTransport( "smtp" );
        try
        {
            // Only NONE connects without credentials. POP3 still passes username and password
            // here.
            if (authmode == MailAuthenticationMethod.NONE)
            {
                transport.connect();
            }
            else
            {
                transport.connect( username, password );
            }
        }
        catch( AuthenticationFailedException afe )
        {
            // By default the hook rethrows. If an override returns normally, sending continues on
            // this transport.
            authenticationFailedHook( afe, transport, session, properties );
        }
        // A processor may turn one message into several, and each one is sent to its own
        // recipients over the same connection.
        for( MimeMessage m : willSend( message ) )
        {
            transport.sendMessage( m, m.getAllRecipients() );
        }
        transport.close();

        return null;
    }

    private MimeMessage createMessage( Session session, InternetAddress sender ) throws MessagingException
    {
        MimeMessage message = new MimeMessage( session );
        message.setSentDate( new Date() );
        // The subject is encoded as UTF-8.
        message.setSubject( getSubject(), "UTF-8" );
        if( sender != null )
        {
            message.setFrom( sender );
        }
        // getTo() is always applied, while null CC and BCC are skipped.
        message.addRecipients( Message.RecipientType.TO, getTo() );
        InternetAddress[] cc = getCc();
        if( cc != null )
        {
            message.addRecipients( Message.RecipientType.CC, cc );
        }
        InternetAddress[] bcc = getBcc();
        if( bcc != null )
        {
            message.addRecipients( Message.RecipientType.BCC, bcc );
        }
        Properties headerMap = getHeaders();
        if( headerMap != null )
        {
            // Keys and values must be Strings because of the casts. setHeader replaces any header
            // of the same name set earlier.
            for( Map.Entry<Object, Object> e : headerMap.entrySet() )
            {
                message.setHeader( (String)e.getKey(), (String)e.getValue() );
            }
        }

        //
        // Message content
        //
        // Multipart in dem der Content und Attachments liege
        MimeMultipart content = new MimeMultipart();

        MailDataSource[] files = getFiles();

        if( files != null && files.length > 0 )
        {
            // NONE gives mixed[text, attachments]. ALL gives related[text, inline files]. SOME
            // gives mixed[part(related[text, inline files]), attachments]. Without files, the text
            // goes into a default multipart on its own.
            switch( AttachmentInlineMode.classify( files ) )
            {
                case NONE_INLINED :
                {
                    // MimeMultipart "mixed" wichtig bei gemischten inhalten 
                    // "related" ersetzt gerenderte html seiten durch inline elemente.
                    content = new MimeMultipart( "mixed" );
                    addTextBody( content );
                    addAttachments( content, files );
                    break;
                }
                case ALL_INLINED :
                {
                    // MimeMultipart "related" bei verbundene MIME-Objekten, für eingebettetes HTML z.B. Bilder
                    content = new MimeMultipart( "related" );
                    addTextBody( content );
                    addInlineAttachments( content, files );
                    break;
                }
                case SOME_INLINED :
                {
                    // We have to create two MimeMultipart and add them to the
                    // content
                    // MimeMultipart "related" bei verbundene MIME-Objekten, für eingebettetes HTML z.B. Bilder
                    content = new MimeMultipart( "mixed" );
                    addInlinePart( content, files );
                    addAttachments( content, files );

                    break;
                }
            }
        }
        else
        {
            addTextBody( content );
        }

        message.setContent( content );
        message.saveChanges();

        return message;
    }
    
    /**
     * Adds the inline attached files as parts to the given mixed multipart 
     * and also adds the text body to that part (instead of the mixed multipart).
     * 
     * @param mimemulti the given mixed multipart
     * @param files the inline attached files
     * @throws MessagingException in case the content could not be set
     */
    private void addInlinePart( Multipart mimemulti, MailDataSource[] files ) throws MessagingException
    {
        // The text goes in before the inline files, so it is the first part of the related
        // multipart.
        MimeMultipart inlineMultipart = new MimeMultipart( "related" );
        addTextBody( inlineMultipart );
        addInlineAttachments( inlineMultipart, files );
        MimeBodyPart inlinePart = new MimeBodyPart();
        inlinePart.setContent( inlineMultipart );
        mimemulti.addBodyPart( inlinePart );
    }

    private void addAttachments( Multipart messageMultipart, MailDataSource[] files ) throws MessagingException
    {
        for( MailDataSource source : files )
        {
            if( !source.isInlined() )
            {
                MimeBodyPart attachmentPart = new MimeBodyPart();
                attachmentPart.setDataHandler( new DataHandler( source ) );
                attachmentPart.setFileName( source.getName() );
                attachmentPart.setDisposition( Part.ATTACHMENT );
                messageMultipart.addBodyPart( attachmentPart );
            }
        }
    }

    private void addInlineAttachments( Multipart messageMultipart, MailDataSource[] files ) throws MessagingException
    {
        for( MailDataSource source : files )
        {
            if( source.isInlined() )
            {
                MimeBodyPart attachmentPart = new MimeBodyPart();
                attachmentPart.setDataHandler( new DataHandler( source ) );
                String name = source.getName();
                // inline files (i.g. copy&paste image) have no name but they must have a Filename
                if( StringFunctions.isEmpty( name ) )
                {
                    // Unnamed inline parts get a random GUID as file name.
                    name = GUID.generateNew().toString();
                }
                attachmentPart.setFileName( name );
                attachmentPart.setDisposition( Part.INLINE );
                messageMultipart.addBodyPart( attachmentPart );
                final String cid = source.getCID();
                // The Content-ID is wrapped in angle brackets, so a cid "img1" becomes "<img1>".
                // X-Attachment-Id keeps the bare value.
                attachmentPart.setContentID( '<' + cid + '>' );
                attachmentPart.addHeader( "X-Attachment-Id", cid );
            }
        }
    }

    /**
     * Method to add the body of the mail
     * 
     * @param multipart multipart to which the text will be added
     * @throws MessagingException if not text could be set
     */
    private void addTextBody( Multipart multipart ) throws MessagingException
    {
        MimeBodyPart textPart = new MimeBodyPart();
        // With the default "HTML" this gives a text/html part in UTF-8.
        textPart.setText( getMessage(), "UTF-8", getMessageMime() );
        multipart.addBodyPart( textPart );
    }
    
    /**
     * Enum to classify mail content based on given attachments
     * <ul>
     * <li><b>NONE_INLINED</b> The mail has one or more attachments and each is
     * not inlined.</li>
     * <li><b>ALL_INLINED</b> The mail has one or more attachments and each is
     * inlined.</li>
     * <li><b>SOME_INLINED</b> The mail has multiple attachments, of which some
     * are not inlined and some are inlined</li>
     * </ul>
     *
     */
    private static enum AttachmentInlineMode
    {
        ALL_INLINED, NONE_INLINED, SOME_INLINED;
        
        /**
         * Takes an array of attachments and classifies them in one of
         * the modes
         * <ul>
         * <li>
         * {@link AttachmentInlineMode#NONE_INLINED} if all of the
         * given attachments are not inlined
         * </li>
         * <li>
         * {@link AttachmentInlineMode#ALL_INLINED} if all of the
         * given attachments are inlined
         * </li>
         * <li>
         * {@link AttachmentInlineMode#SOME_INLINED} if the given
         * attachments are mixed by some means
         * </li>
         * </ul>
         * @param files the attachments
         * @return the corresponding classification
         */
        public static AttachmentInlineMode classify( MailDataSource[] files )
        {
            // Null is rejected. An empty array would count zero inlined files and give
            // NONE_INLINED, but createMessage only calls this with files present.
            if(files == null)
            {
                throw new IllegalArgumentException( "given array of attachments must not be null" );
            }
            
            int inlinedCount = countInlined( files );
            if( inlinedCount == 0 )
            {
                return NONE_INLINED;
            }
            else if( inlinedCount == files.length )
            {
                return ALL_INLINED;
            }
            else
            {
                return SOME_INLINED;
            }
        }
        
        private static int countInlined( MailDataSource[] files )
        {
            int i = 0;
            for( MailDataSource source : files )
            {
                if( source.isInlined() )
                {
                    i++;
                }
            }
            return i;
        }
    }

    /**
     * Get all messages that are to be sent. The method will invoke all {@link OutMailProcessor}
     * that have been registered as server extensions.
     *
     * @param m the created mail message
     * @return a list of all messages
     * @throws MessagingException if the message creation failed
     */
    protected Collection<MimeMessage> willSend( MimeMessage m ) throws MessagingException
    {
        List<MimeMessage> list = new ArrayList<MimeMessage>();
        // The processor list is fetched once and cached in a static field for all instances, so
        // processors registered later are not picked up.
        List<OutMailProcessor> processorList = outMailProcessors;
        if( processorList == null )
        {
            outMailProcessors = processorList = ServerPluginManager.getInstance().get( OutMailProcessor.class );
        }
        for( OutMailProcessor processor : processorList )
        {
            // Each processor gets the current message and the output list. It may add messages to
            // the list, return a replacement, or return null to end the chain.
            m = processor.process( m, list );
            if( m == null )
            {
                break;
            }
        }
        // A message left at the end of the chain is appended after anything the processors added.
        if( m != null )
        {
            list.add( m );
        }
        return list;
    }

    private static List<OutMailProcessor> outMailProcessors;

    /**
     * This method gets called if the SMTP authentication failed.
     *
     * @param afe the authentication error
     * @return the new message or null of the message may not be sent
     * @throws AuthenticationFailedException if the error should thrown
     */
    protected Object authenticationFailedHook( AuthenticationFailedException afe, Transport transport, Session session,
                                               Properties props ) throws AuthenticationFailedException
    {
        throw afe;
    }

    /**
     * Returns a mail subject.
     * @return the subject
     * @throws MessagingException if the subject could not be created.
     */
    protected abstract String getSubject() throws MessagingException;

    /**
     * Returns the receiver of the mail.
     * @return the to address
     * @throws MessagingException if some error occurs during send.
     */
    protected abstract InternetAddress[] getTo() throws MessagingException;

    /**
     * Returns the carbon copy of this mail.
     * @return the cc address
     * @throws MessagingException if some error occurs during send.
     */
    protected @Nullable InternetAddress[] getCc() throws MessagingException
    {
        return null;
    }

    /**
     * Returns the blind carbon copy of this mail.
     * @return the bcc address
     * @throws MessagingException if some error occurs during send.
     */
    protected @Nullable InternetAddress[] getBcc() throws MessagingException
    {
        return null;
    }

    /**
     * Get the additional header for this mail.
     * @return the headers to set
     */
    protected @Nullable Properties getHeaders()
    {
        return null;
    }

    /**
     * Returns the message, can content MIME-Type TEXT or HTML.
     * @return the message content
     * @throws MessagingException if some error occurs during send.
     */
    protected abstract String getMessage() throws MessagingException;

    /**
     * Returns the message type, can be TEXT or HTML.
     * @return the message mime type
     * @throws MessagingException if some error occurs during send.
     */
    protected @Nonnull String getMessageMime() throws MessagingException
    {
        return "HTML";
    }

    /**
     * Get the file attachments to this email.
     * @return The files attached to the email
     * @throws MessagingException if some error occurs during send.
     */
    protected @Nullable MailDataSource[] getFiles() throws MessagingException
    {
        return null;
    }

    /**
     * Gets the logger used for sent mail.
     *
     * @return The logger to use when sending a mail.
     */
    protected abstract @Nonnull Logger getLogger();

    /**
     * Encodes the subject and replaces invalid character.
     *
     * @param sub the subject
     * @return the encoded subject
     */
    public static String encodeMIMEText( String sub )
    {
        try
        {
            // URL-path encoding runs before MIME word encoding. If either step throws, the error
            // is logged and the value reached so far is returned.
            sub = EncodingFunctions.encodeUrlPath( sub );
            sub = MimeUtility.encodeText( sub, "UTF-8", null );
        }
        catch( Exception e )
        {
            LogManager.getConfigLogger().error( e );
        }
        return sub;
    }
}
