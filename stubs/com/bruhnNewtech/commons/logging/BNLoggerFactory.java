/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.logging;

import java.util.logging.Logger;

public final class BNLoggerFactory
{
    private BNLoggerFactory()
    {
    }

    /**
     * @return a logger named after the class.
     */
    public static BNLogger getLogger( Class<?> clazz )
    {
        return new BNLogger( Logger.getLogger( clazz.getName() ) );
    }
}
