package com.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.PayloadType;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolSyncUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the connection filters that carry a serial device's byte stream over a network link
 * (SerialTCPConnectionFilter, SerialUDPConnectionFilter).
 * <p>
 * Configuration: the root Config holds ProtocolSetup/@tail, the bytes that end each message, in
 * the notation of {@link ProtocolSyncUtil#extractSync(String)} (e.g. "0D0A"), and the subclass's
 * setup element (TCPSetup, UDPSetup), whose defaultOpen attribute is "true" to open the link on
 * start and to reopen it by itself after a close, "false" to keep it closed until it is asked to
 * open.
 * <p>
 * Requests, taken from either side:
 * <ul>
 * <li>action OpenConnection: the link opens at once;</li>
 * <li>action CloseConnection: the link closes (a default-open link reopens by itself after 2 s);</li>
 * <li>action ResetConnection: the link closes and reopens by itself after 2 s;</li>
 * <li>any other request with a Payload element: the element's text, the bytes in hex (e.g.
 * 50494E470D0A), is written as it is, with no framing added.</li>
 * </ul>
 * Other documents are not taken.
 * The bytes read are cut after each tail; each message, tail included, goes as
 * <code>&lt;SerialConnectionPayload payloadtype="BINARY"&gt;50494E470D0A&lt;/SerialConnectionPayload&gt;</code>
 * (upper-case hex) to the side that sent the last payload, next until one has been sent.
 * <p>
 * The link runs on the filter's own thread from prepareStart to prepareDestroy (or until the
 * filter's last pipe is taken out); while it is to be open, a link that fails, ends or can not be
 * opened is tried again after 2 s.
 */
