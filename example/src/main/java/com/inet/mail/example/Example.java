package com.inet.mail.example;

import com.inet.config.ConfigurationManager;
import com.inet.file.CombinedFileDescription;
import com.inet.mail.MailServerPlugin;
import com.inet.notification.NotificationManager;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPluginManager;

import java.util.Arrays;
import java.util.List;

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
}
