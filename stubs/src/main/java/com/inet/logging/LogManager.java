/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the named loggers.
 */
public class LogManager
{

    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    /**
     * @param name the name of the logger
     * @return the logger
     */
    public static Logger getLogger( String name )
    {
        return LOGGERS.computeIfAbsent( name, Logger::new );
    }

    /**
     * @return the logger of the configuration
     */
    public static Logger getConfigLogger()
    {
        return getLogger( "Configuration" );
    }

    /**
     * Warn that the calling method is deprecated.
     */
    public static void deprecatedMessage()
    {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        getConfigLogger().warn( "Deprecated call: " + (trace.length > 1 ? trace[1] : "unknown") );
    }
}
