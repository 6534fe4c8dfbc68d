/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing of streams (or other closeables) that may be null, ignoring errors.
 */
public final class StreamUtil
{
    private StreamUtil()
    {
    }

    public static void closeStream( Closeable stream )
    {
        try
        {
            if ( null != stream )
            {
                stream.close();
            }
        }
        catch ( IOException e )
        {
            // nothing left to free
        }
    }
}
