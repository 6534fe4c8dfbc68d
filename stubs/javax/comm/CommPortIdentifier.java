/*
 * Stand-in for the serial-port API (javax.comm) and the serial hardware, which are not available
 * here: the ports are virtual, inside the JVM.
 */
package javax.comm;

import java.util.HashMap;
import java.util.Map;

/**
 * Names a serial port and hands it to one owner at a time. There are two virtual ports, COM1 and
 * COM2, joined as by a null-modem cable: the bytes written to one are read from the other while
 * that one is open, and are lost while it is closed.
 */
public class CommPortIdentifier
{
    private static final Map<String, CommPortIdentifier> PORTS = new HashMap<String, CommPortIdentifier>();

    static
    {
        CommPortIdentifier com1 = new CommPortIdentifier( "COM1" );
        CommPortIdentifier com2 = new CommPortIdentifier( "COM2" );
        com1.peer = com2;
        com2.peer = com1;
        PORTS.put( com1.name, com1 );
        PORTS.put( com2.name, com2 );
    }

    private final String name;

    private CommPortIdentifier peer;

    /** The open port, null while unowned. */
    private SerialPort port;

    private String owner;

    private CommPortIdentifier( String name )
    {
        this.name = name;
    }

    /**
     * @throws NoSuchPortException if there is no port of that name
     */
    public static CommPortIdentifier getPortIdentifier( String portName )
            throws NoSuchPortException
    {
        CommPortIdentifier id = PORTS.get( portName );
        if ( null == id )
        {
            throw new NoSuchPortException( "No port " + portName );
        }
        return id;
    }

    public String getName()
    {
        return name;
    }

    public synchronized boolean isCurrentlyOwned()
    {
        return null != port;
    }

    /**
     * @return the name of the application that owns the port, or null
     */
    public synchronized String getCurrentOwner()
    {
        return owner;
    }

    /**
     * Opens the port for the application, waiting up to the time for its owner to release it.
     * @throws PortInUseException if it is still owned then
     */
    public synchronized SerialPort open( String appName, int timeoutMillis )
            throws PortInUseException
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while ( null != port )
        {
            long left = end - System.currentTimeMillis();
            if ( left <= 0 )
            {
                throw new PortInUseException( name + " is owned by " + owner );
            }
            try
            {
                wait( left );
            }
            catch ( InterruptedException e )
            {
                Thread.currentThread().interrupt();
                throw new PortInUseException( name + " is owned by " + owner );
            }
        }
        port = new SerialPort( this );
        owner = appName;
        return port;
    }

    /**
     * Called by the port when it is closed.
     */
    synchronized void release( SerialPort closed )
    {
        if ( port == closed )
        {
            port = null;
            owner = null;
            notifyAll();
        }
    }

    /**
     * Carries bytes over the cable to the other end, if it is open.
     */
    void transmit( byte[] data, int offset, int length )
    {
        SerialPort receiver;
        synchronized ( peer )
        {
            receiver = peer.port;
        }
        if ( null != receiver )
        {
            receiver.receive( data, offset, length );
        }
    }
}
