package com.bruhnNewtech.sensorserver.filter.connection.protocol;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Frames by time: a payload is all the bytes received until the line has been silent for the
 * given time. The payloads are BINARY and handed on in a timer thread.
 */
public class ProtocolTimeListener
        extends ProtocolDefaultListener
{
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor( r -> {
        Thread thread = new Thread( r, "Protocol silence timer" );
        thread.setDaemon( true );
        return thread;
    } );

    private final int silenceMillis;

    /**
     * Counts the reads, so that a timer ends the payload only if no read came after it was set.
     * Guarded by this, as is the payload so far, kept in pending.
     */
    private long reads;

    /**
     * @param silenceMillis the silence that ends a payload
     */
    public ProtocolTimeListener( int silenceMillis )
    {
        super( PayloadType.BINARY );
        this.silenceMillis = silenceMillis;
    }

    @Override
    public synchronized void dataReceived( byte[] data, int count )
    {
        pending.write( data, 0, count );
        final long read = ++reads;
        TIMER.schedule( () -> endPayload( read ), silenceMillis, TimeUnit.MILLISECONDS );
    }

    private void endPayload( long read )
    {
        byte[] payload;
        synchronized ( this )
        {
            if ( read != reads )
            {
                return;
            }
            payload = pending.toByteArray();
            pending.reset();
        }
        firePayload( payload );
    }
}
