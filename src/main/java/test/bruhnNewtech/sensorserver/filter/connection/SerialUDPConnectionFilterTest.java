/*
 * Tests a SerialUDPConnectionFilter against a local UDP client thread that echoes every datagram
 * it receives. Each test reads the UDP port and the protocol tail with XPath from an XML config,
 * configures and starts the filter from the same document, then starts a SimpleUDPTestClient aimed
 * at that port. Tests move the filter's connection through open, close and reset commands sent as
 * events, poll isConnectionOk until the expected state appears, and compare the filter's output
 * with reference data. The filter and client are kept in fields so tearDown can release them after
 * every test.
 */
package test.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.filter.connection.SerialUDPConnectionFilter;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolSyncUtil;
import com.bruhnNewtech.testutils.filter.ConditionMonitor;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

public class SerialUDPConnectionFilterTest extends BasicTestFilter {

	private static final String UDPINITIALTEST = "udpinitialtest";
	private static final String OPEN_CONNECTION_COMMAND = "connection_open_command";
	private static final String CLOSE_CONNECTION_COMMAND = "connection_close_command";
	private static final String RESET_CONNECTION_COMMAND = "connection_reset_command";
	private static final String NORMALTEST_1 = "serialtcp_connection_filter_test_normal_1";
	private static final String NORMALTEST_2 = "serialtcp_connection_filter_test_normal_2";
	private static final String DEFAULTOPEN_UDP_SERVER = "defaultopen_udp_server.xml";
	private static final String CLOSED_UDP_SERVER = "closed_udp_server.xml";
	/**
	 * Created once in setUpBeforeClass and reused by initTestServer for every config document.
	 */
	private static XPath xPath = null;
	/**
	 * Set by initTestServer; read by tearDown and, through getFilterToBeTested, by the anonymous
	 * ConditionMonitor.
	 */
	private SerialUDPConnectionFilter filterToBeTested;
	private int port;
	private SimpleUDPTestClient testClient;


	/**
	 * Selects which connection state waitForConnectionStateChange polls for.
	 */
	private enum ConnectionStateTestState {
		OPENCONNECTIONTEST,
		CLOSECONNECTIONTEST
	}

	/**
	 * @throws java.lang.Exception
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		xPath = XPathFactory.newInstance().newXPath();
	}

	/**
	 * @throws java.lang.Exception
	 */
	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	/**
	 * @throws java.lang.Exception
	 */
	@Before
	public void setUp() throws Exception {
		
	}

	/**
	 * @throws java.lang.Exception
	 */
	@After
	public void tearDown() throws Exception {
		// Also after a failed test, so the filter's port and the client's channel are released.
		if (filterToBeTested != null) {
			filterToBeTested.prepareDestroy();
		}
		if (testClient != null) {
			testClient.stopClient();
		}
	}
	
	/**
	 * Initialize Serial UDP test server to be tested with configuration file.
	 * @param configFileName Name of XML file with configuration
	 * @throws Exception
	 */
	private final void initTestServer(String configFileName, 
			boolean waitForOpen,
			Direction direction) throws Exception {
		
		// One document serves both sides: the port and tail it yields aim the client at the port
		// the filter is configured with.
		Document configDoc = XMLUtil.parseDocument(new File(getInputDirectory(),
				configFileName));
			// A missing port attribute evaluates to an empty string, so parseInt throws
			// NumberFormatException and the test errors here.
			port = Integer.parseInt((String) xPath.evaluate("//Config/UDPSetup/@port", 
					configDoc, 
					XPathConstants.STRING));
			String tailString = (String) xPath.evaluate("//Config/ProtocolSetup/@tail", 
					configDoc, 
					XPathConstants.STRING);
			// An empty or unparseable tail fails the test before any filter or client is created.
			byte [] tail = ProtocolSyncUtil.extractSync(tailString);
			if (tail==null || tail.length == 0) {
				Assert.fail(String.format("Invalid value for parameter %1$s. \"%2$s\".", "tail", tailString));
			}
			filterToBeTested = new SerialUDPConnectionFilter();
			// The id is "test-" followed by the current time in milliseconds, so each run gets a
			// distinct id.
			filterToBeTested.configure(String.format("test-%1$s", System.currentTimeMillis()), configDoc.getDocumentElement());
			setFilterToBeTested (filterToBeTested, direction);
			
			// The filter is started before the client thread, so the client only begins echoing
			// once the filter is running.
			filterToBeTested.prepareStart();
			// A 1000 ms read timeout and a 10000-byte buffer, which also caps the size of any
			// message passed to send.
			testClient = new SimpleUDPTestClient ("localhost", port, 1000, 10000, tail);
			testClient.start();
			if (waitForOpen) {
				// Polls every 100 ms for up to 10 seconds, about 100 checks, before failing.
				long endWaitTime = System.currentTimeMillis() + 10000L;
				while (!filterToBeTested.isConnectionOk() && System.currentTimeMillis()<endWaitTime) {
					Thread.sleep(100);
				}
				if (!filterToBeTested.isConnectionOk()) {
					Assert.fail("Unable to establish econnection");
				}
			}
	}
	
