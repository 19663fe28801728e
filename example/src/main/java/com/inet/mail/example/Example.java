package com.inet.mail.example;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.file.CombinedFileDescription;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.logging.Logger;
import com.inet.mail.MailServerPlugin;
import com.inet.mail.api.AttachedFile;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.MailAttachmentUtilities;
import com.inet.mail.api.MailAuthenticationMethod;
import com.inet.mail.api.MailDataSource;
import com.inet.mail.api.MailDataSourceFromFile;
import com.inet.mail.api.MailEncryption;
import com.inet.mail.api.MailServerProbe;
import com.inet.mail.api.MailServerProbeResult;
import com.inet.mail.api.PartHandler;
import com.inet.mail.api.processor.InMailProcessor;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.notification.TimedGenerator;
import com.inet.notification.Times;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.mail.Header;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Does the host's part: starts the mail plugin in the host folder (system property
 * <code>host.folder</code>) as the host does, then runs one command.
 */
public class Example
{

    private final ServerPluginManager   spm = ServerPluginManager.getInstance();

    private final HelpProviderContainer help = new HelpProviderContainer();

    private final ConfigStructureSettings settings = new ConfigStructureSettings( Locale.getDefault() );

    /**
     * A property of the configuration pages with its category and provider.
     *
     * @param provider the provider of the page
     * @param category the key of the category
     * @param property the property with its current value
     */
    private record Field( ConfigStructureProvider provider, String category, ConfigProperty property )
    {
    }

    /**
     * Start the plugin and run the command of the arguments.
     *
     * @param args the command and its arguments
     * @throws Throwable if the command fails
     */
    public static void main( String[] args ) throws Throwable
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
            case "receive":
                example.receive( params.get( 0 ) );
                break;
            case "address":
                example.address( String.join( " ", params ) );
                break;
            case "config":
                example.config();
                break;
            case "upload":
                example.upload( params.get( 0 ), params.get( 1 ), params.size() > 2 ? params.get( 2 ) : null );
                break;
            case "remove":
                example.remove( params.get( 0 ), params.get( 1 ) );
                break;
            case "set":
                example.set( params.get( 0 ), params.get( 1 ) );
                break;
            case "backup":
                example.backup( Path.of( params.get( 0 ) ) );
                break;
            case "restore":
                example.restore( Path.of( params.get( 0 ) ), params.size() > 1 ? new Version( params.get( 1 ) ) : ApplicationDescription.get().getVersion() );
                break;
            case "takeout":
                example.takeout( params.get( 0 ) );
                break;
            case "notifications":
                example.notifications();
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
        ForkJoinPool.commonPool().awaitQuiescence( 30, TimeUnit.SECONDS ); // the expiry check runs in the background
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

    /**
     * The groups of properties of each category of the registered configuration pages.
     *
     * @param provider the provider of the pages
     * @return the groups by category
     */
    private Map<ConfigCategory, Map<ConfigPropertyGroup, List<ConfigProperty>>> pages( ConfigStructureProvider provider )
    {
        List<ConfigCategory> categories = new ArrayList<>();
        provider.addCategories( categories, settings );
        Map<ConfigCategory, Map<ConfigPropertyGroup, List<ConfigProperty>>> pages = new LinkedHashMap<>();
        for( ConfigCategory category : categories )
        {
            Map<ConfigPropertyGroup, List<ConfigProperty>> groups = new LinkedHashMap<>();
            provider.addProperties( category.key(), groups, settings );
            pages.put( category, groups );
        }
        return pages;
    }

