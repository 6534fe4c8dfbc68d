/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger on top of java.util.logging.
 */
public class BNLogger
{
    private final Logger logger;

    BNLogger( Logger logger )
    {
        this.logger = logger;
    }

    public boolean isDebugEnabled()
    {
        return logger.isLoggable( Level.FINE );
    }

    public void debug( String message )
    {
        logger.fine( message );
    }

    public void fatal( String message, Throwable cause )
    {
        logger.log( Level.SEVERE, message, cause );
    }
}
