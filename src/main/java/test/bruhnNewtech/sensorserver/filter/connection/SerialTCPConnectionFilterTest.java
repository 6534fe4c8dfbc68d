/*
 * Tests SerialTCPConnectionFilter against a local echo peer on the port and message tail read from
 * an XML config. There are two setups. initTestClient starts an echo TestServer before configuring
 * the filter, while initTestServer configures the filter first and then starts an echo TestClient
 * that connects to localhost. Each test pushes named documents through performSimpleTest, sends
 * open, close or reset command events, and polls the filter's connection state through
 * ConditionMonitor until it changes or a timeout passes. finalizeTest runs after every test to
 * close pipes and stop whichever peer was created.
 */
package test.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.filter.connection.SerialTCPConnectionFilter;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolSyncUtil;
import com.bruhnNewtech.testutils.filter.ConditionMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import test.bruhnNewtech.sensorserver.filter.sensors.TestClient;
import test.bruhnNewtech.sensorserver.filter.sensors.TestServer;

public class SerialTCPConnectionFilterTest extends BasicTestFilter {
	/**
	 * Shared by both init methods to read the port and tail attributes; it is null until
	 * initTestClass has run.
	 */
	private static XPath xPath = null;
	private static final String DEFAULT_OPEN_CONFIG = "serialtcpconnection_defaultopen_portsetup.xml";
	private static final String CLOSED_CONFIG = "serialtcpconnection_closedonstart_portsetup.xml";
	private static final String NORMALTEST_1 = "serialtcp_connection_filter_test_normal_1";
	private static final String NORMALTEST_2 = "serialtcp_connection_filter_test_normal_2";
	private static final String OPEN_CONNECTION_COMMAND = "connection_open_command";
	private static final String CLOSE_CONNECTION_COMMAND = "connection_close_command";
	private static final String RESET_CONNECTION_COMMAND = "connection_reset_command";
	private static final String SERVER_DEFAULT_OPEN_CONFIG = "server_serialtcpconnection_defaultopen_portsetup.xml";
	private static final String SERVER_CLOSED_CONFIG = "server_serialtcpconnection_closedonstart_portsetup.xml";
	/**
	 * Set by whichever init method the test calls; the anonymous monitors read it through
	 * getFilterToBeTested.
	 */
	private SerialTCPConnectionFilter filterToBeTested = null;

	private int port = 0;
	/**
	 * Each test creates only one of these two peers, so the other stays null; finalizeTest relies
	 * on that to stop only the peer that exists.
	 */
	private SimpleTcpTestServer testServer  = null;
	private SimpleTcpTestClient testClient = null;

	/**
	 * Selects the condition that waitForConnectionStateChange polls.
	 */
	private enum ConnectionStateTestState {
		OPENCONNECTIONTEST,
		CLOSECONNECTIONTEST
	}

	@BeforeClass
	public static final void initTestClass() throws Exception {
		xPath = XPathFactory.newInstance().newXPath();
	}

	/**
	 * The config must hold a numeric TCPSetup port attribute, or parseInt throws. The echo server
	 * must report ready within the 5000 passed to monitor before the filter is configured, started
	 * and attached in the given direction. With waitForOpen the method polls every 100 ms for up
	 * to ten seconds and fails unless isConnectionOk is true. Without it, the caller must drive
	 * the connection open itself.
	 */
	public final void initTestClient(
		String configFileName, 
		boolean waitForOpen,
		Direction direction) throws Exception {
		Document configDoc = XMLUtil.parseDocument(new File(getInputDirectory(), configFileName));
		port = Integer.parseInt((String)xPath.evaluate(
			"//Config/TCPSetup/@port", 
			configDoc, 
			XPathConstants.STRING
		));
		final String tailString = (String)xPath.evaluate(
			"//Config/ProtocolSetup/@tail",
			configDoc, 
			XPathConstants.STRING
		); 
		// A null or empty tail fails the test here because the echo peers frame messages by it.
		// With length 0, finalTailIndex is -1, so their read loop never runs and every message
		// comes back empty.
		final byte[] tail = ProtocolSyncUtil.extractSync(tailString);
		if(tail == null || tail.length == 0) {
			Assert.fail(
				String.format(
					"Invalid value for parameter %1$s. \"%2$s\".", 
					"tail",
					tailString
				)
			);
		}

		// A read timeout of 0 is passed, and echoed messages are capped at 1000 bytes.
		testServer = new SimpleTcpTestServer(
			port, 
			0, 
			1000,
			tail
		);
		testServer.start();
		new ConditionMonitor() {
			@Override
			protected boolean testCondition() {
				return getTestServer().isReady();
			}
		}.monitor(5000);
		// The monitor's return value is not kept, so readiness is checked again before going on.
		if(!testServer.isReady()) {
			Assert.fail(String.format("Unable to start test server on port %1$s after five seconds", port));
		}
		filterToBeTested = new SerialTCPConnectionFilter();
		// A timestamp id gives each configured filter a distinct name across tests.
		filterToBeTested.configure(
			String.format("test-%1$s", System.currentTimeMillis()), 
			configDoc.getDocumentElement()
		);
		setFilterToBeTested(filterToBeTested, direction);
		filterToBeTested.prepareStart();
		if(waitForOpen) {
			// Wait ten seconds for connection to be established.
			final long endWaitTime = System.currentTimeMillis() + 10000;
			while(
				!filterToBeTested.isConnectionOk()
				&& (System.currentTimeMillis() < endWaitTime)
			) {
				Thread.sleep(100);
			}

			if(!filterToBeTested.isConnectionOk()) {
				Assert.fail("Unable to establish econnection");
			}
		}
	}