    /**
     * Print each category of the configuration pages with its properties and the rows of its lists.
     */
    private void config()
    {
        for( ConfigStructureProvider provider : spm.get( ConfigStructureProvider.class ) )
        {
            pages( provider ).forEach( ( category, groups ) -> groups.forEach( ( group, properties ) -> {
                System.out.println( category.displayName() + " (" + category.key() + ") / " + group.displayName() + ":" );
                for( ConfigProperty property : properties )
                {
                    if( !( property instanceof ItemListConfigProperty ) )
                    {
                        System.out.println( "    " + property.getKey() + " = " + property.getValue() + "  (" + property.getLabel() + ")" );
                        continue;
                    }
                    System.out.println( "    list " + property.getKey() + "  (" + ( (ItemListConfigProperty)property ).getRowActions()[0].action().displayName() + ")" );
                    for( JsonElement element : JsonParser.parseString( property.getValue() ).getAsJsonArray() )
                    {
                        JsonObject row = element.getAsJsonObject();
                        System.out.println( "        " + row.get( "address" ).getAsString() + ", " + row.get( "expiredFormatted" ).getAsString()
                            + ( row.has( "keyID" ) ? ", key " + row.get( "keyID" ).getAsString() : "" ) );
                        if( row.has( "certDetails" ) )
                        {
                            for( JsonElement detail : row.getAsJsonArray( "certDetails" ) )
                            {
                                System.out.println( "            " + detail.getAsJsonObject().get( "key" ).getAsString() + ": "
                                    + detail.getAsJsonObject().get( "value" ).getAsString() );
                            }
                        }
                    }
                }
            } ) );
        }
    }

