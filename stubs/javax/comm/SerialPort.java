/*
 * Stand-in for the serial-port API (javax.comm) and the serial hardware, which are not available
 * here: the ports are virtual, inside the JVM.
 */
package javax.comm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * An open virtual serial port. Reading blocks until bytes come in, and ends (-1) once the port
 * is closed; writing sends the bytes to the port at the other end of the cable.
 */
public class SerialPort
{
    public static final int PARITY_NONE = 0;

    private final CommPortIdentifier id;

    /** Bytes received and not yet read; guarded by this. */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private boolean closed;

    SerialPort( CommPortIdentifier id )
    {
        this.id = id;
    }

    public String getName()
    {
        return id.getName();
    }

    /**
     * Sets the line. The virtual cable carries the bytes whatever the settings, so they are taken
     * as given.
     */
    public void setSerialPortParams( int baudRate, int dataBits, int stopBits, int parity )
    {
    }

    public InputStream getInputStream()
    {
        return new InputStream()
        {
            @Override
            public int read()
                    throws IOException
            {
                byte[] one = new byte[1];
                return -1 == read( one, 0, 1 ) ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read( byte[] buffer, int offset, int length )
                    throws IOException
            {
                return take( buffer, offset, length );
            }
        };
    }

    public OutputStream getOutputStream()
    {
        return new OutputStream()
        {
            @Override
            public void write( int b )
                    throws IOException
            {
                write( new byte[] { (byte) b }, 0, 1 );
            }

            @Override
            public void write( byte[] data, int offset, int length )
                    throws IOException
            {
                synchronized ( SerialPort.this )
                {
                    if ( closed )
                    {
                        throw new IOException( getName() + " is closed" );
                    }
                }
                id.transmit( data, offset, length );
            }
        };
    }

    /**
     * Closes the port: pending reads end and the port is free for a new owner.
     */
    public void close()
    {
        synchronized ( this )
        {
            closed = true;
            notifyAll();
        }
        id.release( this );
    }

    synchronized void receive( byte[] data, int offset, int length )
    {
        if ( !closed )
        {
            received.write( data, offset, length );
            notifyAll();
        }
    }

    /**
     * Waits for received bytes and takes up to length of them.
     * @return the number taken, or -1 once the port is closed
     */
    private synchronized int take( byte[] buffer, int offset, int length )
            throws IOException
    {
        while ( 0 == received.size() && !closed )
        {
            try
            {
                wait();
            }
            catch ( InterruptedException e )
            {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException( "Read on " + getName() + " interrupted" );
            }
        }
        if ( closed )
        {
            return -1;
        }
        byte[] all = received.toByteArray();
        int count = Math.min( length, all.length );
        System.arraycopy( all, 0, buffer, offset, count );
        received.reset();
        received.write( all, count, all.length - count );
        return count;
    }
}
