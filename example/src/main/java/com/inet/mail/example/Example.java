package com.inet.mail.example;

import com.inet.config.ConfigurationManager;
import com.inet.file.CombinedFileDescription;
import com.inet.id.GUID;
import com.inet.mail.MailServerPlugin;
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
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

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
        Thread.sleep( 500 ); // the expiry notification is scheduled in the background
        for( PermissionNotificationGenerator generator : NotificationManager.getInstance().getGenerators() )
        {
            System.out.println( "Notification generator: " + generator.getClass().getName() + " " + generator.getId() );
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