public abstract class SerialSocketConnectionFilter
        extends Filter
{
    /** Pause before a link is opened again after it was closed, failed or could not be opened. */
    private static final long RETRY_MILLIS = 2000L;

    private static final BNLogger LOG = BNLoggerFactory.getLogger( SerialSocketConnectionFilter.class );

    /** Guards the link state below. */
    private final Object lock = new Object();

    private final Object writeLock = new Object();

    private byte[] tail;

    private boolean defaultOpen;

    private boolean openWanted;

    /** The link is not opened before this time (ms). */
    private long notBefore;

    /** Counts the closes, so that a link opened while a close came in is dropped. */
    private int closeCount;

    private boolean destroyed;

    private Thread linkThread;

    private volatile boolean linkUp;

    private volatile boolean answerPrevious;

    /**
     * @return the name of the link's setup element in the configuration
     */
    protected abstract String getSetupName();

    /**
     * Reads the link's own settings from its setup element.
     */
    protected abstract void configureLink( Element setup );

    /**
     * Called once, in prepareStart, before the link thread starts.
     */
    protected void startLink()
    {
    }

    /**
     * Opens the link; may block until the peer is there.
     * @throws IOException if the link can not be opened
     */
    protected abstract void openLink()
            throws IOException;

    /**
     * Reads what the link brings next into the buffer.
     * @return the number of bytes read, -1 when the link has ended
     * @throws IOException if the link failed or was closed
     */
    protected abstract int readLink( byte[] buffer )
            throws IOException;

    /**
     * Writes the bytes to the peer.
     * @throws IOException if there is no link or peer, or the write failed
     */
    protected abstract void writeLink( byte[] bytes )
            throws IOException;

    /**
     * Closes the link, if there is one, so that a blocked read ends; never blocks.
     */
    protected abstract void closeLink();

    /**
     * Called once, when the filter is destroyed, after closeLink.
     */
    protected void stopLink()
    {
    }

    /**
     * @return true if the link knows where to send a payload
     */
    protected boolean isPeerKnown()
    {
        return true;
    }

    @Override
    public void configure( String id, Node config )
    {
        super.configure( id, config );
        Element root = (Element) config;
        Element protocol = XMLUtil.getElementByTagName( root, "ProtocolSetup" );
        tail = ProtocolSyncUtil.extractSync( protocol.getAttribute( "tail" ) );
        if ( null == tail )
        {
            throw new IllegalArgumentException( "No ProtocolSetup/@tail for " + id );
        }
        Element setup = XMLUtil.getElementByTagName( root, getSetupName() );
        defaultOpen = Boolean.parseBoolean( setup.getAttribute( "defaultOpen" ) );
        openWanted = defaultOpen;
        configureLink( setup );
    }

    /**
     * Starts the link thread; the link opens now if it is default-open.
     */
    @Override
    public void prepareStart()
    {
        synchronized ( lock )
        {
            if ( null != linkThread || destroyed )
            {
                return;
            }
            startLink();
            linkThread = new Thread( this::runLink, "link-" + filterId );
            linkThread.setDaemon( true );
            linkThread.start();
        }
    }

    /**
     * Closes the link for good.
     */
    @Override
    public void prepareDestroy()
    {
        synchronized ( lock )
        {
            if ( destroyed )
            {
                return;
            }
            destroyed = true;
            linkUp = false;
            closeLink();
            stopLink();
            lock.notifyAll();
        }
    }

    /**
     * A filter without pipes is out of the network: its link is closed for good.
     */
    @Override
    protected void pipeRemoved()
    {
        if ( nextPipes.isEmpty() && previousPipes.isEmpty() )
        {
            prepareDestroy();
        }
    }

    /**
     * @return true while the link is open
     */
    public boolean isConnectionOk()
    {
        return linkUp;
    }

    /**
     * @return true while the link is open and knows its peer, so that a payload can be sent
     */
    public boolean isReadyToSendPayload()
    {
        return linkUp && isPeerKnown();
    }

    @Override
    public void fromNext( FilterEvent event )
    {
        handle( event.getEventData(), false );
    }

    @Override
    public void fromPrevious( FilterEvent event )
    {
        handle( event.getEventData(), true );
    }

    private void handle( Document doc, boolean fromPrevious )
    {
        String action = RequestResponseUtility.getRequestAction( doc );
        if ( "OpenConnection".equals( action ) )
        {
            synchronized ( lock )
            {
                openWanted = true;
                notBefore = 0L;
                lock.notifyAll();
            }
        }
        else if ( "CloseConnection".equals( action ) )
        {
            close( defaultOpen );
        }
        else if ( "ResetConnection".equals( action ) )
        {
            close( true );
        }
        else if ( null != action )
        {
            Element payload = XMLUtil.getFirstElementByTagName( doc, "Payload" );
            if ( null != payload )
            {
                write( payload.getTextContent().trim(), fromPrevious );
            }
        }
    }

    private void close( boolean reopen )
    {
        synchronized ( lock )
        {
            closeCount++;
            linkUp = false;
            closeLink();
            openWanted = reopen;
            notBefore = System.currentTimeMillis() + RETRY_MILLIS;
            lock.notifyAll();
        }
    }

    private void write( String hex, boolean fromPrevious )
    {
        answerPrevious = fromPrevious;
        try
        {
            byte[] bytes = SerialUtils.convertHexToByte( hex );
            synchronized ( writeLock )
            {
                writeLink( bytes );
            }
        }
        catch ( IOException | IllegalArgumentException e )
        {
            LOG.debug( filterId + ": payload not sent: " + e.getMessage() );
        }
    }

    private void runLink()
    {
        byte[] buffer = new byte[4096];
        int closes;
        while ( -1 != ( closes = awaitOpen() ) )
        {
            boolean opened;
            try
            {
                openLink();
                opened = true;
            }
            catch ( IOException e )
            {
                LOG.debug( filterId + ": link not opened: " + e.getMessage() );
                opened = false;
            }
            synchronized ( lock )
            {
                if ( !opened || closes != closeCount || destroyed )
                {
                    closeLink();
                    notBefore = System.currentTimeMillis() + RETRY_MILLIS;
                    continue;
                }
                linkUp = true;
            }
            readMessages( buffer );
            synchronized ( lock )
            {
                if ( closes == closeCount )
                {
                    // the link ended by itself
                    linkUp = false;
                    closeLink();
                    notBefore = System.currentTimeMillis() + RETRY_MILLIS;
                }
            }
        }
    }

    /**
     * Waits until the link is to be opened.
     * @return the close count at that time, or -1 once the filter is destroyed
     */
    private int awaitOpen()
    {
        synchronized ( lock )
        {
            try
            {
                while ( !destroyed )
                {
                    long wait = notBefore - System.currentTimeMillis();
                    if ( openWanted && wait <= 0L )
                    {
                        return closeCount;
                    }
                    lock.wait( openWanted ? wait : 0L );
                }
            }
            catch ( InterruptedException e )
            {
                // ends the link thread
            }
            return -1;
        }
    }

    private void readMessages( byte[] buffer )
    {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte last = tail[tail.length - 1];
        try
        {
            int count;
            while ( ( count = readLink( buffer ) ) >= 0 )
            {
                for ( int i = 0; i < count; i++ )
                {
                    message.write( buffer[i] );
                    if ( last == buffer[i] && ProtocolSyncUtil.endsWithTail( message.toByteArray(), tail ) )
                    {
                        deliver( message.toByteArray() );
                        message.reset();
                    }
                }
            }
        }
        catch ( IOException e )
        {
            // the link failed or was closed
        }
    }

    private void deliver( byte[] message )
    {
        try
        {
            Document doc = ProtocolSyncUtil.createPayloadDocument( PayloadType.BINARY,
                    SerialUtils.asHex( message, message.length ) );
            if ( answerPrevious )
            {
                dispatchPrevious( new FilterEvent( doc ) );
            }
            else
            {
                dispatchNext( new FilterEvent( doc ) );
            }
        }
        catch ( ParserConfigurationException | PipeException e )
        {
            LOG.debug( filterId + ": message not passed on: " + e.getMessage() );
        }
    }
}
