/*
 * Tests a SerialConnectionFilter over a real serial link: a second SerialIOConnection on COM1
 * writes test data or reads what the filter sends, while the filter, configured from XML, is piped
 * into a ParserTestFilter. The parser reports back through the static counter and payload setters
 * here, and COM1 input reaches this class through payLoadReady. Each test builds the filters,
 * opens COM1 and sends. It then polls once a second on a single-thread scheduler until a static
 * condition holds or a timeout ends, and finally unlinks the pipe and closes COM1. The static
 * fields are read and written by JUnit's thread, the polling thread and the serial callbacks.
 */
package test.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.SimplePipe;
import com.bruhnNewtech.sensorserver.filter.connection.SerialConnectionFilter;
import com.bruhnNewtech.sensorserver.filter.connection.SerialUtils;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolDefaultListener;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolPayLoadEvent;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolPayLoadListener;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolTimeListener;
import com.bruhnNewtech.serialio.SerialIOConnection;
import com.bruhnNewtech.serialio.SerialIOConnectionException;
import com.bruhnNewtech.testutils.DocumentTestUtil;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.comm.SerialPort;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SerialConnectionFilterTest implements ProtocolPayLoadListener {

	/**
	 * Relative to the working directory the tests are started from, so the XML files resolve only
	 * from a directory that contains this path.
	 */
	private final static String PACKAGE_DIRECTORY_NAME = "./source/test/bruhnNewtech/sensorserver/filter/connection"; //$NON-NLS-1$
	/**
	 * The configuration file to use with this test.
	 */
	private final static String SERIALSETUP_FILE = PACKAGE_DIRECTORY_NAME
			+ "/portsetup.xml"; //$NON-NLS-1$
	/**
	 * The configuration file to use with the binary test.
	 */
	private final static String BINARYSETUP_FILE = PACKAGE_DIRECTORY_NAME
			+ "/binaryportsetup.xml"; //$NON-NLS-1$

	/**
	 * Also relative to the working directory; sendPayloadTest feeds it to the filter as an event
	 * and expects TESTPAYLOAD to arrive on COM1.
	 */
	private final static String SENDPAYLOADASCII_REQUEST = "source/test/bruhnNewtech/sensorserver/filter/connection/sendpayload_request.xml"; //$NON-NLS-1$

	/**
	 * Its payload is BINARYTESTSTRING.
	 */
	private final static String SENDPAYLOADBINARY_REQUEST = "source/test/bruhnNewtech/sensorserver/filter/connection/sendpayload_binary_request.xml"; //$NON-NLS-1$

	/**
	 * Used to set in the sendpayload_request.xml
	 */
	private final static String TESTPAYLOAD = "TEST";
	// ------------------------------------------------------------------------------
	// Class variables
	// ------------------------------------------------------------------------------
	private static SerialIOConnection outConn = null;
	private static ProtocolDefaultListener outListener = null;
	/**
	 * Written unchanged TESTITERATIONS times back to back in setupTest.
	 */
	private final static String TESTSTRING = "@@00J46100009002001000010000000001010000008860";
	/**
	 * Hex text, not raw bytes: the send paths turn it into bytes with
	 * SerialUtils.convertHexToByte, while binaryTest compares the parser's stored payload with
	 * this hex form directly.
	 */
	private final static String BINARYTESTSTRING = "7C530D0D7C230000000001000000000000003A00250000000000000000000000000000000000000003000100000000000000000000000200000000000000000000000300000000000000000000000000000000000000000000000000002807020D2A0D2A0D";
	// Static defaults for the DeviceSettings.
	private final static int TESTBAUDRATE = 9600;
	private final static int TESTDATABITS = 8;
	private final static int TESTSTOPBITS = 1;
	private final static int TESTPARITY = SerialPort.PARITY_NONE;
	/**
	 * Number of sends per counting test, and the exact parser count that ends their wait.
	 */
	private final static int TESTITERATIONS = 10;
	/**
	 * Only the test-side port; the filter's own port settings come from the XML configuration.
	 */
	private final static String OUTCONN_COMPORT = "COM1";

	/**
	 * Incremented by ParserTestFilter for each ASCII or BINARY payload it sees; each counting test
	 * resets it before sending.
	 */
	private static volatile int parserCounter = 0;
	/**
	 * Stays null until sendEventAndCheck creates it, so payLoadReady relies on that method having
	 * run first.
	 */
	private static volatile StringBuffer payloadString = null;
	/**
	 * Holds only the last BINARY payload text the parser saw; each later one overwrites it.
	 */
	private static volatile String receivedPayload = null;

	public static void incParserCounter() {
		parserCounter++;
	}

	/**
	 * Exact equality: with 10 sends, only a count of exactly 10 ends the wait, so fewer or more
	 * both run into the timeout.
	 */
	static boolean isAllPayLoadReceived() {
		return parserCounter == TESTITERATIONS;
	}

	public static void setReceivedPayload(String recPayload) {
		receivedPayload = recPayload;
	}

	private Filter serialFilter = null;
	private Filter parserFilter = null;
	private SimplePipe testPipe;

	@BeforeClass
	public static void setUpConnections() {
		// One connection object serves the whole class; each test reconfigures and reopens it, and
		// cleanUpFiltersAndPorts closes it.
		outConn = new SerialIOConnection();
	}

	/**
	 * @param comPort
	 * @param conn
	 */
	private void setDefaultConnProps(String comPort, SerialIOConnection conn) {
		conn.setBaudRate(TESTBAUDRATE);
		conn.setPortName(comPort);
		conn.setDatabits(TESTDATABITS);
		conn.setStopbits(TESTSTOPBITS);
		conn.setParity(TESTPARITY);
	}

	/**
	 * Sends the data to be tested.
	 * 
	 * @param outStr
	 *            the string to send
	 */
	private boolean sendData(String outStr) {

		boolean sendOk = true;

		outConn.write(outStr.getBytes());

		return true;
	}

	private boolean sendDataBinary(String outStr) {

		boolean sendOk = true;

		// Writes the bytes decoded from the hex text, not the characters of the text itself.
		outConn.write(SerialUtils.convertHexToByte(outStr));

		return true;
	}

	/**
	 * @param configFile
	 *            the document filename to be used for configuration
	 */
	private final void createFiltersAndPipes(String configFile) {

		// Only the first Config element in the parsed file configures the filter.
		Document setupDoc = DocumentTestUtil.asDocument(configFile);
		// Then get a node from the document (the 1st in this case)
		Node configNode = XMLUtil.getFirstElementByTagName(setupDoc,
				"Config");

		// create and configure filter

		try {
			serialFilter = new SerialConnectionFilter("TEST");
			serialFilter.configure("TEST", configNode);
			// The parser is the serial filter's next filter in the pipe, so events the serial
			// filter dispatches onward reach ParserTestFilter.fromPrevious and the shared counter.
			parserFilter = new ParserTestFilter("ParserTestFilter", false);
			testPipe = new SimplePipe(serialFilter, parserFilter);
		} catch (Exception e) {
			// Rethrown as an AssertionError so JUnit reports a failed test with the original
			// cause.
			throw new AssertionError("Can not create the filters from " + configFile, e);
		}
	}

	private final void removeFiltersAndPipes() {
		// Unlinks both ends of the pipe made in createFiltersAndPipes, so testPipe and both
		// filters must already be set.
		serialFilter.removeNext(testPipe);
		parserFilter.removePrevious(testPipe);
	}

	private void waitA(long sleepTime) {
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private boolean createFiltersAndOpenPort(String configFile) {

		createFiltersAndPipes(configFile);
		boolean openOK = false;
		setDefaultConnProps(OUTCONN_COMPORT, outConn);
		// Payloads it assembles from COM1 input are handed to payLoadReady on this instance.
		outListener = new ProtocolTimeListener(500);
		outListener.setPayloadListener(this);
		try {
			outConn.openConnection(outListener);
			openOK = true;
		} catch (SerialIOConnectionException e) {
			// A failed open becomes false, so the calling test fails on its "Open failed"
			// assertion rather than with an exception.
			openOK = false;
		}
		return openOK;
	}

	private boolean sendEventAndCheck(String requestFile, final String expectedPayload) {
		// Cleared before the request is dispatched, so only output caused by this request is
		// compared.
		payloadString = new StringBuffer();

		Document testDoc = DocumentTestUtil
				.asDocument(requestFile);
		FilterEvent filterEvent = new FilterEvent(testDoc);

		// Injects the request as if it came from the next filter; the test expects the serial
		// filter to write the payload to its port, where COM1 reads it back.
		serialFilter.fromNext(filterEvent);

		final ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(
				1);
		// Checks once a second, first after one second; shutting the executor down from inside the
		// task is what lets awaitTermination return true.
		scheduledExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				if (isAllReceived(expectedPayload)) {
					scheduledExecutor.shutdown();
				}
			}
		}, 1, 1, TimeUnit.SECONDS);

		boolean terminated = false;
		try {
			// True only if the condition was met within 30 seconds; a timeout or an interrupt
			// leaves it false.
			terminated = scheduledExecutor.awaitTermination(30,
					TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		// Stops the periodic task when the wait timed out.
		scheduledExecutor.shutdownNow();

		return terminated;

	}

	/**
	 * Removes the pipe, closes the outgoing connection and waits for the port to be released.
	 */
	private void cleanUpFiltersAndPorts() {
		removeFiltersAndPipes();
		// Nulling the pipe marks cleanup as done, so finalizeTest does not repeat it.
		testPipe = null;
		try {
			outConn.closeConnection();
		} catch (IOException e) {
			System.err.println(e.toString());
		}
		try {
			// Two-second pause after closing COM1, before a later test reopens it.
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			System.err.println(e1.toString());
		}
	}

	/**
	 * Cleans up after a test that failed before its own cleanup.
	 */
	@After
	public void finalizeTest() {
		// A non-null pipe means the test ended before its own cleanup ran, for example on a failed
		// assertion.
		if (null != testPipe) {
			cleanUpFiltersAndPorts();
		}
	}

	/**
	 * Sends the ascii test string repeatedly and waits until the parser has counted all of them
	 */
	@Test
	public void setupTest() {

		boolean openOK = createFiltersAndOpenPort(SERIALSETUP_FILE);

		// Reset after the filters exist and before any data is sent, so only this test's payloads
		// are counted.
		parserCounter = 0;
		Assert.assertTrue("Open failed", openOK); //$NON-NLS-1$

		waitA(500);

		for (int count = 0; count < TESTITERATIONS; count++) {
			Assert.assertTrue("Send Failed", sendData(TESTSTRING));
		}
		final ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(
				1);
		scheduledExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				if (isAllPayLoadReceived()) {
					scheduledExecutor.shutdown();
				}
			}
		}, 1, 1, TimeUnit.SECONDS);

		boolean terminated = false;
		try {
			// Ends as soon as a poll sees the count at exactly 10; if none has after 10 seconds,
			// terminated stays false.
			terminated = scheduledExecutor.awaitTermination(10,
					TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		scheduledExecutor.shutdownNow();
		Assert.assertTrue("The task should have completed", terminated);
		// Shut down and release all connections
		cleanUpFiltersAndPorts();

	}

	/**
	 * Sends the binary test data repeatedly, waits until the parser has counted all of them
	 * and checks the last received payload
	 */
	@Test
	public void binaryTest() {

		boolean openOK = createFiltersAndOpenPort(BINARYSETUP_FILE);

		parserCounter = 0;
		Assert.assertTrue("Open failed", openOK); //$NON-NLS-1$

		waitA(500);

		for (int count = 0; count < TESTITERATIONS; count++) {
			Assert.assertTrue("Send Failed", sendDataBinary(BINARYTESTSTRING));
		}
		final ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(
				1);
		scheduledExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				if (isAllPayLoadReceived()) {
					scheduledExecutor.shutdown();
				}
			}
		}, 1, 1, TimeUnit.SECONDS);

		boolean terminated = false;
		try {
			// The binary run gets 50 seconds, against 10 for the ascii run.
			terminated = scheduledExecutor.awaitTermination(50,
					TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		scheduledExecutor.shutdownNow();
		Assert.assertTrue("The task should have completed", terminated);
		// The parser's stored BINARY payload text must equal the hex string that was sent.
		Assert.assertEquals("Received payload wrong",BINARYTESTSTRING,receivedPayload);
		// Shut down and release all connections
		cleanUpFiltersAndPorts();

	}

	@Test
	public void sendPayloadTest() {

		boolean openOK = createFiltersAndOpenPort(SERIALSETUP_FILE);

		Assert.assertTrue("Open failed", openOK); //$NON-NLS-1$

		waitA(500);

		boolean terminated = sendEventAndCheck(SENDPAYLOADASCII_REQUEST, TESTPAYLOAD);

		Assert.assertTrue("The task should have completed", terminated);
		cleanUpFiltersAndPorts();

	}

	@Test
	public void sendBinaryPayloadTest() {

		boolean openOK = createFiltersAndOpenPort(BINARYSETUP_FILE);

		Assert.assertTrue("Open failed", openOK); //$NON-NLS-1$

		waitA(500);

		boolean terminated = sendEventAndCheck(SENDPAYLOADBINARY_REQUEST,
				new String(SerialUtils.convertHexToByte(BINARYTESTSTRING)));
		Assert.assertTrue("The task should have completed", terminated);
		cleanUpFiltersAndPorts();

	}

	/**
	 * @param payloadRef the expected payload
	 * @return true if the received payload equals the expected one
	 */
	static boolean isAllReceived(String payloadRef) {
		// Compares the whole accumulated text, so a payload split across several payLoadReady
		// calls matches only once every part has arrived.
		return payloadRef.equals(payloadString.toString());
	}

	public void payLoadReady(ProtocolPayLoadEvent payloadEvent) {
		byte[] payload = payloadEvent.getPayLoad();
		payloadString.append(new String(payload));
	}

}
