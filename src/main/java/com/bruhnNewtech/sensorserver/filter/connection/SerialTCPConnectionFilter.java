package com.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.util.SocketUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.w3c.dom.Element;

/**
 * A serial device reached over TCP. The filter connects to the device (mode "client", the
 * default) or lets the device connect to it (mode "server"):
 * <pre>
 * &lt;Config&gt;
 *   &lt;TCPSetup host="localhost" port="7302" mode="client" defaultOpen="true"/&gt;
 *   &lt;ProtocolSetup tail="0D0A"/&gt;
 * &lt;/Config&gt;
 * </pre>
 * host (default localhost) counts in client mode only. In server mode the filter listens on the
 * port from prepareStart to prepareDestroy and takes one peer while the connection is open; a
 * peer that calls while it is closed waits in the listen queue until it opens. See
 * {@link SerialSocketConnectionFilter} for defaultOpen, the tail, the requests and the messages.
 */
public class SerialTCPConnectionFilter
        extends SerialSocketConnectionFilter
{
    private static final int CONNECT_TIMEOUT_MILLIS = 2000;

    private String host;

    private int port;

    private boolean server;

    private ServerSocket serverSocket;

    private boolean stopped;

    private volatile Socket socket;

    @Override
    protected String getSetupName()
    {
        return "TCPSetup";
    }

    @Override
    protected void configureLink( Element setup )
    {
        host = setup.getAttribute( "host" ).isEmpty() ? "localhost" : setup.getAttribute( "host" );
        port = Integer.parseInt( setup.getAttribute( "port" ) );
        server = "server".equals( setup.getAttribute( "mode" ) );
    }

    /**
     * In server mode, starts listening; if the port can not be had now, opening tries again.
     */
    @Override
    protected void startLink()
    {
        if ( server )
        {
            try
            {
                listen();
            }
            catch ( IOException e )
            {
                // tried again when the link opens
            }
        }
    }

    private synchronized ServerSocket listen()
            throws IOException
    {
        if ( stopped )
        {
            throw new IOException( "Stopped" );
        }
        if ( null == serverSocket )
        {
            ServerSocket listener = new ServerSocket();
            try
            {
                listener.setReuseAddress( true );
                listener.bind( new InetSocketAddress( port ) );
            }
            catch ( IOException e )
            {
                SocketUtil.closeServerSocket( listener );
                throw e;
            }
            serverSocket = listener;
        }
        return serverSocket;
    }

    @Override
    protected void openLink()
            throws IOException
    {
        Socket peer;
        if ( server )
        {
            peer = listen().accept();
        }
        else
        {
            peer = new Socket();
            try
            {
                peer.connect( new InetSocketAddress( host, port ), CONNECT_TIMEOUT_MILLIS );
            }
            catch ( IOException e )
            {
                SocketUtil.closeSocket( peer );
                throw e;
            }
        }
        socket = peer;
    }

    @Override
    protected int readLink( byte[] buffer )
            throws IOException
    {
        Socket peer = socket;
        return null == peer ? -1 : peer.getInputStream().read( buffer );
    }

    @Override
    protected void writeLink( byte[] bytes )
            throws IOException
    {
        Socket peer = socket;
        if ( null == peer )
        {
            throw new IOException( "Not connected" );
        }
        OutputStream out = peer.getOutputStream();
        out.write( bytes );
        out.flush();
    }

    @Override
    protected void closeLink()
    {
        Socket peer = socket;
        socket = null;
        SocketUtil.closeSocket( peer );
    }

    @Override
    protected synchronized void stopLink()
    {
        stopped = true;
        SocketUtil.closeServerSocket( serverSocket );
        serverSocket = null;
    }
}
