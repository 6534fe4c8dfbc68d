package com.bruhnNewtech.sensorserver.watchdog;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Times the watchdog elements of the whole server in one thread, which checks them every
 * {@value #CHECK_MILLIS} ms; an element's timeout is thus noticed up to that much late.
 */
public final class WatchDogManager
{
    private static final long CHECK_MILLIS = 100L;

    private static final BNLogger LOGGER = BNLoggerFactory.getLogger( WatchDogManager.class );

    private static final WatchDogManager INSTANCE = new WatchDogManager();

    private final List<WatchDogElement> elements = new CopyOnWriteArrayList<WatchDogElement>();

    private WatchDogManager()
    {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor( runnable ->
        {
            Thread thread = new Thread( runnable, "WatchDogManager" );
            thread.setDaemon( true );
            return thread;
        } );
        timer.scheduleWithFixedDelay( this::checkElements, CHECK_MILLIS, CHECK_MILLIS, TimeUnit.MILLISECONDS );
    }

    public static WatchDogManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Starts timing the element.
     */
    public void addListener( WatchDogElement element )
    {
        elements.add( element );
    }

    /**
     * Stops timing the element.
     */
    public void removeListener( WatchDogElement element )
    {
        elements.remove( element );
    }

    private void checkElements()
    {
        long now = System.currentTimeMillis();
        for ( WatchDogElement element : elements )
        {
            try
            {
                element.check( now );
            }
            catch ( RuntimeException e )
            {
                // a failing timeout action must not stop the timing of the others
                LOGGER.fatal( "Watchdog timeout action failed", e );
            }
        }
    }
}
