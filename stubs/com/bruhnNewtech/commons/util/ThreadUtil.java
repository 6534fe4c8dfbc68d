/*
 * Stand-in for the maker's commons library, which is not available here.
 */
package com.bruhnNewtech.commons.util;

public final class ThreadUtil
{
    private ThreadUtil()
    {
    }

    /**
     * Sleep; an interrupt ends the sleep early and is kept on the thread.
     */
    public static void sleep( long millis )
    {
        try
        {
            Thread.sleep( millis );
        }
        catch ( InterruptedException e )
        {
            Thread.currentThread().interrupt();
        }
    }
}