	/**
	 * Unlike initTestClient, the filter is configured and started before the echo client exists,
	 * and the client caps messages at 100000 bytes. With waitForOpen the client must become ready
	 * first, and then the filter is polled until it is both connected and ready to send payload.
	 * The final check fails only on isConnectionOk.
	 */
	public final void initTestServer(
		String configFileName, 
		boolean waitForOpen,
		Direction direction) throws Exception {
		Document configDoc = XMLUtil.parseDocument(new File(getInputDirectory(), configFileName));
		port = Integer.parseInt((String)xPath.evaluate(
			"//Config/TCPSetup/@port", 
			configDoc, 
			XPathConstants.STRING
		));

		final String tailString = (String)xPath.evaluate(
			"//Config/ProtocolSetup/@tail",
			configDoc, 
			XPathConstants.STRING
		); 
		final byte[] tail = ProtocolSyncUtil.extractSync(tailString);
		if(tail == null || tail.length == 0) {
			Assert.fail(
				String.format(
					"Invalid value for parameter %1$s. \"%2$s\".", 
					"tail",
					tailString
				)
			);
		}

		filterToBeTested = new SerialTCPConnectionFilter();
		filterToBeTested.configure(
			String.format("test-%1$s", System.currentTimeMillis()), 
			configDoc.getDocumentElement()
		);
		setFilterToBeTested(filterToBeTested, direction);
		filterToBeTested.prepareStart();
		testClient = new SimpleTcpTestClient(
			"localhost",
			port, 
			0, 
			100000,
			tail
		);
		testClient.start();
		if(waitForOpen) {
			new ConditionMonitor() {
				@Override
				protected boolean testCondition() {
					return getTestClient().isReady();
				}
			}.monitor(500000);
			if(!testClient.isReady()) {
				Assert.fail(String.format("Unable to connect client on port %1$s:%2$s after five seconds", "localhost", port));
			}
			
			// Wait ten seconds for connection to be established.
			final long endWaitTime = System.currentTimeMillis() + 10000;
			while(
				(
					!filterToBeTested.isConnectionOk()
					|| !filterToBeTested.isReadyToSendPayload()
				)
				&& (System.currentTimeMillis() < endWaitTime)
			) {
				Thread.sleep(100);
			}

			if(!filterToBeTested.isConnectionOk()) {
				Assert.fail("Unable to establish econnection");
			}
		}
	}

	/**
	 * Runs after each test, even one whose assertion failed. The pipes are closed before the peers
	 * are stopped.
	 */
	@After
	public final void finalizeTest() throws Exception {
		closePipes();
		if(testServer != null) {
			testServer.stop();
		}
		if(testClient != null) {
			testClient.stop();
		}
	}