	/**
	 * Wait for the filter's connection to reach the state given by the test state.
	 * @param currentState State to wait for (open or closed)
	 * @param timeout
	 * @return True if the state was reached, false otherwise
	 */
	private boolean waitForConnectionStateChange (final ConnectionStateTestState currentState,
			long timeout) {
		
		// monitor(timeout) evaluates testCondition and its boolean result is returned; the
		// condition reads the filter through the getter each time, so it sees the current field.
		boolean connectionChanged = new ConditionMonitor() {
			
			@Override
			public boolean testCondition() {
				boolean conditionOk = false;
				// Any other state value leaves conditionOk false.
				if (ConnectionStateTestState.OPENCONNECTIONTEST.equals(currentState)) {
					conditionOk = getFilterToBeTested().isConnectionOk();
				} else if (ConnectionStateTestState.CLOSECONNECTIONTEST.equals(currentState)) {
					conditionOk = !getFilterToBeTested().isConnectionOk();
				}
				return conditionOk;
			}
		}.monitor(timeout);
		return connectionChanged;

	}
	/**
	 * Start test server, which should open serial connection.  Send message to it.  Filter should get message.
	 * @throws Exception
	 */
	@Test
	public void testNormalServer () throws Exception {
		// A five-byte message: '$', two data bytes, then CR LF.
		byte [] bin = new byte[]{(byte) '$', 0x01, 0x02, 0x0D, 0x0A};
		// The default-open config must open the connection on start, so initTestServer waits for
		// it.
		initTestServer (DEFAULTOPEN_UDP_SERVER, true, Direction.PREVIOUS);
		testClient.send(bin);
		// Waits up to one second for a single event in the PREVIOUS direction.
		waitForEvents(Direction.PREVIOUS, 1, 1000L);
		compareResultWithRef(UDPINITIALTEST, 0, Direction.PREVIOUS, null, false, false);
		filterToBeTested.prepareDestroy();
		testClient.stopClient();
	}
	
	/**
	 * Start test server with closed connection.  Send open connection command, send and receive a message,
	 * then close the connection, open it again and send and receive a message.
	 * @throws Exception
	 */
	@Test
	public final void testOpenCloseServer () throws Exception {
		byte [] bin = new byte[]{(byte) '$', 0x01, 0x02, 0x0D, 0x0A};
		// The closed config starts with no connection, so there is no wait; the next line checks
		// that it is indeed closed.
		initTestServer (CLOSED_UDP_SERVER, false, Direction.PREVIOUS);
		Assert.assertFalse("Connection open", filterToBeTested.isConnectionOk());
		sendEvent (OPEN_CONNECTION_COMMAND, Direction.PREVIOUS);
		// Discards documents gathered so far, so later checks see only what follows the command.
		this.clearDocumentsFromNextAndPrevious();
		Assert.assertTrue("Connection did not open", waitForConnectionStateChange(ConnectionStateTestState.OPENCONNECTIONTEST, 1000L));
		testClient.send(bin);
		waitForEvents(Direction.PREVIOUS, 1, 1000L);
		this.clearDocumentsFromNextAndPrevious();
		this.performSimpleTest(NORMALTEST_1, Direction.PREVIOUS, Direction.PREVIOUS, null, 5000L, false, false);
		this.clearDocumentsFromNextAndPrevious();
		sendEvent (CLOSE_CONNECTION_COMMAND, Direction.PREVIOUS);
		this.clearDocumentsFromNextAndPrevious();
		Assert.assertTrue("Connection did not close", waitForConnectionStateChange(ConnectionStateTestState.CLOSECONNECTIONTEST, 1000L));
		sendEvent (OPEN_CONNECTION_COMMAND, Direction.PREVIOUS);
		this.clearDocumentsFromNextAndPrevious();
		// Reopening is given 10 seconds, compared with 1 second for the first open.
		Assert.assertTrue("Connection did not open", waitForConnectionStateChange(ConnectionStateTestState.OPENCONNECTIONTEST, 10000L));
		testClient.send(bin);
		waitForEvents(Direction.PREVIOUS, 1, 1000L);
		this.clearDocumentsFromNextAndPrevious();
		this.performSimpleTest(NORMALTEST_2, Direction.PREVIOUS, Direction.PREVIOUS, null, 5000L, false, false);
		filterToBeTested.prepareDestroy();
		testClient.stopClient();
	}
	
