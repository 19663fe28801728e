/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The registry of extensions. The loaded plugins are those of the system property
 * <code>host.plugins</code>, separated by commas or semicolons.
 */
public class ServerPluginManager
{

    private static ServerPluginManager       instance = new ServerPluginManager();

    private final Map<Class<?>, List<Object>> extensions = new LinkedHashMap<>();

    private final Set<String>                 loaded     = new LinkedHashSet<>();

    /**
     * A new registry; the loaded plugins are read from the system property.
     */
    public ServerPluginManager()
    {
        for( String id : System.getProperty( "host.plugins", "" ).split( "[,;]" ) )
        {
            if( !id.isBlank() )
            {
                loaded.add( id.trim() );
            }
        }
    }

    /**
     * @return the registry of the host
     */
    public static ServerPluginManager getInstance()
    {
        return instance;
    }

    /**
     * Replace the registry of the host, as a new start of the host does.
     *
     * @param manager the new registry
     */
    public static void setInstance( ServerPluginManager manager )
    {
        instance = manager;
    }

    /**
     * @param type the extension type
     * @param extension the extension
     * @param <T> the extension type
     */
    public synchronized <T> void register( Class<T> type, T extension )
    {
        extensions.computeIfAbsent( type, t -> new ArrayList<>() ).add( type.cast( extension ) );
    }

    /**
     * @param type the extension type
     * @param <T> the extension type
     * @return the registered extensions in the order of registration
     */
    public synchronized <T> List<T> get( Class<T> type )
    {
        List<T> list = new ArrayList<>();
        extensions.getOrDefault( type, Collections.emptyList() ).forEach( e -> list.add( type.cast( e ) ) );
        return list;
    }

    /**
     * @param type the extension type
     * @param <T> the extension type
     * @return the one registered extension
     * @throws IllegalStateException if none or several are registered
     */
    public <T> T getSingleInstance( Class<T> type )
    {
        List<T> list = get( type );
        if( list.size() != 1 )
        {
            throw new IllegalStateException( list.size() + " extensions registered for " + type.getName() );
        }
        return list.get( 0 );
    }

    /**
     * @return the types with registered extensions
     */
    public synchronized List<Class<?>> getTypes()
    {
        return new ArrayList<>( extensions.keySet() );
    }

    /**
     * @param id a plugin id
     * @return true if the host has loaded it
     */
    public boolean isPluginLoaded( String id )
    {
        return loaded.contains( id );
    }

    /**
     * Run the work if the plugin is loaded.
     *
     * @param id a plugin id
     * @param executable the work
     */
    public void runIfPluginLoaded( String id, Executable executable )
    {
        if( isPluginLoaded( id ) )
        {
            executable.execute();
        }
    }
}
