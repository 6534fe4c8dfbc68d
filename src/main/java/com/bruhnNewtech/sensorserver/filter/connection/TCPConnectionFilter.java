package com.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.util.SocketUtil;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolSyncUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A device that answers requests over TCP:
 * <pre>
 * &lt;Config&gt;
 *   &lt;TCPSetup host="localhost" port="7301"/&gt;
 *   &lt;ProtocolSetup tail="0A"/&gt;
 * &lt;/Config&gt;
 * </pre>
 * host defaults to localhost; the tail, in the notation of
 * {@link ProtocolSyncUtil#extractSync(String)}, ends each reply. The filter connects when it is
 * configured, and again when a request finds no connection.
 * <p>
 * Requests from next, with no answer: OpenConnection connects (if not connected),
 * CloseConnection disconnects, ResetConnection disconnects and connects again. Any other request
 * from next carries the bytes to send as the hex text of its Payload element (e.g.
 * 5354415455530A), written as they are. It is answered next with a Response, status "ok" and the
 * reply read up to and including the tail as Payload, e.g.
 * <code>&lt;Payload&gt;55560A&lt;/Payload&gt;</code>, or status "error" and an Error text: "Not
 * connected", "Connection lost", "Payload is not hex", "No reply" (nothing came within 5 s) or
 * "Reply did not end" (no tail came within 5 s). After an error the connection is dropped, so
 * that the next request gets a fresh one. Requests are handled one at a time, on the filter's own
 * thread.
 */
public class TCPConnectionFilter
        extends Filter
{
    /** Time a reply has to end in. */
    private static final long REPLY_TIMEOUT_MILLIS = 5000L;

    private static final int CONNECT_TIMEOUT_MILLIS = 2000;

    private final ExecutorService worker = Executors.newSingleThreadExecutor( task ->
    {
        Thread thread = new Thread( task, "tcp-connection" );
        thread.setDaemon( true );
        return thread;
    } );

    private InetSocketAddress address;

    private byte[] tail;

    private volatile Socket socket;

    @Override
    public void configure( String id, Node config )
    {
        super.configure( id, config );
        Element root = (Element) config;
        Element setup = XMLUtil.getElementByTagName( root, "TCPSetup" );
        String host = setup.getAttribute( "host" ).isEmpty() ? "localhost" : setup.getAttribute( "host" );
        address = new InetSocketAddress( host, Integer.parseInt( setup.getAttribute( "port" ) ) );
        Element protocol = XMLUtil.getElementByTagName( root, "ProtocolSetup" );
        tail = ProtocolSyncUtil.extractSync( protocol.getAttribute( "tail" ) );
        if ( null == tail )
        {
            throw new IllegalArgumentException( "No ProtocolSetup/@tail for " + id );
        }
        worker.execute( this::tryConnect );
    }

    /**
     * @return true while the filter is connected to the device
     */
    public boolean isConnectionOK()
    {
        Socket connection = socket;
        return null != connection && connection.isConnected() && !connection.isClosed();
    }

    @Override
    public void fromNext( FilterEvent event )
    {
        Document request = event.getEventData();
        String action = RequestResponseUtility.getRequestAction( request );
        if ( null != action && action.matches( "(Open|Close|Reset)Connection" ) )
        {
            worker.execute( () ->
            {
                if ( !"OpenConnection".equals( action ) )
                {
                    disconnect();
                }
                if ( !"CloseConnection".equals( action ) )
                {
                    tryConnect();
                }
            } );
        }
        else if ( null != action )
        {
            worker.execute( () -> answer( request ) );
        }
    }

    /**
     * Nothing lies below the device connection.
     */
    @Override
    public void fromPrevious( FilterEvent event )
    {
    }

    @Override
    public void prepareDestroy()
    {
        worker.shutdownNow();
        disconnect();
    }

    /**
     * A filter without pipes is out of the network: its connection is closed for good.
     */
    @Override
    protected void pipeRemoved()
    {
        if ( nextPipes.isEmpty() && previousPipes.isEmpty() )
        {
            prepareDestroy();
        }
    }

    private Socket connect()
            throws IOException
    {
        if ( !isConnectionOK() )
        {
            Socket connection = new Socket();
            try
            {
                connection.connect( address, CONNECT_TIMEOUT_MILLIS );
            }
            catch ( IOException e )
            {
                SocketUtil.closeSocket( connection );
                throw e;
            }
            socket = connection;
        }
        return socket;
    }

    private void tryConnect()
    {
        try
        {
            connect();
        }
        catch ( IOException e )
        {
            // tried again by the next request
        }
    }

    private void disconnect()
    {
        Socket connection = socket;
        socket = null;
        SocketUtil.closeSocket( connection );
    }

    private void answer( Document request )
    {
        Element payload = XMLUtil.getFirstElementByTagName( request, "Payload" );
        byte[] reply = null;
        String error = null;
        Socket connection = null;
        try
        {
            connection = connect();
        }
        catch ( IOException e )
        {
            error = "Not connected";
        }
        if ( null != connection )
        {
            try
            {
                OutputStream out = connection.getOutputStream();
                out.write( SerialUtils.convertHexToByte(
                        null == payload ? "" : payload.getTextContent().trim() ) );
                out.flush();
                reply = readReply( connection );
                error = ProtocolSyncUtil.endsWithTail( reply, tail ) ? null
                        : 0 == reply.length ? "No reply" : "Reply did not end";
            }
            catch ( IOException e )
            {
                error = "Connection lost";
            }
            catch ( IllegalArgumentException e )
            {
                error = "Payload is not hex";
            }
        }
        if ( null != error )
        {
            disconnect();
        }
        send( request, error, reply );
    }

    /**
     * Reads, a buffer at a time, until the tail, the end of the stream, or the reply time is over.
     * @return the bytes read, up to and including the tail; bytes after it are dropped
     */
    private byte[] readReply( Socket connection )
            throws IOException
    {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        long end = System.currentTimeMillis() + REPLY_TIMEOUT_MILLIS;
        for ( long left = REPLY_TIMEOUT_MILLIS; left > 0L; left = end - System.currentTimeMillis() )
        {
            connection.setSoTimeout( (int) left );
            int count;
            try
            {
                count = in.read( buffer );
            }
            catch ( SocketTimeoutException e )
            {
                break;
            }
            if ( -1 == count )
            {
                break;
            }
            for ( int i = 0; i < count; i++ )
            {
                reply.write( buffer[i] );
                if ( tail[tail.length - 1] == buffer[i]
                        && ProtocolSyncUtil.endsWithTail( reply.toByteArray(), tail ) )
                {
                    return reply.toByteArray();
                }
            }
        }
        return reply.toByteArray();
    }

    private void send( Document request, String error, byte[] reply )
    {
        try
        {
            Document response = RequestResponseUtility.createResponse( request,
                    null == error ? "ok" : "error" );
            Element child = response.createElement( null == error ? "Payload" : "Error" );
            child.setTextContent( null == error ? SerialUtils.asHex( reply, reply.length ) : error );
            response.getDocumentElement().appendChild( child );
            dispatchNext( new FilterEvent( response ) );
        }
        catch ( ParserConfigurationException | PipeException e )
        {
            // no answer can be built or sent
        }
    }
}
