package com.bruhnNewtech.sensorserver.server;

import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManager;
import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManagerException;

/**
 * Starts the sensor server: builds the pipe-filter network of the configuration and runs until
 * the program is stopped, then takes the network down.
 */
public final class SensorServer
{
    private SensorServer()
    {
    }

    /**
     * @param args the pipe-filter configuration and its XML schema
     */
    public static void main( String[] args )
            throws PipeFilterConfigurationManagerException, InterruptedException
    {
        if ( 2 != args.length )
        {
            System.err.println( "Usage: SensorServer <pipe-filter configuration> <schema>" );
            System.exit( 1 );
        }
        final PipeFilterConfigurationManager manager = PipeFilterConfigurationManager.getInstance();
        manager.setupApp( args[0], args[1] );
        Runtime.getRuntime().addShutdownHook( new Thread( () -> {
            try
            {
                manager.destroyApp();
            }
            catch ( PipeFilterConfigurationManagerException e )
            {
                System.err.println( e.getMessage() );
            }
        } ) );
        System.out.println( "Sensor server started with " + args[0] );
        Thread.currentThread().join();
    }
}
