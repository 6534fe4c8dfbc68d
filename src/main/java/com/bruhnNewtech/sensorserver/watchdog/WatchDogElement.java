package com.bruhnNewtech.sensorserver.watchdog;

/**
 * Watches one data source: if no sign of life came for the timeout, the timeout action runs, and
 * runs again after each further timeout without one. Timed by {@link WatchDogManager}.
 */
public class WatchDogElement
{
    private final long timeoutMillis;
    private final Runnable timeoutAction;
    private long lastAlive = System.currentTimeMillis();

    /**
     * @param timeoutMillis time without a sign of life after which the action runs
     * @param timeoutAction run in the manager's thread
     */
    public WatchDogElement( long timeoutMillis, Runnable timeoutAction )
    {
        this.timeoutMillis = timeoutMillis;
        this.timeoutAction = timeoutAction;
    }

    /**
     * The source gave a sign of life: the timeout starts anew.
     */
    public synchronized void updateAlive()
    {
        lastAlive = System.currentTimeMillis();
    }

    /**
     * Runs the timeout action if the timeout has passed since the last sign of life (or the last
     * timeout).
     */
    void check( long now )
    {
        synchronized ( this )
        {
            if ( now - lastAlive < timeoutMillis )
            {
                return;
            }
            lastAlive = now;
        }
        timeoutAction.run();
    }
}
