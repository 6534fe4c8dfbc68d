package com.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A device that answers HTTP GET requests with XML:
 * <pre>
 * &lt;Config&gt;
 *   &lt;TCPSetup host="localhost" port="7305"/&gt;
 *   &lt;HTTPSetup path="/status"/&gt;
 * &lt;/Config&gt;
 * </pre>
 * host defaults to localhost. A request from next, e.g.
 * <code>&lt;Request ...&gt;&lt;Parameter name="cmd" value="instrument_status"/&gt;&lt;/Request&gt;</code>,
 * becomes GET /status?cmd=instrument_status (HTTP/1.0, the parameters in their order,
 * URL-encoded). It is answered next with a Response, status "ok" and the reply's XML body as
 * Payload, or status "error" and an Error text: "Can not connect", "Connection lost", "No
 * response" (the server closed without a byte), "Response did not end" (not within 5 s), "Not an
 * HTTP response" (no status line), "HTTP status N" (N other than 200) or "Body is not XML".
 * Requests are handled one at a time, on the filter's own thread. OpenConnection,
 * CloseConnection and ResetConnection requests are ignored: HTTP keeps no connection.
 */
public class HTTPConnectionFilter
        extends Filter
{
    private static final long RESPONSE_TIMEOUT_MILLIS = 5000L;

    private static final int CONNECT_TIMEOUT_MILLIS = 2000;

    /** A status line, e.g. "HTTP/1.1 200 OK", and whatever follows; group 1 is the status code. */
    private static final Pattern STATUS_LINE = Pattern.compile( "HTTP/\\d\\.\\d (\\d{3})[^\\r\\n]*\\r\\n.*",
            Pattern.DOTALL );

    private final ExecutorService worker = Executors.newSingleThreadExecutor( task ->
    {
        Thread thread = new Thread( task, "http-connection" );
        thread.setDaemon( true );
        return thread;
    } );

    private String host;

    private int port;

    private String path;

    @Override
    public void configure( String id, Node config )
    {
        super.configure( id, config );
        Element root = (Element) config;
        Element setup = XMLUtil.getElementByTagName( root, "TCPSetup" );
        host = setup.getAttribute( "host" ).isEmpty() ? "localhost" : setup.getAttribute( "host" );
        port = Integer.parseInt( setup.getAttribute( "port" ) );
        path = XMLUtil.getElementByTagName( root, "HTTPSetup" ).getAttribute( "path" );
    }

    @Override
    public void fromNext( FilterEvent event )
    {
        Document request = event.getEventData();
        String action = RequestResponseUtility.getRequestAction( request );
        if ( null != action && !action.matches( "(Open|Close|Reset)Connection" ) )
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
    }

    private void answer( Document request )
    {
        try
        {
            send( request, get( request ), null );
        }
        catch ( Failure e )
        {
            send( request, null, e.getMessage() );
        }
    }

    private Document get( Document request )
            throws Failure
    {
        byte[] response;
        try ( Socket socket = new Socket() )
        {
            try
            {
                socket.connect( new InetSocketAddress( host, port ), CONNECT_TIMEOUT_MILLIS );
            }
            catch ( IOException e )
            {
                throw new Failure( "Can not connect" );
            }
            socket.getOutputStream().write( getRequestText( request ).getBytes( StandardCharsets.US_ASCII ) );
            socket.getOutputStream().flush();
            response = read( socket );
        }
        catch ( IOException e )
        {
            throw new Failure( "Connection lost" );
        }
        return parse( response );
    }

    private String getRequestText( Document request )
    {
        StringBuilder target = new StringBuilder( path );
        NodeList parameters = request.getElementsByTagName( "Parameter" );
        for ( int i = 0; i < parameters.getLength(); i++ )
        {
            Element parameter = (Element) parameters.item( i );
            target.append( 0 == i ? '?' : '&' ).append( encode( parameter.getAttribute( "name" ) ) )
                    .append( '=' ).append( encode( parameter.getAttribute( "value" ) ) );
        }
        return "GET " + target + " HTTP/1.0\r\nHost: " + host + ":" + port + "\r\nConnection: close\r\n\r\n";
    }

    private static String encode( String text )
    {
        return URLEncoder.encode( text, StandardCharsets.UTF_8 );
    }

    /**
     * Reads the response until the server closes the connection.
     */
    private byte[] read( Socket socket )
            throws IOException, Failure
    {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        long end = System.currentTimeMillis() + RESPONSE_TIMEOUT_MILLIS;
        for ( long left = RESPONSE_TIMEOUT_MILLIS; left > 0L; left = end - System.currentTimeMillis() )
        {
            socket.setSoTimeout( (int) left );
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
                if ( 0 == response.size() )
                {
                    throw new Failure( "No response" );
                }
                return response.toByteArray();
            }
            response.write( buffer, 0, count );
        }
        throw new Failure( "Response did not end" );
    }

    /**
     * @return the body's document
     */
    private Document parse( byte[] response )
            throws Failure
    {
        String text = new String( response, StandardCharsets.ISO_8859_1 );
        Matcher statusLine = STATUS_LINE.matcher( text );
        int headerEnd = text.indexOf( "\r\n\r\n" );
        if ( !statusLine.matches() || -1 == headerEnd )
        {
            throw new Failure( "Not an HTTP response" );
        }
        if ( !"200".equals( statusLine.group( 1 ) ) )
        {
            throw new Failure( "HTTP status " + statusLine.group( 1 ) );
        }
        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler( QUIET );
            int bodyStart = headerEnd + 4;
            return builder.parse(
                    new ByteArrayInputStream( response, bodyStart, response.length - bodyStart ) );
        }
        catch ( SAXException | IOException | ParserConfigurationException e )
        {
            throw new Failure( "Body is not XML" );
        }
    }

    private void send( Document request, Document body, String error )
    {
        try
        {
            Document response = RequestResponseUtility.createResponse( request,
                    null == error ? "ok" : "error" );
            Element child = response.createElement( null == error ? "Payload" : "Error" );
            if ( null == error )
            {
                child.appendChild( response.importNode( body.getDocumentElement(), true ) );
            }
            else
            {
                child.setTextContent( error );
            }
            response.getDocumentElement().appendChild( child );
            dispatchNext( new FilterEvent( response ) );
        }
        catch ( ParserConfigurationException | PipeException e )
        {
            // no answer can be built or sent
        }
    }

    /** Why a request got no document; the message is the answer's Error text. */
    private static final class Failure
            extends Exception
    {
        private static final long serialVersionUID = 1L;

        Failure( String message )
        {
            super( message );
        }
    }

    /** Lets parse errors through as exceptions only, without printing them. */
    private static final ErrorHandler QUIET = new ErrorHandler()
    {
        @Override
        public void warning( SAXParseException e )
        {
        }

        @Override
        public void error( SAXParseException e )
                throws SAXException
        {
            throw e;
        }

        @Override
        public void fatalError( SAXParseException e )
                throws SAXException
        {
            throw e;
        }
    };
}
