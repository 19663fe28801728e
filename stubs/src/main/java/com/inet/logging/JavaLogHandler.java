/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Routes the java.util.logging records of a package to a logger.
 */
public class JavaLogHandler extends Handler
{

    private final Logger logger;

    /**
     * Register a handler for the package.
     *
     * @param packageName the package whose records are routed
     * @param logger the logger to write to
     */
    public JavaLogHandler( String packageName, Logger logger )
    {
        this.logger = logger;
        java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger( packageName );
        julLogger.setUseParentHandlers( false );
        julLogger.addHandler( this );
        julLogger.setLevel( logger.isDebug() ? Level.ALL : Level.INFO );
    }

    @Override
    public void publish( LogRecord record )
    {
        Object msg = record.getThrown() != null ? record.getThrown() : record.getMessage();
        int level = record.getLevel().intValue();
        if( level >= Level.SEVERE.intValue() )
        {
            logger.error( msg );
        }
        else if( level >= Level.WARNING.intValue() )
        {
            logger.warn( msg );
        }
        else if( level >= Level.INFO.intValue() )
        {
            logger.info( msg );
        }
        else
        {
            logger.debug( msg );
        }
    }

    @Override
    public void flush()
    {
        // nothing buffered
    }

    @Override
    public void close()
    {
        // nothing to close
    }
}