	/**
	 * Returns the monitor's result: true once the condition holds within timeout.
	 * OPENCONNECTIONTEST requires isConnectionOk and isReadyToSendPayload together, while
	 * CLOSECONNECTIONTEST requires only isConnectionOk to be false. Any other state leaves the
	 * condition false for the whole timeout.
	 */
	private boolean waitForConnectionStateChange(
		final ConnectionStateTestState state,
		long timeout
	) {
		boolean connectionChanged = new ConditionMonitor() {
			@Override
			public boolean testCondition() {
				boolean conditionOk = false;
				if (ConnectionStateTestState.OPENCONNECTIONTEST.equals(state)) {
					conditionOk = getFilterToBeTested().isConnectionOk() && getFilterToBeTested().isReadyToSendPayload();
				} else if (ConnectionStateTestState.CLOSECONNECTIONTEST.equals(state)) {
					conditionOk = !getFilterToBeTested().isConnectionOk();
				}
				return conditionOk;
			}
		}.monitor(timeout);
		return connectionChanged;
	}

	/**
	 * Sends two named cases in turn through the PREVIOUS side with a 5000 timeout. Collected
	 * documents are cleared between the cases so the second one is judged on its own output.
	 */
	@Test
	public final void performNormalTest() throws Exception { 
		initTestClient(
			DEFAULT_OPEN_CONFIG, 
			true, 
			Direction.PREVIOUS
		);

		Assert.assertTrue(
			"Connection not open",
			filterToBeTested.isConnectionOk()
		);

		performSimpleTest(
			NORMALTEST_1, 
			Direction.PREVIOUS,
			Direction.PREVIOUS,
			null,
			5000, 
			false, 
			false
		);
		clearDocumentsFromNextAndPrevious();
		performSimpleTest(
			NORMALTEST_2, 
			Direction.PREVIOUS,
			Direction.PREVIOUS,
			null,
			5000, 
			false, 
			false
		);
		filterToBeTested.prepareDestroy();
		testServer.stop();
	}

	/**
	 * Same as performNormalTest, but the filter is attached and documents flow on the NEXT side.
	 */
	@Test
	public final void performNormalTestNext() throws Exception { 
		initTestClient(
			DEFAULT_OPEN_CONFIG, 
			true, 
			Direction.NEXT
		);

		Assert.assertTrue(
			"Connection not open",
			filterToBeTested.isConnectionOk()
		);

		performSimpleTest(
			NORMALTEST_1, 
			Direction.NEXT,
			Direction.NEXT,
			null,
			5000, 
			false, 
			false
		);
		clearDocumentsFromNextAndPrevious();
		performSimpleTest(
			NORMALTEST_2, 
			Direction.NEXT,
			Direction.NEXT,
			null,
			5000, 
			false, 
			false
		);
		filterToBeTested.prepareDestroy();
		testServer.stop();
	}
	
	/**
	 * No open command follows the close. The connection must drop within 10000 and then become
	 * usable again within 20000 by itself under the default-open config, before the second case is
	 * sent.
	 */
	@Test
	public final void performCloseAutoOpenTest() throws Exception {
		initTestClient(
				DEFAULT_OPEN_CONFIG, 
				true, 
				Direction.PREVIOUS
		);

		Assert.assertTrue(
				"Connection not open",
				filterToBeTested.isConnectionOk()
				);

		performSimpleTest(
				NORMALTEST_1, 
				Direction.PREVIOUS,
				Direction.PREVIOUS,
				null,
				5000, 
				false, 
				false
		);
		clearDocumentsFromNextAndPrevious();
		sendEvent(CLOSE_CONNECTION_COMMAND, Direction.PREVIOUS);
		clearDocumentsFromNextAndPrevious();
		Assert.assertTrue(
				"Connection did not close",
				waitForConnectionStateChange(ConnectionStateTestState.CLOSECONNECTIONTEST, 10000)
				);
		Assert.assertTrue(
				"Connection did not open",
				waitForConnectionStateChange(ConnectionStateTestState.OPENCONNECTIONTEST, 20000)
				);
		performSimpleTest(
				NORMALTEST_2, 
				Direction.PREVIOUS,
				Direction.PREVIOUS,
				null,
				5000, 
				false, 
				false
		);
		filterToBeTested.prepareDestroy();
		testServer.stop();
	}
	
