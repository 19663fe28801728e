/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A named logger that writes to the standard error stream; the level comes from the system property
 * <code>log.NAME</code> (ERROR, WARN, INFO, DEBUG), default INFO.
 */
public class Logger
{

    private static final String[] LEVELS = { "ERROR", "WARN", "INFO", "DEBUG" };

    private final String          name;

    Logger( String name )
    {
        this.name = name;
    }

    private int level()
    {
        String level = System.getProperty( "log." + name, "INFO" );
        for( int i = 0; i < LEVELS.length; i++ )
        {
            if( LEVELS[i].equalsIgnoreCase( level ) )
            {
                return i;
            }
        }
        return 2;
    }

    private void log( int level, Object msg )
    {
        if( level > level() )
        {
            return;
        }
        String text = String.valueOf( msg );
        if( msg instanceof Throwable )
        {
            StringWriter writer = new StringWriter();
            ((Throwable)msg).printStackTrace( new PrintWriter( writer ) );
            text = writer.toString();
        }
        System.err.println( "[" + name + "] " + LEVELS[level] + ": " + text );
    }

    /**
     * @param msg a message or a throwable
     */
    public void error( Object msg )
    {
        log( 0, msg );
    }

    /**
     * @param msg a message or a throwable
     */
    public void warn( Object msg )
    {
        log( 1, msg );
    }

    /**
     * @param msg a message or a throwable
     */
    public void info( Object msg )
    {
        log( 2, msg );
    }

    /**
     * @param msg a message or a throwable
     */
    public void debug( Object msg )
    {
        log( 3, msg );
    }

    /**
     * @return true if errors are written
     */
    public boolean isError()
    {
        return level() >= 0;
    }

    /**
     * @return true if infos are written
     */
    public boolean isInfo()
    {
        return level() >= 2;
    }

    /**
     * @return true if debug messages are written
     */
    public boolean isDebug()
    {
        return level() >= 3;
    }
}
