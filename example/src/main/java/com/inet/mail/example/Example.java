package com.inet.mail.example;

import com.inet.config.ConfigurationManager;
import com.inet.file.CombinedFileDescription;
import com.inet.logging.Logger;
import com.inet.mail.MailServerPlugin;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.MailAuthenticationMethod;
import com.inet.mail.api.MailDataSource;
import com.inet.mail.api.MailDataSourceFromFile;
import com.inet.mail.api.MailEncryption;
import com.inet.mail.api.MailServerProbe;
import com.inet.mail.api.MailServerProbeResult;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPluginManager;

import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Does the host's part: starts the mail plugin in the host folder (system property
 * <code>host.folder</code>) as the host does, then runs one command.
 */
public class Example
{

    private final ServerPluginManager   spm = ServerPluginManager.getInstance();

    private final HelpProviderContainer help = new HelpProviderContainer();

    /**
     * Start the plugin and run the command of the arguments.
     *
     * @param args the command and its arguments
     * @throws Exception if the command fails
     */
    public static void main( String[] args ) throws Exception
    {
        Example example = new Example();
        example.start();
        String command = args.length > 0 ? args[0] : "registrations";
        List<String> params = Arrays.asList( args ).subList( Math.min( 1, args.length ), args.length );
        switch( command )
        {
            case "registrations":
                example.registrations();
                break;
            case "send":
                send( options( params ) );
                break;
            case "probe":
                probe( options( params ) );
                break;
            default:
                System.err.println( "Unknown command: " + command );
                System.exit( 2 );
        }
        System.out.flush();
        // the plugin's background work does not keep the example running
        System.exit( 0 );
    }

    /**
     * Start the plugin as the host does.
     */
    private void start()
    {
        System.out.println( "Host folder: " + ConfigurationManager.getHostFolder() );
        MailServerPlugin plugin = new MailServerPlugin();
        plugin.registerHelp( help );
        plugin.registerExtension( spm );
        plugin.init( spm );
    }

    /**
     * Print what the plugin registered.
     *
     * @throws Exception if the combined script can not be read
     */
    private void registrations() throws Exception
    {
        for( Class<?> type : spm.getTypes() )
        {
            System.out.println( type.getName() + ":" );
            for( Object extension : spm.get( type ) )
            {
                System.out.println( "    " + extension.getClass().getName() );
                if( extension instanceof CombinedFileDescription )
                {
                    CombinedFileDescription file = (CombinedFileDescription)extension;
                    System.out.println( "        " + file.application() + "/" + file.name() + ", " + file.file().getContentType() + ", "
                        + file.file().getContent().length + " bytes" );
                }
            }
        }
        help.getProviders().forEach( ( key, provider ) -> System.out.println( "Help " + key + ": " + provider ) );
        Thread.sleep( 500 ); // the expiry notification is scheduled in the background
        for( PermissionNotificationGenerator generator : NotificationManager.getInstance().getGenerators() )
        {
            System.out.println( "Notification generator: " + generator.getClass().getName() + " " + generator.getId() );
        }
    }

    /**
     * The arguments NAME=VALUE by name; a name may repeat.
     *
     * @param params the arguments
     * @return the values of each name
     */
    private static Map<String, List<String>> options( List<String> params )
    {
        Map<String, List<String>> options = new LinkedHashMap<>();
        for( String param : params )
        {
            int eq = param.indexOf( '=' );
            if( eq < 0 )
            {
                throw new IllegalArgumentException( "Not NAME=VALUE: " + param );
            }
            options.computeIfAbsent( param.substring( 0, eq ), k -> new ArrayList<>() ).add( param.substring( eq + 1 ) );
        }
        return options;
    }

    private static String option( Map<String, List<String>> options, String name, String fallback )
    {
        List<String> values = options.get( name );
        return values == null ? fallback : values.get( values.size() - 1 );
    }

    /**
     * Send a mail of the host with the host's SMTP settings.
     *
     * @param options to, cc, bcc (addresses separated by commas), subject, text (HTML), file=PATH
     *            (an attachment) or file=PATH:CID (inline, referenced in the text as cid:CID)
     * @throws Exception if the mail can not be sent
     */
    private static void send( Map<String, List<String>> options ) throws Exception
    {
        HostMail mail = new HostMail();
        mail.to = InternetAddress.parse( option( options, "to", "" ) );
        mail.cc = InternetAddress.parse( option( options, "cc", "" ) );
        mail.bcc = InternetAddress.parse( option( options, "bcc", "" ) );
        mail.subject = option( options, "subject", "" );
        mail.text = option( options, "text", "" );
        List<MailDataSource> files = new ArrayList<>();
        for( String file : options.getOrDefault( "file", List.of() ) )
        {
            int colon = file.lastIndexOf( ':' );
            files.add( colon < 0 ? new MailDataSourceFromFile( new File( file ) )
                : new MailDataSourceFromFile( new File( file.substring( 0, colon ) ), file.substring( colon + 1 ) ) );
        }
        mail.files = files.toArray( new MailDataSource[0] );
        mail.send();
        System.out.println( "Sent \"" + mail.subject + "\" to " + Arrays.toString( mail.to ) + ", cc " + Arrays.toString( mail.cc ) + ", bcc "
            + Arrays.toString( mail.bcc ) + " with " + files.size() + " file(s)" );
    }

    /**
     * Probe a mail server by sending a test mail.
     *
     * @param options host, port, user and password (with a user: SMTP AUTH), encryption (NONE,
     *            STARTTLS, SSL), to (the recipient of the test mail)
     */
    private static void probe( Map<String, List<String>> options )
    {
        String user = option( options, "user", null );
        MailServerProbeResult result = new MailServerProbe( "Test mail", "<p>This is a test mail.</p>" )
            .setSmtpHost( option( options, "host", null ) ).setSmtpPort( Integer.parseInt( option( options, "port", "25" ) ) )
            .setAuthenticationMethod( user == null ? MailAuthenticationMethod.NONE : MailAuthenticationMethod.SMTP ).setUser( user )
            .setPassword( option( options, "password", null ) )
            .setEncryption( MailEncryption.valueOf( option( options, "encryption", "NONE" ) ) )
            .setEmailRecipient( option( options, "to", null ) ).probe();
        System.out.println( "Probe: " + result.getStatus() + (result.getMessage() == null ? "" : " " + result.getMessage()) );
    }

    /**
     * A mail of the host, as the host's own mails are.
     */
    private static class HostMail extends BaseEmail
    {

        private InternetAddress[] to, cc, bcc;

        private String            subject, text;

        private MailDataSource[]  files;

        @Override
        protected String getSubject()
        {
            return subject;
        }

        @Override
        protected InternetAddress[] getTo()
        {
            return to;
        }

        @Override
        protected InternetAddress[] getCc()
        {
            return cc;
        }

        @Override
        protected InternetAddress[] getBcc()
        {
            return bcc;
        }

        @Override
        protected String getMessage()
        {
            return text;
        }

        @Override
        protected MailDataSource[] getFiles()
        {
            return files;
        }

        @Override
        protected @Nonnull Logger getLogger()
        {
            return LOGGER;
        }
    }
}
