/*
 * Stand-in for the maker's filter framework, which is not available here.
 */
package com.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.commons.exception.XMLException;
import com.bruhnNewtech.commons.exception.XMLParseException;
import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.commons.util.SocketUtil;
import com.bruhnNewtech.commons.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The clients' end of the network: serves XML requests over TCP. Each document a client sends
 * starts with "&lt;?xml "; each Request is handed toward the filter its filterId names (one
 * without "from" is dropped), and each Response that comes back is written to the client the
 * request came from. A document from previous that names no client in "to" (a Broadcast) is
 * written to every connected client. Config: &lt;Config port="7265"/&gt;.
 */
public class XMLServerFilter
        extends Filter
{
    private static final String XML_START = "<?xml ";

    private final BNLogger logger = BNLoggerFactory.getLogger( XMLServerFilter.class );

    /** Client sockets by the from address of their requests. */
    private final Map<String, Socket> clients = new ConcurrentHashMap<String, Socket>();

    /** All connected client sockets. */
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    private int port;

    private ServerSocket serverSocket;

    @Override
    public void configure( String id, Node config )
    {
        super.configure( id, config );
        port = Integer.parseInt( ( (Element) config ).getAttribute( "port" ) );
    }

    @Override
    public void prepareStart()
    {
        try
        {
            serverSocket = new ServerSocket( port );
        }
        catch ( IOException e )
        {
            throw new IllegalStateException( "Can not listen on port " + port, e );
        }
        Thread acceptor = new Thread( this::accept, filterId + "-accept" );
        acceptor.setDaemon( true );
        acceptor.start();
    }

    private void accept()
    {
        while ( !serverSocket.isClosed() )
        {
            try
            {
                Socket client = serverSocket.accept();
                connections.add( client );
                Thread reader = new Thread( () -> read( client ), filterId + "-client" );
                reader.setDaemon( true );
                reader.start();
            }
            catch ( IOException e )
            {
                // closed by prepareDestroy
            }
        }
    }

    /**
     * Reads the client's documents until it closes the connection.
     */
    private void read( Socket client )
    {
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[4096];
        try ( InputStream in = client.getInputStream() )
        {
            for ( int count = in.read( buffer ); count >= 0; count = in.read( buffer ) )
            {
                text.append( new String( buffer, 0, count, StandardCharsets.UTF_8 ) );
                handleDocuments( client, text );
            }
        }
        catch ( IOException e )
        {
            // the client is gone
        }
        clients.values().remove( client );
        connections.remove( client );
        SocketUtil.closeSocket( client );
    }

    /**
     * Takes each complete document off the front of the text. A document is complete when it
     * parses; one that does not parse although the next document has begun is dropped.
     */
    private void handleDocuments( Socket client, StringBuilder text )
    {
        int start = text.indexOf( XML_START );
        while ( start >= 0 )
        {
            int next = text.indexOf( XML_START, start + XML_START.length() );
            int end = next < 0 ? text.length() : next;
            Document doc = null;
            try
            {
                doc = XMLUtil.parseDocument( text.substring( start, end ) );
            }
            catch ( XMLParseException e )
            {
                if ( next < 0 )
                {
                    return;
                }
                logger.debug( "Dropped a malformed document: " + e.getMessage() );
            }
            text.delete( 0, end );
            if ( null != doc )
            {
                handleRequest( client, doc );
            }
            start = next < 0 ? -1 : 0;
        }
    }

    private void handleRequest( Socket client, Document doc )
    {
        try
        {
            String from = RequestResponseUtility.getFromAddress( doc );
            if ( null == from )
            {
                logger.debug( "Dropped a document without from" );
            }
            else if ( RequestResponseUtility.isRequest( doc ) )
            {
                clients.put( from, client );
                dispatchPrevious( doc.getDocumentElement().getAttribute( "filterId" ), new FilterEvent( doc ), true );
            }
        }
        catch ( ParserConfigurationException | PipeException e )
        {
            logger.debug( "Request not handed on: " + e.getMessage() );
        }
    }

    @Override
    public void fromPrevious( FilterEvent event )
    {
        Document doc = event.getEventData();
        String to = doc.getDocumentElement().getAttribute( "to" );
        Socket client = to.isEmpty() ? null : clients.get( to );
        if ( !to.isEmpty() && null == client )
        {
            return;
        }
        byte[] text;
        try
        {
            text = XMLUtil.convertDomToString( doc, false, true ).getBytes( StandardCharsets.UTF_8 );
        }
        catch ( XMLException e )
        {
            logger.debug( "Can not write a document: " + e.getMessage() );
            return;
        }
        for ( Socket target : null == client ? connections : Set.of( client ) )
        {
            write( target, text );
        }
    }

    private void write( Socket client, byte[] text )
    {
        try
        {
            OutputStream out = client.getOutputStream();
            synchronized ( client )
            {
                out.write( text );
                out.flush();
            }
        }
        catch ( IOException e )
        {
            logger.debug( "Can not answer " + client + ": " + e.getMessage() );
        }
    }

    @Override
    public void fromNext( FilterEvent event )
    {
        // nothing lies beyond the clients
    }

    @Override
    public void prepareDestroy()
    {
        SocketUtil.closeServerSocket( serverSocket );
        for ( Socket client : connections )
        {
            SocketUtil.closeSocket( client );
        }
        connections.clear();
        clients.clear();
    }
}
