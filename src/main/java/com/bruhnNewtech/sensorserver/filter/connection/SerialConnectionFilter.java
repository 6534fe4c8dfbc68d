package com.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.PayloadType;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolDefaultListener;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolPayLoadEvent;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolSyncUtil;
import com.bruhnNewtech.serialio.SerialIOConnection;
import com.bruhnNewtech.serialio.SerialIOConnectionException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Talks to a device over a serial port. Configuration:
 * <pre>
 * &lt;Config openOnStart="false"&gt;
 *   &lt;ConnectionParam comport="COM2" baudrate="9600" databits="8" stopbits="1" parity="0"/&gt;
 *   &lt;ProtocolSetup payloadtype="BINARY" head="7C530D0D" tail="0D2A0D2A0D"/&gt;
 * &lt;/Config&gt;
 * </pre>
 * The port opens on configure unless openOnStart is "false". ProtocolSetup is optional; it gives
 * the payload type and framing, see {@link ProtocolDefaultListener}.
 * Each payload read goes next as
 * <code>&lt;SerialConnectionPayload payloadtype="ASCII"&gt;text&lt;/SerialConnectionPayload&gt;</code>,
 * a BINARY one as upper-case hex. Requests from next: OpenConnection, CloseConnection,
 * ResetConnection, and SendPayload, which writes the bytes given as hex by the text of its Payload
 * element (e.g. 54455354 for TEST). The port is released by {@link #cleanUp()}, or when the
 * filter's last pipe is removed.
 */
public class SerialConnectionFilter
        extends Filter
{
    private static final BNLogger LOGGER = BNLoggerFactory.getLogger( SerialConnectionFilter.class );

    private Element config;

    /** The open connection, or null. */
    private SerialIOConnection connection;

    public SerialConnectionFilter()
    {
    }

    public SerialConnectionFilter( String id )
    {
        filterId = id;
    }

    @Override
    public void configure( String id, Node config )
    {
        super.configure( id, config );
        this.config = (Element) config;
        if ( !"false".equals( this.config.getAttribute( "openOnStart" ) ) )
        {
            openConnection();
        }
    }

    /**
     * Carries out the connection requests.
     */
    @Override
    public void fromNext( FilterEvent event )
    {
        Document doc = event.getEventData();
        String action = RequestResponseUtility.getRequestAction( doc );
        if ( "OpenConnection".equals( action ) )
        {
            openConnection();
        }
        else if ( "CloseConnection".equals( action ) )
        {
            closeConnection();
        }
        else if ( "ResetConnection".equals( action ) )
        {
            closeConnection();
            openConnection();
        }
        else if ( "SendPayload".equals( action ) )
        {
            Element payload = XMLUtil.getFirstElementByTagName( doc, "Payload" );
            if ( null == payload )
            {
                LOGGER.debug( filterId + ": no payload, dropped" );
                return;
            }
            try
            {
                write( SerialUtils.convertHexToByte( payload.getTextContent().trim() ) );
            }
            catch ( IllegalArgumentException e )
            {
                LOGGER.debug( filterId + ": payload is not hex, dropped" );
            }
        }
    }

    /**
     * Nothing lies previous of a connection.
     */
    @Override
    public void fromPrevious( FilterEvent event )
    {
    }

    /**
     * Closes the port.
     */
    public void cleanUp()
    {
        closeConnection();
    }

    /**
     * Releases the port once the filter has no pipe left.
     */
    @Override
    protected void pipeRemoved()
    {
        if ( nextPipes.isEmpty() && previousPipes.isEmpty() )
        {
            cleanUp();
        }
    }

    /**
     * @return a connection set up from the config's ConnectionParam element, not yet open
     */
    static SerialIOConnection createConnection( Element config )
    {
        Element param = XMLUtil.getElementByTagName( config, "ConnectionParam" );
        SerialIOConnection connection = new SerialIOConnection();
        connection.setPortName( param.getAttribute( "comport" ) );
        connection.setBaudRate( Integer.parseInt( param.getAttribute( "baudrate" ) ) );
        connection.setDatabits( Integer.parseInt( param.getAttribute( "databits" ) ) );
        connection.setStopbits( Integer.parseInt( param.getAttribute( "stopbits" ) ) );
        connection.setParity( Integer.parseInt( param.getAttribute( "parity" ) ) );
        return connection;
    }

    private synchronized void openConnection()
    {
        if ( null != connection )
        {
            return;
        }
        ProtocolDefaultListener listener = new ProtocolDefaultListener(
                XMLUtil.getElementByTagName( config, "ProtocolSetup" ) );
        listener.setPayloadListener( this::payLoadReady );
        SerialIOConnection opened = createConnection( config );
        try
        {
            opened.openConnection( listener );
            connection = opened;
        }
        catch ( SerialIOConnectionException e )
        {
            LOGGER.fatal( filterId + " can not open its port", e );
        }
    }

    private synchronized void closeConnection()
    {
        if ( null != connection )
        {
            try
            {
                connection.closeConnection();
            }
            catch ( IOException e )
            {
                LOGGER.fatal( filterId + " can not close its port", e );
            }
            connection = null;
        }
    }

    private synchronized void write( byte[] data )
    {
        if ( null != connection )
        {
            connection.write( data );
        }
        else
        {
            LOGGER.debug( filterId + ": port closed, payload dropped" );
        }
    }

    private void payLoadReady( ProtocolPayLoadEvent event )
    {
        byte[] payload = event.getPayLoad();
        String text = PayloadType.BINARY == event.getPayloadType()
                ? SerialUtils.asHex( payload, payload.length )
                : new String( payload, StandardCharsets.ISO_8859_1 );
        try
        {
            dispatchNext( new FilterEvent(
                    ProtocolSyncUtil.createPayloadDocument( event.getPayloadType(), text ) ) );
        }
        catch ( ParserConfigurationException | PipeException e )
        {
            LOGGER.debug( filterId + ": payload not passed on: " + e );
        }
    }
}