    /**
     * Find a property of the configuration pages.
     *
     * @param key the key of the property
     * @return the property with its category and provider
     */
    private Field field( String key )
    {
        for( ConfigStructureProvider provider : spm.get( ConfigStructureProvider.class ) )
        {
            for( Map.Entry<ConfigCategory, Map<ConfigPropertyGroup, List<ConfigProperty>>> page : pages( provider ).entrySet() )
            {
                for( List<ConfigProperty> properties : page.getValue().values() )
                {
                    for( ConfigProperty property : properties )
                    {
                        if( property.getKey().equals( key ) )
                        {
                            return new Field( provider, page.getKey().key(), property );
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException( "No property " + key );
    }

    /**
     * Save a changed value through the provider of its page, as the page does.
     *
     * @param field the property
     * @param value the new value
     */
    private void save( Field field, String value )
    {
        try
        {
            field.provider().save( field.category(), Map.of( field.property().getKey(), value ), settings );
            System.out.println( "Saved " + field.property().getKey() + " of " + field.category() );
        }
        catch( ClientMessageException e )
        {
            System.out.println( "Message: " + e.getMessage() );
        }
    }

    /**
     * Add a row with an uploaded file to a list of certificates or keys and save the list.
     *
     * @param list the key of the list
     * @param file the file to upload
     * @param password the password of the file, or null
     * @throws Exception if the file can't be read
     */
    private void upload( String list, String file, String password ) throws Exception
    {
        Field field = field( list );
        JsonArray rows = JsonParser.parseString( field.property().getValue() ).getAsJsonArray();
        JsonObject row = new JsonObject();
        row.addProperty( "certupload", Base64.getEncoder().encodeToString( Files.readAllBytes( Paths.get( file ) ) ) );
        row.addProperty( "certpassword", password );
        rows.add( row );
        save( field, rows.toString() );
    }

    /**
     * Remove the rows of an address from a list of certificates or keys and save the list.
     *
     * @param list the key of the list
     * @param address the address of the rows
     */
    private void remove( String list, String address )
    {
        Field field = field( list );
        JsonArray rows = JsonParser.parseString( field.property().getValue() ).getAsJsonArray();
        if( !rows.asList().removeIf( row -> address.equalsIgnoreCase( row.getAsJsonObject().get( "address" ).getAsString() ) ) )
        {
            System.out.println( "No row of " + address + " in " + list );
            return;
        }
        save( field, rows.toString() );
    }

    /**
     * Set a value of the configuration pages.
     *
     * @param key the key of the property
     * @param value the value
     */
    private void set( String key, String value )
    {
        save( field( key ), value );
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

    /**
     * @param options the arguments by name
     * @param name a name
     * @param fallback the value if the name is not given
     * @return the last value of the name
     */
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

    /**
     * Run the registered backup tasks into a folder, as the host's backup does.
     *
     * @param dir the folder of the backup
     * @throws Throwable if a task fails
     */
    private void backup( Path dir ) throws Throwable
    {
        BackupContentInformation content = new BackupContentInformation();
        for( BackupTask task : backupTasks() )
        {
            task.execute( dir.resolve( task.getKey() ), new BackupRunningStatus(), content, progress -> {} );
            System.out.println( "Backup " + task.getKey() + " (" + task.getTitle() + "): " + content.getTaskDetails().get( task.getKey() ) + " -> "
                + dir.resolve( task.getKey() ) );
        }
    }

    /**
     * Restore a backup with the registered backup tasks, as the host's restore does.
     *
     * @param dir the folder of the backup
     * @param version the version that made the backup
     * @throws Throwable if a task fails
     */
    private void restore( Path dir, Version version ) throws Throwable
    {
        for( BackupTask task : backupTasks() )
        {
            if( !task.isVersionSupportedForRestore( version ) )
            {
                System.out.println( "Restore " + task.getKey() + ": refused, the backup was made by a newer version" );
                continue;
            }
            task.restore( dir.resolve( task.getKey() ), new BackupRunningStatus(), progress -> {}, version );
            System.out.println( "Restore " + task.getKey() + ": done from " + dir.resolve( task.getKey() ) );
        }
    }

    /**
     * @return the registered backup tasks
     */
    private List<BackupTask> backupTasks()
    {
        List<BackupTask> tasks = spm.get( BackupTask.class );
        if( tasks.isEmpty() )
        {
            System.out.println( "No backup task registered; the host needs the plugin maintenance (-Dhost.plugins=maintenance)" );
        }
        return tasks;
    }

    /**
     * Add a user account with the address and print the user's takeout from the registered providers.
     *
     * @param address the email address of the user
     */
    private void takeout( String address )
    {
        UserAccount account = new UserAccount( GUID.generateNew(), Map.of( UsersAndGroups.FIELD_EMAIL, address ) );
        UserManager.getInstance().addUserAccount( account );
        List<TakeoutDataProvider> providers = spm.get( TakeoutDataProvider.class );
        providers.sort( Comparator.comparingInt( TakeoutDataProvider::getPriority ) );
        for( TakeoutDataProvider provider : providers )
        {
            List<TakeoutData> data = provider.getTakeoutData( UserManager.getInstance().getUserAccount( account.getID() ) );
            System.out.println( provider.getClass().getName() + ": " + ( data == null ? "no data" : "" ) );
            if( data != null )
            {
                data.forEach( section -> {
                    System.out.println( "    " + section.title() );
                    section.entries().forEach( entry -> System.out.println( "        " + entry.label() + ": " + entry.text() ) );
                } );
            }
        }
    }

    /**
     * Print the notification of each registered generator.
     */
    private void notifications()
    {
        ForkJoinPool.commonPool().awaitQuiescence( 30, TimeUnit.SECONDS ); // the expiry check runs in the background
        for( PermissionNotificationGenerator generator : NotificationManager.getInstance().getGenerators() )
        {
            Notification notification = generator.createNotification();
            System.out.println( generator.getClass().getName() + " " + generator.getId() );
            System.out.println( "    title: " + notification.getTitle() + "\n    text: " + notification.getMessage() + "\n    critical: "
                + notification.isCritical() + "\n    target: " + notification.getTargetUrl() );
            if( generator instanceof TimedGenerator )
            {
                Times times = ( (TimedGenerator)generator ).getNextTimes();
                System.out.println( "    first: " + new Date( times.first() ) + "\n    next: " + ( times.next() == 0 ? "none" : new Date( times.next() ) ) );
            }
        }
        if( NotificationManager.getInstance().getGenerators().isEmpty() )
        {
            System.out.println( "No notification generator registered" );
        }
    }
}