	/**
	 * Open and close are each sent twice in a row, so a duplicate command must still leave the
	 * filter open or closed as expected. A single open after the close must then restore traffic
	 * for the second case.
	 */
	@Test
	public final void performOpenCloseTest() throws Exception { 
		initTestClient(
			CLOSED_CONFIG, 
			false, 
			Direction.PREVIOUS
		);

		Assert.assertFalse(
			"Connection not open",
			filterToBeTested.isConnectionOk()
		);

		sendEvent(OPEN_CONNECTION_COMMAND, Direction.PREVIOUS);
		sendEvent(OPEN_CONNECTION_COMMAND, Direction.PREVIOUS);
		clearDocumentsFromNextAndPrevious();
		// The open wait here is 1000000, far longer than the later 20000 reopen wait.
		Assert.assertTrue(
			"Connection did not open",
			waitForConnectionStateChange(ConnectionStateTestState.OPENCONNECTIONTEST, 1000000)
		);
		performSimpleTest(
			NORMALTEST_1, 
			Direction.PREVIOUS,
			Direction.PREVIOUS,
			null,
			5000, 
			false, 
			false
		);
		clearDocumentsFromNextAndPrevious();
		sendEvent(CLOSE_CONNECTION_COMMAND, Direction.PREVIOUS);
		sendEvent(CLOSE_CONNECTION_COMMAND, Direction.PREVIOUS);
		clearDocumentsFromNextAndPrevious();
		Assert.assertTrue(
			"Connection did not close",
			waitForConnectionStateChange(ConnectionStateTestState.CLOSECONNECTIONTEST, 10000)
		);
		sendEvent(OPEN_CONNECTION_COMMAND, Direction.PREVIOUS);
		clearDocumentsFromNextAndPrevious();
		Assert.assertTrue(
			"Connection did not open",
			waitForConnectionStateChange(ConnectionStateTestState.OPENCONNECTIONTEST, 20000)
		);
		performSimpleTest(
			NORMALTEST_2, 
			Direction.PREVIOUS,
			Direction.PREVIOUS,
			null,
			5000, 
			false, 
			false
		);
		filterToBeTested.prepareDestroy();
		testServer.stop();
	}

	/**
	 * Starts closed and opens with a single command. The two reset events sent after the first
	 * case must produce a close followed by a reopen within 20000.
	 */
	@Test
	public final void performResetTest() throws Exception { 
		initTestClient(
			CLOSED_CONFIG, 
			false, 
			Direction.PREVIOUS
		);

		Assert.assertFalse(
			"Connection not open",
			filterToBeTested.isConnectionOk()
		);

		sendEvent(OPEN_CONNECTION_COMMAND, Direction.PREVIOUS);
		Assert.assertTrue(
			"Connection did not open",
			waitForConnectionStateChange(ConnectionStateTestState.OPENCONNECTIONTEST, 10000)
		);
		clearDocumentsFromNextAndPrevious();
		performSimpleTest(
			NORMALTEST_1, 
			Direction.PREVIOUS,
			Direction.PREVIOUS,
			null,
			5000, 
			false, 
			false
		);
		clearDocumentsFromNextAndPrevious();
		sendEvent(RESET_CONNECTION_COMMAND, Direction.PREVIOUS);
		sendEvent(RESET_CONNECTION_COMMAND, Direction.PREVIOUS);

		Assert.assertTrue(
			"Connection did not close",
			waitForConnectionStateChange(ConnectionStateTestState.CLOSECONNECTIONTEST, 10000)
		);
		Assert.assertTrue(
			"Connection did not open",
			waitForConnectionStateChange(ConnectionStateTestState.OPENCONNECTIONTEST, 20000)
		);
		clearDocumentsFromNextAndPrevious();
		performSimpleTest(
			NORMALTEST_2, 
			Direction.PREVIOUS,
			Direction.PREVIOUS,
			null,
			5000, 
			false, 
			false
		);
		filterToBeTested.prepareDestroy();
		testServer.stop();
	}

	/**
	 * Server-side version of performNormalTest; the first case is given 500000 instead of 5000.
	 */
	@Test
	public final void performNormalServerTest() throws Exception { 
		initTestServer(
			SERVER_DEFAULT_OPEN_CONFIG, 
			true, 
			Direction.PREVIOUS
		);

		Assert.assertTrue(
			"Connection not open",
			filterToBeTested.isConnectionOk()
		);

		performSimpleTest(
			NORMALTEST_1, 
			Direction.PREVIOUS,
			Direction.PREVIOUS,
			null,
			500000, 
			false, 
			false
		);
		clearDocumentsFromNextAndPrevious();
		performSimpleTest(
			NORMALTEST_2, 
			Direction.PREVIOUS,
			Direction.PREVIOUS,
			null,
			5000, 
			false, 
			false
		);
		filterToBeTested.prepareDestroy();
		testClient.stop();
	}

