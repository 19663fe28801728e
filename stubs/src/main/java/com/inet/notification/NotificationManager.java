/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.notification;

import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the registered notification generators.
 */
public class NotificationManager
{

    private static final NotificationManager                     INSTANCE   = new NotificationManager();

    private final Map<GUID, PermissionNotificationGenerator> generators = new LinkedHashMap<>();

    /**
     * @return the manager
     */
    public static NotificationManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Register a generator; one with the same id is replaced.
     *
     * @param generator the generator
     */
    public synchronized void registerGenerator( PermissionNotificationGenerator generator )
    {
        generators.put( generator.getId(), generator );
    }

    /**
     * @param id the id of the generator to remove
     */
    public synchronized void unregisterGenerator( GUID id )
    {
        generators.remove( id );
    }

    /**
     * @return the registered generators
     */
    public synchronized List<PermissionNotificationGenerator> getGenerators()
    {
        return new ArrayList<>( generators.values() );
    }
}
