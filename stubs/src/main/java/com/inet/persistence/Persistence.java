/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.persistence;

import com.inet.config.ConfigurationManager;

import java.nio.file.Path;

/**
 * The host's persistence: a tree of entries in the folder <code>persistence</code> of the host
 * folder.
 */
public class Persistence
{

    private final Path root;

    private Persistence( Path root )
    {
        this.root = root;
    }

    /**
     * @return the persistence of the current host folder
     */
    public static Persistence getInstance()
    {
        return new Persistence( ConfigurationManager.getHostFolder().resolve( "persistence" ) );
    }

    /**
     * @param path a path of names separated by slashes
     * @return the entry, which need not exist
     */
    public PersistenceEntry resolve( String path )
    {
        return new PersistenceEntry( root, root ).resolve( path );
    }
}