	/**
	 * Server-side open, close, open cycle with one command each. The first open and the close must
	 * complete within 1000.
	 */
	@Test
	public final void performOpenCloseServerTest() throws Exception { 
		initTestServer(
			SERVER_CLOSED_CONFIG, 
			false, 
			Direction.PREVIOUS
		);

		Assert.assertFalse(
			"Connection open",
			filterToBeTested.isConnectionOk()
		);

		sendEvent(OPEN_CONNECTION_COMMAND, Direction.PREVIOUS);
		clearDocumentsFromNextAndPrevious();
		Assert.assertTrue(
			"Connection did not open",
			waitForConnectionStateChange(ConnectionStateTestState.OPENCONNECTIONTEST, 1000)
		);
		performSimpleTest(
			NORMALTEST_1, 
			Direction.PREVIOUS,
			Direction.PREVIOUS,
			null,
			5000, 
			false, 
			false
		);
		clearDocumentsFromNextAndPrevious();
		sendEvent(CLOSE_CONNECTION_COMMAND, Direction.PREVIOUS);
		clearDocumentsFromNextAndPrevious();
		Assert.assertTrue(
			"Connection did not close",
			waitForConnectionStateChange(ConnectionStateTestState.CLOSECONNECTIONTEST, 1000)
		);
		sendEvent(OPEN_CONNECTION_COMMAND, Direction.PREVIOUS);
		clearDocumentsFromNextAndPrevious();
		Assert.assertTrue(
			"Connection did not open",
			waitForConnectionStateChange(ConnectionStateTestState.OPENCONNECTIONTEST, 10000)
		);
		performSimpleTest(
			NORMALTEST_2, 
			Direction.PREVIOUS,
			Direction.PREVIOUS,
			null,
			5000, 
			false, 
			false
		);
		filterToBeTested.prepareDestroy();
		testClient.stop();
	}
	/**
	 * Server-side reset with a single reset event, which must close the connection within 10000
	 * and reopen it within 20000.
	 */
	@Test
	public final void performResetServerTest() throws Exception { 
		initTestServer(
			SERVER_CLOSED_CONFIG, 
			false, 
			Direction.PREVIOUS
		);

		Assert.assertFalse(
			"Connection not open",
			filterToBeTested.isConnectionOk()
		);

		sendEvent(OPEN_CONNECTION_COMMAND, Direction.PREVIOUS);
		Assert.assertTrue(
			"Connection did not open",
			waitForConnectionStateChange(ConnectionStateTestState.OPENCONNECTIONTEST, 10000)
		);
		clearDocumentsFromNextAndPrevious();
		performSimpleTest(
			NORMALTEST_1, 
			Direction.PREVIOUS,
			Direction.PREVIOUS,
			null,
			5000, 
			false, 
			false
		);
		clearDocumentsFromNextAndPrevious();
		sendEvent(RESET_CONNECTION_COMMAND, Direction.PREVIOUS);

		Assert.assertTrue(
			"Connection did not close",
			waitForConnectionStateChange(ConnectionStateTestState.CLOSECONNECTIONTEST, 10000)
		);
		Assert.assertTrue(
			"Connection did not open",
			waitForConnectionStateChange(ConnectionStateTestState.OPENCONNECTIONTEST, 20000)
		);
		clearDocumentsFromNextAndPrevious();
		performSimpleTest(
			NORMALTEST_2, 
			Direction.PREVIOUS,
			Direction.PREVIOUS,
			null,
			5000, 
			false, 
			false
		);
		filterToBeTested.prepareDestroy();
		testClient.stop();
	}

	/**
	 * Package-private accessors, so the anonymous ConditionMonitor subclasses can read the current
	 * fields when they poll.
	 */
	SerialTCPConnectionFilter getFilterToBeTested() {
		return filterToBeTested;
	}

	SimpleTcpTestServer getTestServer() {
		return testServer;
	}

	SimpleTcpTestClient getTestClient() {
		return testClient;
	}

	/**
	 * Echo server that splits the incoming stream into messages ending in the tail bytes and
	 * writes each message straight back.
	 */
	private static final class SimpleTcpTestServer extends TestServer {
		private int maxRequestSizeInBytes = 0;
		private byte[] tail = null;
	
