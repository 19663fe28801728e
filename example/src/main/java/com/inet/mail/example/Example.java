package com.inet.mail.example;

import com.inet.config.ConfigurationManager;
import com.inet.file.CombinedFileDescription;
import com.inet.mail.MailServerPlugin;
import com.inet.mail.api.AttachedFile;
import com.inet.mail.api.MailAttachmentUtilities;
import com.inet.mail.api.PartHandler;
import com.inet.mail.api.processor.InMailProcessor;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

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
            case "receive":
                example.receive( params.get( 0 ) );
                break;
            case "address":
                example.address( String.join( " ", params ) );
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
     * Pass a received mail through the registered InMailProcessors, as the host's import does, and
     * print its headers, body and attachments.
     *
     * @param file the .eml file
     * @throws Exception if the mail can not be read
     */
    private void receive( String file ) throws Exception
    {
        Message mail;
        try( InputStream in = Files.newInputStream( Paths.get( file ) ) )
        {
            mail = new MimeMessage( Session.getInstance( new Properties() ), in );
        }
        for( InMailProcessor processor : spm.get( InMailProcessor.class ) )
        {
            mail = processor.process( mail );
            if( mail == null )
            {
                System.out.println( processor.getClass().getSimpleName() + " dropped the mail" );
                return;
            }
        }
        for( Enumeration<Header> headers = mail.getAllHeaders(); headers.hasMoreElements(); )
        {
            Header header = headers.nextElement();
            System.out.println( header.getName() + ": " + header.getValue() );
        }
        ArrayList<PartHandler> parts = new ArrayList<>();
        MailAttachmentUtilities.fetchParts( mail, parts, false );
        for( int i = 0; i < parts.size(); i++ )
        {
            parts.get( i ).checkPart( parts, i );
        }
        PartHandler body = PartHandler.getTextBodyPart( parts );
        System.out.println( "--- body (" + body.getContentTyp() + ", charset \"" + body.getCharset() + "\")" );
        System.out.println( body.getContentAsString() );
        List<AttachedFile> files = new ArrayList<>();
        for( PartHandler part : parts )
        {
            AttachedFile attached = new AttachedFile( MailAttachmentUtilities.getFileName( part.getFileName(), part.getFileExtention(), files ) );
            attached.setLocation( part.getContentLocation() );
            attached.setContentID( part.getContentID() );
            attached.setDeliveryStatusPart( part.isDeliveryStatusPart() );
            files.add( attached );
            System.out.println( "--- attachment " + attached.getFileName() + " (name \"" + part.getFileName() + "\", extension \""
                + part.getFileExtention() + "\", type " + part.getContentTyp() + ( part.isMessage() ? ", mail" : "" )
                + ( part.isDeliveryStatusPart() ? ", delivery status" : "" )
                + ( part.getContentID() != null ? ", Content-ID " + String.join( " ", part.getContentID() ) : "" )
                + ( part.getContentLocation() != null ? ", Content-Location " + String.join( " ", part.getContentLocation() ) : "" ) + ")" );
        }
    }

    /**
     * Check an email address text through the registered helper.
     *
     * @param text the text
     */
    private void address( String text )
    {
        EmailAddressHelper helper = EmailAddressHelper.get();
        System.out.println( "valid: " + helper.testEmailAddressString( text ) );
        try
        {
            helper.validateSingleAddress( text );
            System.out.println( "single address: yes" );
        }
        catch( Exception e )
        {
            System.out.println( "single address: no, " + e );
        }
        System.out.println( "valid addresses of the list: " + helper.getValidEmailAddressesFrom( text ) );
        System.out.println( "first address: " + helper.getFirstEmailAddress( text ) );
    }
}
