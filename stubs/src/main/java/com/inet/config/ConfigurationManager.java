/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Keeps the host's configuration in the file configuration.properties of the host folder, the
 * folder of the system property <code>host.folder</code> (default <code>host</code>).
 */
public class ConfigurationManager
{

    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private Configuration                     current;

    /**
     * @return the manager
     */
    public static ConfigurationManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the host folder
     */
    public static Path getHostFolder()
    {
        return Paths.get( System.getProperty( "host.folder", "host" ) ).toAbsolutePath();
    }

    /**
     * @return the configuration in use
     */
    public synchronized Configuration getCurrent()
    {
        Path file = getHostFolder().resolve( "configuration.properties" );
        if( current == null || !current.getFile().equals( file ) )
        {
            current = new Configuration( file );
        }
        return current;
    }
}
