package com.bruhnNewtech.sensorserver.filter.connection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;

import org.w3c.dom.Element;

/**
 * A serial device reached over UDP. While the connection is open the filter listens on the port;
 * payloads go to the sender of the last datagram received since it opened:
 * <pre>
 * &lt;Config&gt;
 *   &lt;UDPSetup port="7304" defaultOpen="true"/&gt;
 *   &lt;ProtocolSetup tail="0D0A"/&gt;
 * &lt;/Config&gt;
 * </pre>
 * The bytes of the datagrams are cut into messages after each tail, as a stream's would be. See
 * {@link SerialSocketConnectionFilter} for defaultOpen, the tail, the requests and the messages.
 */
public class SerialUDPConnectionFilter
        extends SerialSocketConnectionFilter
{
    private int port;

    private volatile DatagramSocket socket;

    private volatile SocketAddress peer;

    @Override
    protected String getSetupName()
    {
        return "UDPSetup";
    }

    @Override
    protected void configureLink( Element setup )
    {
        port = Integer.parseInt( setup.getAttribute( "port" ) );
    }

    @Override
    protected void openLink()
            throws IOException
    {
        peer = null;
        socket = new DatagramSocket( port );
    }

    @Override
    protected int readLink( byte[] buffer )
            throws IOException
    {
        DatagramSocket listener = socket;
        if ( null == listener )
        {
            return -1;
        }
        DatagramPacket packet = new DatagramPacket( buffer, buffer.length );
        listener.receive( packet );
        peer = packet.getSocketAddress();
        return packet.getLength();
    }

    @Override
    protected void writeLink( byte[] bytes )
            throws IOException
    {
        DatagramSocket sender = socket;
        SocketAddress receiver = peer;
        if ( null == sender || null == receiver )
        {
            throw new IOException( "No peer yet" );
        }
        sender.send( new DatagramPacket( bytes, bytes.length, receiver ) );
    }

    @Override
    protected void closeLink()
    {
        DatagramSocket listener = socket;
        socket = null;
        if ( null != listener )
        {
            listener.close();
        }
    }

    @Override
    protected boolean isPeerKnown()
    {
        return null != peer;
    }
}
