/*
 * Tests TCPConnectionFilter against a local SimpleTcpTestServer. Before each test, the port and
 * tail are read from tcpfiltersetup.xml, the server is started and given up to five seconds to
 * become ready, and then the filter is configured from the same document and polled for up to five
 * seconds until it connects. The server reads each request up to the tail and chooses its reply by
 * request length. Tests send named events, wait for one result, and compare it with reference
 * data. After each test the pipes are closed and the server is stopped.
 */
package test.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.filter.connection.TCPConnectionFilter;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolSyncUtil;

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
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import test.bruhnNewtech.sensorserver.filter.sensors.TestServer;

public class TCPConnectionFilterTest extends BasicTestFilter {

	private static XPath xPath = null;
	private int port = 0;
	/**
	 * Created fresh in initTest and stopped in finalizeTest, so each test gets its own server.
	 */
	private SimpleTcpTestServer testServer = null;

	/**
	 * @throws java.lang.Exception
	 */
	@BeforeClass
	public static final void initTestClass() throws Exception {
		xPath = XPathFactory.newInstance().newXPath();
	}

	@Before
	public final void initTest() throws Exception {

		Document configDoc = XMLUtil.parseDocument(new File(getInputDirectory(),
				"tcpfiltersetup.xml"));
		/* Set up test server */
		port = Integer.parseInt((String) xPath.evaluate("//Config/TCPSetup/@port", 
				configDoc, 
				XPathConstants.STRING));
		String tailString = (String) xPath.evaluate("//Config/ProtocolSetup/@tail", 
				configDoc, 
				XPathConstants.STRING);
		byte [] tail = ProtocolSyncUtil.extractSync(tailString);
		if (tail==null || tail.length == 0) {
			Assert.fail(String.format("Invalid value for parameter %1$s. \"%2$s\".", "tail", tailString));
		}
		// Read timeout 0 and a cap of 1,000,000 bytes per request.
		testServer = new SimpleTcpTestServer (port,
				0,
				1000000,
				tail);
		testServer.start();
		// wait returns either on a notify or after five seconds, so readiness is checked
		// explicitly afterwards.
		synchronized (testServer) {
			testServer.wait(5000L);
		}
		if (!testServer.isReady()) {
			Assert.fail(String.format("Unable to start test server on port %1$s after five seconds", port));
		}
		TCPConnectionFilter filterToBeTested = new TCPConnectionFilter();
		filterToBeTested.configure(String.format("test-%1$s", System.currentTimeMillis()), configDoc.getDocumentElement());
		setFilterToBeTested(filterToBeTested);
		
		long endWaitTime = System.currentTimeMillis() + 5000;
		// Polls every 100 ms for up to five seconds.
		while (!filterToBeTested.isConnectionOK() && System.currentTimeMillis()<endWaitTime) {
			Thread.sleep (100);
		}
		
		if (!filterToBeTested.isConnectionOK()) {
			Assert.fail("Unable to connect to server");
		}
	}
	
	@After
	public final void finalizeTest() throws Exception {
		closePipes();
		if (testServer != null) {
			testServer.stop();
		}
	}
	
	@Test
	public final void performNormalTest() throws Exception {
		sendEventAndWait("tcp_connection_filter_test_normal", 
				0,
				Direction.PREVIOUS,
				Direction.PREVIOUS,
				1,
				20000L);

		compareResultWithRef("tcp_connection_filter_test_normal",
				0, 
				Direction.PREVIOUS, 
				null, 
				false, 
				true
			);
	}
	
	@Test
	public final void performNormalTestWithMultipleRequests() throws Exception {
		// The same event and reference are sent twice, so the connection has to serve consecutive
		// requests.
		sendEventAndWait("tcp_connection_filter_test_normal", 
			0,
			Direction.PREVIOUS,
			Direction.PREVIOUS,
			1,
			20000L);

		compareResultWithRef("tcp_connection_filter_test_normal",
			0, 
			Direction.PREVIOUS, 
			null, 
			false, 
			true
		);
		sendEventAndWait("tcp_connection_filter_test_normal", 
				0,
				Direction.PREVIOUS,
				Direction.PREVIOUS,
				1,
				20000L);

		compareResultWithRef("tcp_connection_filter_test_normal",
			0, 
			Direction.PREVIOUS, 
			null, 
			false, 
			true
		);
		
	}
	
	
	@Test
	public final void performTestWithNoResponse() throws Exception {
		// Quiet mode is switched on for this test and switched off again at its end.
		testServer.setQuiet(true);
		
		sendEventAndWait("tcp_connection_filter_test_no_response",
				0,
				Direction.PREVIOUS,
				Direction.PREVIOUS,
				1,
				20000L);
		compareResultWithRef("tcp_connection_filter_test_no_response",
				0, 
				Direction.PREVIOUS, 
				null, 
				false, 
				true);
		testServer.setQuiet(false);		
	}

