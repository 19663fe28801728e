package com.inet.mail;

import com.inet.mail.api.processor.InMailProcessor;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPluginManager;

import jakarta.mail.Message;

import java.nio.file.Path;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Starts the plugin in a host folder the way the host does.
 */
public class TestHost
{

    /**
     * The help the plugin registered on the last start.
     */
    public static HelpProviderContainer help;

    /**
     * Start the plugin with a new registry.
     *
     * @param folder the host folder
     * @param plugins the other plugins the host has loaded, separated by commas
     * @return the registry
     */
    public static ServerPluginManager start( Path folder, String plugins )
    {
        // background work of an earlier start (the expiry check) ends before the host folder changes
        ForkJoinPool.commonPool().awaitQuiescence( 30, TimeUnit.SECONDS );
        System.setProperty( "host.folder", folder.toString() );
        System.setProperty( "host.plugins", plugins );
        ServerPluginManager spm = new ServerPluginManager();
        ServerPluginManager.setInstance( spm );
        MailServerPlugin plugin = new MailServerPlugin();
        help = new HelpProviderContainer();
        plugin.registerHelp( help );
        plugin.registerExtension( spm );
        plugin.init( spm );
        return spm;
    }

    /**
     * Pass a received mail through the registered InMailProcessors, as the host's import does.
     *
     * @param spm the registry
     * @param mail the mail
     * @return the processed mail
     */
    public static Message receive( ServerPluginManager spm, Message mail )
    {
        for( InMailProcessor processor : spm.get( InMailProcessor.class ) )
        {
            mail = processor.process( mail );
        }
        return mail;
    }
}
