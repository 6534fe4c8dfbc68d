package com.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolPayLoadEvent;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolTimeListener;
import com.bruhnNewtech.serialio.SerialIOConnection;
import com.bruhnNewtech.serialio.SerialIOConnectionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Modbus RTU slave on a serial port. Configuration:
 * <pre>
 * &lt;Config deviceAddress="0x01"&gt;
 *   &lt;ConnectionParam comport="COM2" baudrate="9600" databits="8" stopbits="1" parity="0"/&gt;
 *   &lt;ReadRegisters startAddress="0x5000" noOfRegisters="0x0C"/&gt;
 *   &lt;WriteRegisters startAddress="0x5100" noOfRegisters="0x08"/&gt;
 * &lt;/Config&gt;
 * </pre>
 * A master reads the read registers (function 0x03) and writes the write registers (0x10); each
 * write is answered and then reported next as a Broadcast whose Reading holds all the write
 * registers as hex. Requests from next keep the read registers current:
 * <code>&lt;RegisterUpdate type="read" startAddress="0x5000" noOfRegisters="0x01"&gt;0001&lt;/RegisterUpdate&gt;</code>.
 * Other functions get exception 0x01, addresses outside the registers exception 0x02; frames for
 * other addresses, or with a bad length or CRC, are ignored. The port and the sender's thread are
 * released by {@link #cleanUp()}, or when the filter's last pipe is removed.
 */
public class ModbusConnectionFilter
        extends Filter
{
    private static final BNLogger LOGGER = BNLoggerFactory.getLogger( ModbusConnectionFilter.class );

    private static final int READ_HOLDING_REGISTERS = 0x03;

    private static final int WRITE_MULTIPLE_REGISTERS = 0x10;

    private static final byte ILLEGAL_FUNCTION = 0x01;

    private static final byte ILLEGAL_DATA_ADDRESS = 0x02;

    /** The silence after a request that ends its frame. */
    private static final int FRAME_SILENCE_MILLIS = 20;

    private Element config;

    private int deviceAddress;

    private RegisterStore registerStore;

    private Sender sender;

    public ModbusConnectionFilter()
    {
    }

    public ModbusConnectionFilter( String id )
    {
        filterId = id;
    }

    @Override
    public void configure( String id, Node config )
    {
        super.configure( id, config );
        this.config = (Element) config;
        deviceAddress = Integer.decode( this.config.getAttribute( "deviceAddress" ) );
        Element read = XMLUtil.getElementByTagName( this.config, "ReadRegisters" );
        Element write = XMLUtil.getElementByTagName( this.config, "WriteRegisters" );
        registerStore = new RegisterStore( Integer.decode( read.getAttribute( "startAddress" ) ),
                Integer.decode( read.getAttribute( "noOfRegisters" ) ),
                Integer.decode( write.getAttribute( "startAddress" ) ),
                Integer.decode( write.getAttribute( "noOfRegisters" ) ) );
        try
        {
            initialize();
        }
        catch ( IOException e )
        {
            LOGGER.fatal( filterId + " can not start", e );
        }
    }

    /**
     * Starts a {@link Sender} on its own thread and waits until it has opened the port.
     * @throws IOException if it can not open the port; an unchecked failure of the start is
     *         thrown as it is
     */
    protected void initialize()
            throws IOException
    {
        Sender starting = new Sender( filterId );
        Thread thread = new Thread( starting, "Modbus sender " + filterId );
        thread.setDaemon( true );
        thread.start();
        try
        {
            starting.started.get();
        }
        catch ( ExecutionException e )
        {
            if ( e.getCause() instanceof IOException )
            {
                throw (IOException) e.getCause();
            }
            if ( e.getCause() instanceof Error )
            {
                throw (Error) e.getCause();
            }
            throw (RuntimeException) e.getCause();
        }
        catch ( InterruptedException e )
        {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException( "Start of " + filterId + " interrupted" );
        }
    }

    protected RegisterStore getRegisterStore()
    {
        return registerStore;
    }

    /**
     * Hands the requests to the sender, which applies their register updates.
     */
    @Override
    public void fromNext( FilterEvent event )
    {
        sender.addWork( event.getEventData() );
    }

    /**
     * Nothing lies previous of a connection.
     */
    @Override
    public void fromPrevious( FilterEvent event )
    {
    }

    /**
     * Closes the port and ends the sender's thread.
     */
    public void cleanUp()
    {
        if ( null != sender )
        {
            sender.close();
        }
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
     * Answers a request frame of the master.
     */
    protected void payLoadReady( ProtocolPayLoadEvent payLoadEvent )
    {
        byte[] frame = payLoadEvent.getPayLoad();
        if ( frame.length < 4 || ( frame[0] & 0xFF ) != deviceAddress )
        {
            return;
        }
        int function = frame[1] & 0xFF;
        if ( READ_HOLDING_REGISTERS == function && 8 == frame.length && hasValidCRC( frame ) )
        {
            byte[] values = registerStore.read( toInt( frame, 2 ), toInt( frame, 4 ) );
            if ( null == values )
            {
                writeException( frame, ILLEGAL_DATA_ADDRESS );
                return;
            }
            byte[] reply = Arrays.copyOf( frame, 3 + values.length );
            reply[2] = (byte) values.length;
            System.arraycopy( values, 0, reply, 3, values.length );
            writePayLoad( reply );
        }
        else if ( WRITE_MULTIPLE_REGISTERS == function && frame.length > 9
                && 2 * toInt( frame, 4 ) == ( frame[6] & 0xFF ) && frame.length == 9 + ( frame[6] & 0xFF )
                && hasValidCRC( frame ) )
        {
            byte[] writeRegisters = registerStore.write( toInt( frame, 2 ), toInt( frame, 4 ),
                    Arrays.copyOfRange( frame, 7, frame.length - 2 ) );
            if ( null == writeRegisters )
            {
                writeException( frame, ILLEGAL_DATA_ADDRESS );
                return;
            }
            writePayLoad( Arrays.copyOf( frame, 6 ) );
            reportWriteRegisters( writeRegisters );
        }
        else if ( READ_HOLDING_REGISTERS != function && WRITE_MULTIPLE_REGISTERS != function
                && hasValidCRC( frame ) )
        {
            writeException( frame, ILLEGAL_FUNCTION );
        }
    }

    private void writeException( byte[] frame, byte code )
    {
        writePayLoad( new byte[] { frame[0], (byte) ( 0x80 | frame[1] ), code } );
    }

    /**
     * Writes the message with its CRC.
     */
    protected void writePayLoad( byte[] message )
    {
        byte[] crc = crc( message, message.length );
        byte[] frame = Arrays.copyOf( message, message.length + 2 );
        frame[message.length] = crc[1];
        frame[message.length + 1] = crc[0];
        write( frame );
    }

    /**
     * Writes a frame to the port, through the sender.
     */
    protected void write( byte[] frame )
    {
        sender.write( frame );
    }

    private static boolean hasValidCRC( byte[] frame )
    {
        byte[] crc = crc( frame, frame.length - 2 );
        return frame[frame.length - 2] == crc[1] && frame[frame.length - 1] == crc[0];
    }

    private static byte[] crc( byte[] bytes, int length )
    {
        ModbusCRC16 crc = new ModbusCRC16();
        crc.update( bytes, 0, length );
        return crc.getByteArray();
    }

    private static int toInt( byte[] frame, int offset )
    {
        return ( frame[offset] & 0xFF ) << 8 | frame[offset + 1] & 0xFF;
    }

    private void reportWriteRegisters( byte[] writeRegisters )
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element broadcast = doc.createElement( "Broadcast" );
            broadcast.setAttribute( "filterId", filterId );
            broadcast.setAttribute( "messageId", RequestResponseUtility.newMessageId() );
            broadcast.setAttribute( "time", RequestResponseUtility.getTimeStamp() );
            Element sensorData = doc.createElement( "SensorData" );
            sensorData.setAttribute( "id", filterId );
            sensorData.setAttribute( "time", broadcast.getAttribute( "time" ) );
            Element reading = doc.createElement( "Reading" );
            reading.setAttribute( "startAddress", String.format( "0x%04X", registerStore.writeStart ) );
            reading.setAttribute( "noOfRegisters", String.format( "0x%02X", writeRegisters.length / 2 ) );
            reading.setAttribute( "time", broadcast.getAttribute( "time" ) );
            reading.setTextContent( SerialUtils.asHex( writeRegisters, writeRegisters.length ) );
            doc.appendChild( broadcast ).appendChild( doc.createElement( "Payload" ) ).appendChild( sensorData )
                    .appendChild( reading );
            dispatchNext( new FilterEvent( doc ) );
        }
        catch ( ParserConfigurationException | PipeException e )
        {
            LOGGER.debug( filterId + ": write registers not reported: " + e );
        }
    }

    /**
     * The port side of the slave: opens the port (see {@link #initialize(Element)}), writes the
     * replies, and applies the register updates handed to it in its own thread. A new sender
     * serves the filter in place of the one before.
     */
    protected class Sender
            implements Runnable
    {
        protected RegisterStore registerStore;

        private final String filterId;

        private final BlockingQueue<Document> work = new LinkedBlockingQueue<Document>();

        /** Done once initialize has run. */
        private final CompletableFuture<Void> started = new CompletableFuture<Void>();

        private SerialIOConnection connection;

        private volatile Thread runner;

        private volatile boolean closed;

        /**
         * @param filterId the id of the filter served, for the log
         */
        protected Sender( String filterId )
        {
            this.filterId = filterId;
            sender = this;
        }

        /**
         * Takes the filter's register store and opens the port of the configuration, whose frames
         * go to the filter's payLoadReady.
         * @throws IOException if the port can not be opened
         */
        public void initialize( Element configuration )
                throws IOException
        {
            registerStore = getRegisterStore();
            ProtocolTimeListener listener = new ProtocolTimeListener( FRAME_SILENCE_MILLIS );
            listener.setPayloadListener( ModbusConnectionFilter.this::payLoadReady );
            connection = SerialConnectionFilter.createConnection( configuration );
            try
            {
                connection.openConnection( listener );
            }
            catch ( SerialIOConnectionException e )
            {
                throw new IOException( e.getMessage(), e );
            }
        }

        protected void write( byte[] data )
        {
            connection.write( data );
        }

        /**
         * Ends the sender's thread and closes the port; a port opened after this is closed by the
         * thread itself.
         */
        protected synchronized void close()
        {
            closed = true;
            if ( null != runner )
            {
                runner.interrupt();
            }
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

        /**
         * Queues a request; its RegisterUpdate elements are applied in the sender's thread.
         */
        public void addWork( Document request )
        {
            work.add( request );
        }

        /**
         * Initializes, then applies the queued register updates in order until closed.
         */
        @Override
        public void run()
        {
            runner = Thread.currentThread();
            try
            {
                initialize( config );
                started.complete( null );
            }
            catch ( Throwable e )
            {
                started.completeExceptionally( e );
                return;
            }
            try
            {
                while ( !closed )
                {
                    update( work.take() );
                }
            }
            catch ( InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
            close();
        }

        private void update( Document request )
        {
            NodeList updates = request.getElementsByTagName( "RegisterUpdate" );
            for ( int i = 0; i < updates.getLength(); i++ )
            {
                Element update = (Element) updates.item( i );
                try
                {
                    if ( "read".equals( update.getAttribute( "type" ) )
                            && !registerStore.update( Integer.decode( update.getAttribute( "startAddress" ) ),
                                    Integer.decode( update.getAttribute( "noOfRegisters" ) ),
                                    SerialUtils.convertHexToByte( update.getTextContent().trim() ) ) )
                    {
                        LOGGER.debug( filterId + ": update outside the read registers dropped" );
                    }
                }
                catch ( IllegalArgumentException e )
                {
                    LOGGER.debug( filterId + ": bad register update dropped: " + e );
                }
            }
        }
    }

    /**
     * The values of the read and the write registers, two bytes a register, high byte first.
     */
    protected static final class RegisterStore
    {
        private final int readStart;

        private final byte[] readValues;

        private final int writeStart;

        private final byte[] writeValues;

        RegisterStore( int readStart, int readCount, int writeStart, int writeCount )
        {
            this.readStart = readStart;
            this.readValues = new byte[2 * readCount];
            this.writeStart = writeStart;
            this.writeValues = new byte[2 * writeCount];
        }

        /**
         * @return the values of the read registers asked for, or null if not all are read registers
         */
        synchronized byte[] read( int start, int count )
        {
            return holds( readStart, readValues, start, count )
                    ? Arrays.copyOfRange( readValues, 2 * ( start - readStart ), 2 * ( start - readStart + count ) )
                    : null;
        }

        /**
         * Sets read registers.
         * @return false if not all are read registers, or the values are short
         */
        synchronized boolean update( int start, int count, byte[] values )
        {
            return put( readStart, readValues, start, count, values );
        }

        /**
         * Sets write registers.
         * @return the values of all the write registers, or null if not all set are write registers
         */
        synchronized byte[] write( int start, int count, byte[] values )
        {
            return put( writeStart, writeValues, start, count, values ) ? writeValues.clone() : null;
        }

        private static boolean holds( int first, byte[] registers, int start, int count )
        {
            return count > 0 && start >= first && start + count <= first + registers.length / 2;
        }

        private static boolean put( int first, byte[] registers, int start, int count, byte[] values )
        {
            if ( !holds( first, registers, start, count ) || values.length < 2 * count )
            {
                return false;
            }
            System.arraycopy( values, 0, registers, 2 * ( start - first ), 2 * count );
            return true;
        }
    }
}
