/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * A configuration, stored in a properties file; it is read again when the file has changed.
 */
public class Configuration
{

    private final Path       file;

    private final Properties properties = new Properties();

    private long             loaded     = -1;

    Configuration( Path file )
    {
        this.file = file;
    }

    Path getFile()
    {
        return file;
    }

    private void load() throws IOException
    {
        long modified = Files.exists( file ) ? Files.getLastModifiedTime( file ).toMillis() + Files.size( file ) : 0;
        if( modified != loaded )
        {
            properties.clear();
            if( modified != 0 )
            {
                try( Reader reader = Files.newBufferedReader( file, StandardCharsets.UTF_8 ) )
                {
                    properties.load( reader );
                }
            }
            loaded = modified;
        }
    }

    /**
     * @param key the key
     * @return the configured value or the key's default
     */
    public synchronized String get( ConfigKey key )
    {
        try
        {
            load();
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        return properties.getProperty( key.getKey(), key.getDefault() );
    }

    /**
     * Set a value and write the configuration.
     *
     * @param key the key
     * @param value the value, or null to remove it
     */
    public synchronized void put( ConfigKey key, String value )
    {
        try
        {
            load();
            if( value == null )
            {
                properties.remove( key.getKey() );
            }
            else
            {
                properties.setProperty( key.getKey(), value );
            }
            Files.createDirectories( file.getParent() );
            try( Writer writer = Files.newBufferedWriter( file, StandardCharsets.UTF_8 ) )
            {
                properties.store( writer, null );
            }
            loaded = Files.getLastModifiedTime( file ).toMillis() + Files.size( file );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }
}