		public SimpleTcpTestServer(int port, int readTimeoutMillis, int maxRequestSizeInBytes, byte[] tail) {
			super(String.format("tcp-test-at-%1$s", port), port, readTimeoutMillis, false);
			this.maxRequestSizeInBytes = maxRequestSizeInBytes;
			// The tail is copied so that the caller's array and the framing state are separate.
			this.tail = Arrays.copyOf(tail, tail.length);
		}

		@Override
		protected byte[] getNextMessageFromClient(InputStream in) throws IOException {
			int totalBytesRead = 0;
			ByteArrayOutputStream bytesRead = new ByteArrayOutputStream();
			try {
				int currentTailIndex = -1;
				int finalTailIndex = tail.length - 1;
				byte bRead = 0;
				while(currentTailIndex < finalTailIndex) {
					int iRead = in.read();
					totalBytesRead++;
					// End of stream throws, and any bytes already buffered for this message are
					// discarded.
					if(iRead == -1) {
						throw new IOException("Premature end-of-stream reached");
					}
					bRead = (byte)iRead;
					// The byte that pushes the count past the cap is read but not kept. With a cap
					// of 1000, byte 1001 is dropped and the first 1000 are returned without a
					// tail.
					if(totalBytesRead > maxRequestSizeInBytes) {
						break;
					}
					bytesRead.write(bRead);
					if(tail[currentTailIndex + 1] == bRead) {
						currentTailIndex++;
					} else {
						currentTailIndex = -1;
					}
				}
			} catch(SocketTimeoutException e) {
				// Fall through...
			}
			// After a socket timeout this holds whatever arrived before it, possibly nothing.
			byte[] result = bytesRead.toByteArray();
			return result;
		}

		/**
		 * Returns the framed request unchanged, so the filter receives exactly the bytes it sent.
		 */
		@Override
		protected void handleClientMessageAndWriteResponse(byte[] requestMessage, OutputStream out) throws IOException {
			// Echo it back to them...
			if(requestMessage != null) {
				out.write(requestMessage);
			}
		}

		@Override
		protected void connectionAccepted() {
			// Nothing.
		}

		@Override
		protected void connectionClosed() {
			// Nothing.
		}
	}

	/**
	 * Client-side twin of SimpleTcpTestServer. It uses the same tail framing, byte cap and echo,
	 * and connects to host:port instead of listening.
	 */
	private static final class SimpleTcpTestClient extends TestClient {
		private int maxRequestSizeInBytes = 0;
		private byte[] tail = null;
	
		public SimpleTcpTestClient(String host, int port, int readTimeoutMillis, int maxRequestSizeInBytes, byte[] tail) {
			super(String.format("tcp-test-at-%1$s:%2$s", host, port), host, port, readTimeoutMillis, false);
			this.maxRequestSizeInBytes = maxRequestSizeInBytes;
			this.tail = Arrays.copyOf(tail, tail.length);
		}
	
		@Override
		protected byte[] getNextMessageFromServer(InputStream in) throws IOException {
			int totalBytesRead = 0;
			ByteArrayOutputStream bytesRead = new ByteArrayOutputStream();
			try {
				int currentTailIndex = -1;
				int finalTailIndex = tail.length - 1;
				byte bRead = 0;
				while(currentTailIndex < finalTailIndex) {
					int iRead = in.read();
					totalBytesRead++;
					if(iRead == -1) {
						throw new IOException("Premature end-of-stream reached");
					}
					bRead = (byte)iRead;
					if(totalBytesRead > maxRequestSizeInBytes) {
						break;
					}
					bytesRead.write(bRead);
					if(tail[currentTailIndex + 1] == bRead) {
						currentTailIndex++;
					} else {
						currentTailIndex = -1;
					}
				}
			} catch(SocketTimeoutException e) {
				// Fall through...
			}
			byte[] result = bytesRead.toByteArray();
			return result;
		}

		/**
		 * Echoes the server's framed message back unchanged.
		 */
		@Override
		protected void handleServerMessageAndWriteResponse(byte[] requestMessage, OutputStream out) throws IOException {
			// Echo it back to them...
			if(requestMessage != null) {
				out.write(requestMessage);
			}
		}

		@Override
		protected void connectionAccepted() {
			// Nothing.
		}

		@Override
		protected void connectionClosed() {
			// Nothing.
		}
	}
}
