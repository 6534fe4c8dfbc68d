/*
 * Stand-in for the maker's serial library, which is not available here.
 */
package com.bruhnNewtech.serialio;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolDefaultListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;

/**
 * A connection over a serial port. Set the port and line, then open it with a listener: a reader
 * thread hands the listener the bytes received until the connection is closed. A closed
 * connection may be opened again.
 */
public class SerialIOConnection
{
    private static final BNLogger LOGGER = BNLoggerFactory.getLogger( SerialIOConnection.class );

    /** How long open waits for another owner to release the port. */
    private static final int OPEN_TIMEOUT_MILLIS = 1000;

    private String portName;

    private int baudRate;

    private int databits;

    private int stopbits;

    private int parity;

    private SerialPort port;

    private OutputStream out;

    public void setPortName( String portName )
    {
        this.portName = portName;
    }

    public void setBaudRate( int baudRate )
    {
        this.baudRate = baudRate;
    }

    public void setDatabits( int databits )
    {
        this.databits = databits;
    }

    public void setStopbits( int stopbits )
    {
        this.stopbits = stopbits;
    }

    /**
     * @param parity e.g. SerialPort.PARITY_NONE
     */
    public void setParity( int parity )
    {
        this.parity = parity;
    }

    /**
     * Opens the port and starts reading.
     * @param listener gets the bytes received
     * @throws SerialIOConnectionException if the port does not exist or stays owned by another
     */
    public synchronized void openConnection( final ProtocolDefaultListener listener )
            throws SerialIOConnectionException
    {
        try
        {
            port = CommPortIdentifier.getPortIdentifier( portName ).open( getClass().getSimpleName(),
                    OPEN_TIMEOUT_MILLIS );
        }
        catch ( NoSuchPortException | PortInUseException e )
        {
            throw new SerialIOConnectionException( "Can not open " + portName + ": " + e.getMessage(), e );
        }
        port.setSerialPortParams( baudRate, databits, stopbits, parity );
        out = port.getOutputStream();
        final InputStream in = port.getInputStream();
        Thread reader = new Thread( "SerialIO reader " + portName )
        {
            @Override
            public void run()
            {
                read( in, listener );
            }
        };
        reader.setDaemon( true );
        reader.start();
    }

    private void read( InputStream in, ProtocolDefaultListener listener )
    {
        byte[] buffer = new byte[1024];
        try
        {
            for ( int count = in.read( buffer ); count > 0; count = in.read( buffer ) )
            {
                listener.dataReceived( buffer, count );
            }
        }
        catch ( IOException e )
        {
            LOGGER.debug( "Reading " + portName + " ended: " + e );
        }
    }

    /**
     * Writes the bytes to the port; a failure is logged.
     */
    public synchronized void write( byte[] data )
    {
        try
        {
            out.write( data );
        }
        catch ( IOException e )
        {
            LOGGER.fatal( "Can not write to " + portName, e );
        }
    }

    /**
     * Closes the port; the reader thread ends.
     */
    public synchronized void closeConnection()
            throws IOException
    {
        if ( null != port )
        {
            out.close();
            port.close();
            port = null;
            out = null;
        }
    }
}