	/**
	 * Start test server with closed connection.  Send open connection command, send and receive a message,
	 * then reset the connection, wait for it to close and reopen, and send and receive a message.
	 * @throws Exception
	 */
	@Test
	public final void testResetServer () throws Exception {
		byte [] bin = new byte[]{(byte) '$', 0x01, 0x02, 0x0D, 0x0A};
		initTestServer (CLOSED_UDP_SERVER, false, Direction.PREVIOUS);

		Assert.assertFalse("Connection not open", filterToBeTested.isConnectionOk());
		sendEvent (OPEN_CONNECTION_COMMAND, Direction.PREVIOUS);
		Assert.assertTrue("Connection did not open", waitForConnectionStateChange(ConnectionStateTestState.OPENCONNECTIONTEST, 10000L));
		this.clearDocumentsFromNextAndPrevious();
		testClient.send(bin);
		waitForEvents(Direction.PREVIOUS, 1, 1000L);
		this.clearDocumentsFromNextAndPrevious();
		this.performSimpleTest(NORMALTEST_1, Direction.PREVIOUS, Direction.PREVIOUS, null, 5000L, false, false);
		this.clearDocumentsFromNextAndPrevious();
		// A reset must first close and then reopen on its own; the close is checked before the
		// reopen, and the reopen is given up to 20 seconds.
		sendEvent (RESET_CONNECTION_COMMAND, Direction.PREVIOUS);
		Assert.assertTrue("Connection did not close", waitForConnectionStateChange(ConnectionStateTestState.CLOSECONNECTIONTEST, 10000L));
		Assert.assertTrue("Connection did not open", waitForConnectionStateChange(ConnectionStateTestState.OPENCONNECTIONTEST, 20000L));
		this.clearDocumentsFromNextAndPrevious();
		testClient.send(bin);
		waitForEvents(Direction.PREVIOUS, 1, 1000L);
		this.clearDocumentsFromNextAndPrevious();
		this.performSimpleTest(NORMALTEST_2, Direction.PREVIOUS, Direction.PREVIOUS, null, 5000L, false, false);
		filterToBeTested.prepareDestroy();
		testClient.stopClient();
	}
	
	
	/**
	 * Package-private accessor used by the anonymous ConditionMonitor in
	 * waitForConnectionStateChange.
	 */
	SerialUDPConnectionFilter getFilterToBeTested() {
		return this.filterToBeTested;
	}
	
	/**
	 * A client directed toward the UDP test server set up in this class.
	 * Echoes every received datagram back to its sender.
	 */
	private class SimpleUDPTestClient extends Thread {
		
		private DatagramChannel channel = null;
		private ByteBuffer inBuffer;
		private InetSocketAddress server;
		private int maxRequestSizeInBytes;
		
		public SimpleUDPTestClient (String host,
				int port,
				int readTimeoutMillis,
				int maxRequestSizeInBytes,
				byte [] tail) throws IOException {
			this.maxRequestSizeInBytes = maxRequestSizeInBytes;
			channel = DatagramChannel.open();
			channel.socket().setSoTimeout(readTimeoutMillis);
			// Binding to port 0 lets the system pick a free local port.
			channel.socket().bind(new InetSocketAddress(0));	
			inBuffer = ByteBuffer.allocate(maxRequestSizeInBytes);
			server = new InetSocketAddress(host, port);
		 }
		
		public void stopClient() {
			// DatagramChannel is interruptible: interrupting a thread blocked in receive closes
			// the channel and throws ClosedByInterruptException, which ends run.
			interrupt();
		}
		
		public void send(byte [] message) throws IOException {
			// A message longer than maxRequestSizeInBytes makes put throw BufferOverflowException;
			// flip then limits the send to the message's own bytes.
			ByteBuffer outBuffer = ByteBuffer.allocate (this.maxRequestSizeInBytes);
			outBuffer.put(message);
			outBuffer.flip();
			channel.send(outBuffer, server);
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			super.run();
			try {
				while (!isInterrupted()) {
					// clear makes the whole buffer available for each receive; a datagram larger
					// than the buffer is truncated by receive.
					this.inBuffer.clear();
					SocketAddress serverAdr = channel.receive(inBuffer);
					// flip limits the echo to the bytes just received.
					inBuffer.flip();
					channel.send(inBuffer, serverAdr);
				}
			} catch (IOException e) {
				// ClosedByInterruptException is the normal result of stopClient and is not
				// reported.
				if (!(e instanceof ClosedByInterruptException)) {
					System.out.println ("IOException: " + e.getMessage());
				}
			} finally {
				try {
					channel.close();
				} catch (IOException e) {
					System.out.println ("IOException (finally): " + e.getMessage());
				}
			}
		}
	}
}