	@Test
	public final void performTestWithUnendingResponse() throws Exception {
		testServer.setQuiet(true);
		
		sendEventAndWait("tcp_connection_filter_test_unending_response",
				0,
				Direction.PREVIOUS,
				Direction.PREVIOUS,
				1,
				20000L);
		compareResultWithRef("tcp_connection_filter_test_unending_response",
				0, 
				Direction.PREVIOUS, 
				null, 
				false, 
				true);
		testServer.setQuiet(false);		
	}
	
	/**
	 * A class representing a test server that can communicate with the TCP connection filter.
	 */
	private static final class SimpleTcpTestServer extends TestServer {
		
		private int maxRequestSizeInBytes;
		private byte [] tail = null;
		
		/**
		 * Construct with specific port number and timeout.
		 * @param port Server port
		 * @param readTimeoutMillis Server socket read timeout in milliseconds
		 * @param maxRequestSizeInBytes Maximum number of bytes read for one request
		 * @param tail Byte sequence that ends a request
		 */ 
		public SimpleTcpTestServer (int port,
				int readTimeoutMillis,
				int maxRequestSizeInBytes,
				byte [] tail) {
			// The tail is copied, so later changes to the caller's array do not affect the server.
			super(String.format("tcp-test-at-%1$s", port), port, readTimeoutMillis, false);
			this.maxRequestSizeInBytes = maxRequestSizeInBytes;
			this.tail = Arrays.copyOf (tail, tail.length);
		}
		/**
		 * @see test.bruhnNewtech.sensorserver.filter.sensors.TestServer#getNextMessageFromClient(InputStream)
		 */
		@Override
		protected byte[] getNextMessageFromClient(InputStream in) throws IOException {
			// Example with tail CR LF: reading '$',1,2,CR,LF moves the tail index through
			// -1,-1,-1,0,1 and stops with 5 bytes; CR,CR,LF also stops, because the second CR
			// restarts the match at 0.
			int totalBytesRead = 0;
			/* Read until the tail is reached -OR- the maximum request size is exceeded. */
			ByteArrayOutputStream bytesRead = new ByteArrayOutputStream();
			try {
				// Reading stops once every tail byte has matched in sequence; on a mismatch, the byte
				// is checked again as the first tail byte.
				int finalTailIndex = tail.length-1;
				int currentTailIndex = -1;
				while (currentTailIndex<finalTailIndex) {
					int iRead = in.read();
					byte bRead;
					totalBytesRead++;
					// End of stream before the tail throws, and the partly read bytes are lost.
					if (iRead == -1) {
						throw new IOException ("Premature end-of-stream reached");
					}
					bRead = (byte) iRead;
					// The byte past the cap is read and counted but not stored, so at most
					// maxRequestSizeInBytes bytes are returned.
					if (totalBytesRead > this.maxRequestSizeInBytes) {
						break;
					}
					bytesRead.write(bRead);
					if (this.tail[currentTailIndex+1] == bRead) {
						currentTailIndex++;
					} else {
						currentTailIndex = (this.tail[0] == bRead) ? 0 : -1;
					}
				}
			} catch (SocketTimeoutException e) {
				/* On read timeout, just return what has been read. */
			}
			// Also reached after a read timeout, in which case only the bytes read so far are
			// returned.
			byte [] result = bytesRead.toByteArray();
			return result;
		}
		@Override
		protected void handleClientMessageAndWriteResponse(byte[] requestMessage, OutputStream out)
				throws IOException {
			// A null or 5-byte request gets no reply, a 10-byte request gets an endless reply, a
			// 2-byte request gets 00 00 0A, and any other length gets 55 56 0A.
			if (requestMessage != null && requestMessage.length != 5) {
				if (requestMessage.length!= 10) {
					if (requestMessage.length==2) {
						out.write(new byte[]{0x00,0x00,0x0A});
					} else {
						out.write(new byte[]{0x55, 0x56, 0x0A});
					}
				} else {
					/* A 10-byte request gets a response that never ends */
					try {
						// Writes '=' every 10 ms until a write fails or the sleep is interrupted;
						// both end up in the catch-all handler.
						while (true) {
							out.write('=');
							Thread.sleep(10L);
						}
					} catch (Throwable t) {
						/* Do nothing */
					}
				}
			}
		}
		/* (non-Javadoc)
		 * @see test.bruhnNewtech.sensorserver.filter.sensors.TestServer#connectionAccepted()
		 */
		@Override
		protected void connectionAccepted() {
			//Do nothing
		}
		/* (non-Javadoc)
		 * @see test.bruhnNewtech.sensorserver.filter.sensors.TestServer#connectionClosed()
		 */
		@Override
		protected void connectionClosed() {
			//Do nothing
		}
	}
	

}
