package test.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolDefaultListener;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolPayLoadEvent;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolPayLoadListener;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.ProtocolTimeListener;
import com.bruhnNewtech.serialio.SerialIOConnection;
import com.bruhnNewtech.serialio.SerialIOConnectionException;
import com.bruhnNewtech.testutils.filter.ConditionMonitor;

import java.io.File;

import javax.comm.CommPortIdentifier;
import javax.comm.CommPortOwnershipListener;
import javax.comm.NoSuchPortException;
import javax.comm.SerialPort;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Tests the open and close commands of the serial connection filter on COM2. A second connection
 * on COM1 collects the payloads in payloadString through payLoadReady.
 */
public class SerialConnectionFilterOpenCloseTest extends BasicTestFilter
		implements CommPortOwnershipListener, ProtocolPayLoadListener {

	private final static String DEFAULT_OPEN_PORTSETUP = "serialconnection_defaultopen_portsetup.xml";
	private final static String CLOSED_ON_START_PORTSETUP = "serialconnection_closedonstart_portsetup.xml";
	private final static String OPEN_CONNECTION_COMMAND = "connection_open_command"; 
	private final static String CLOSE_CONNECTION_COMMAND = "connection_close_command";
	/**
	 * The send_payload event must make exactly this text arrive on COM1. Any extra or missing
	 * character keeps the condition false until the monitor gives up.
	 */
	private final static String TESTSTRING = "@@00J46100009002001000010000000001010000008860";
	private final static String SEND_PAYLOAD = "serialconnection_send_payload";;
	private static SerialIOConnection outConn = null;
	private static ProtocolDefaultListener outListener = null;
	// Static defaults for the DeviceSettings.
	private final static int TESTBAUDRATE = 9600;
	private final static int TESTDATABITS = 8;
	private final static int TESTSTOPBITS = 1;
	private final static int TESTPARITY = SerialPort.PARITY_NONE;
	private static volatile StringBuffer payloadString = new StringBuffer();
	
	private static XPath xPath = null;
	private SerialTestConnectionFilter filterToBeTested = null;
	
	/**
	 * The test class is initialized. This is called once when the test class is
	 * created.
	 * 
	 * @throws Exception
	 */
	@BeforeClass
	public final static void initTestClass() throws Exception {

		xPath = XPathFactory.newInstance().newXPath();

	}
	
	
	private void setupFilter(String configFile) throws Exception {
		Document configDoc = XMLUtil.parseDocument(new File(
				getInputDirectory(), configFile));
		Node configNode = (Node) xPath.evaluate("Config", configDoc,
				XPathConstants.NODE);
		// establish the filter to be tested
		filterToBeTested = new SerialTestConnectionFilter();
		// The timestamp suffix gives each filter instance its own id.
		filterToBeTested.configure(String.format("test-%1$s",System.currentTimeMillis()), configNode);
		setFilterToBeTested(filterToBeTested);
		
	}
	
	/**
	 * Runs after every test, a failed one included, so COM2 and COM1 are free for the next test.
	 */
	@After
	public final void finalizeTest() throws Exception {
		if (filterToBeTested != null) {
			cleanupFilter();
		}
		if (outConn != null) {
			outConn.closeConnection();
		}
	}

	private void cleanupFilter(){
		// The filter must release COM2 here, or the next test's check that the port is unowned
		// fails.
		filterToBeTested.cleanUp();
	}


	/**
	 * Sets up extra connection
	 */
	private boolean setDefaultConnProps(String comPort) {

		outConn = new SerialIOConnection();

		outConn.setBaudRate(TESTBAUDRATE);
		outConn.setPortName(comPort);
		outConn.setDatabits(TESTDATABITS);
		outConn.setStopbits(TESTSTOPBITS);
		outConn.setParity(TESTPARITY);

		// Payloads received on this connection are delivered to payLoadReady on this test object.
		outListener = new ProtocolTimeListener(500);
		outListener.setPayloadListener(this);
		
		boolean openOK = false;
		
		//Open the connection
		try {
			outConn.openConnection(outListener);
			openOK = true;
		} catch (SerialIOConnectionException e) {
			// Open failure is reported through the return value and not thrown.
			openOK = false;
		}
		return openOK;
	}

	/**
	 * Sends the data to be tested.
	 * @param outStr the string to send 
	 */
	private boolean sendData(String outStr) {

		boolean sendOk = true;

		// getBytes uses the platform default charset. The test string is plain ASCII, so each
		// character is sent as one byte.
		outConn.write(outStr.getBytes());

		return true;
	}

	
	

	/**
	 * Test the default setup and closing the connection 
	 */
	@Test
	public final void openOnStartDefaultTest() throws Exception {
		// Check that we dont have a com port open
		CommPortIdentifier portId = getPortIdentifier("COM2");
		// Precondition: no one may own COM2 before the filter is set up. If COM2 does not exist,
		// portId is null and this call throws NullPointerException.
		boolean owned = portId.isCurrentlyOwned();
		String currentOwner = portId.getCurrentOwner();
		Assert.assertFalse(
				"COM port is already open by " + currentOwner, owned); //$NON-NLS-1$
		
		// With the default setup, the filter is expected to own COM2 as soon as it is configured.
		setupFilter(DEFAULT_OPEN_PORTSETUP);
		
		// Check that we are open
		portId = getPortIdentifier("COM2");
		Assert.assertTrue("COM port is not open", //$NON-NLS-1$
				portId.isCurrentlyOwned());
		
		sendEvent(CLOSE_CONNECTION_COMMAND, Direction.PREVIOUS);
		
		currentOwner = portId.getCurrentOwner();
		Assert.assertFalse(
				"COM port is still open by " + currentOwner, portId.isCurrentlyOwned()); //$NON-NLS-1$
		
		cleanupFilter();
		
	}

	/**
	 * Test the closed on startup test
	 */
	@Test
	public final void closedOnStartTest() throws Exception {
		// Check that we dont have a com port open
		CommPortIdentifier portId = getPortIdentifier("COM2");
		boolean owned = portId.isCurrentlyOwned();
		String currentOwner = portId.getCurrentOwner();
		Assert.assertFalse(
				"COM port is already open by " + currentOwner, owned); //$NON-NLS-1$
		
		setupFilter(CLOSED_ON_START_PORTSETUP);
		
		// Check that we are not open
		portId = getPortIdentifier("COM2");
		// With the closed-on-start setup, configuring must leave COM2 unowned until the open
		// command is sent.
		Assert.assertFalse("COM port is open", //$NON-NLS-1$
				portId.isCurrentlyOwned());
		
		sendEvent(OPEN_CONNECTION_COMMAND, Direction.PREVIOUS);
		Assert.assertTrue("COM port is not open", //$NON-NLS-1$
				portId.isCurrentlyOwned());
		
		
		Assert.assertTrue("Open of COM1 failed", setDefaultConnProps("COM1")); //$NON-NLS-1$
		// The collector is reset before each send so the condition sees only this payload.
		payloadString = new StringBuffer();
		sendEvent(SEND_PAYLOAD, Direction.PREVIOUS);
		
		ConditionMonitor conditionMonitor = new ConditionMonitor() {

			/**
			 * @see com.bruhnNewtech.testutils.filter.ConditionMonitor#testCondition()
			 */
			@Override
			public boolean testCondition() {
				return payloadString.toString().equals(TESTSTRING);
			}

		};
		
		// Polls testCondition until it holds or the 5000 limit runs out.
		boolean receivedAllData =  conditionMonitor.monitor(5000);

		Assert.assertTrue("All data not received", receivedAllData);
		
		// A second open command while already open must not disturb the link, so a second payload
		// must still arrive intact.
		sendEvent(OPEN_CONNECTION_COMMAND, Direction.PREVIOUS);
		Assert.assertTrue("COM port is not open", //$NON-NLS-1$
				portId.isCurrentlyOwned());
		// The collector is reset again so text from the first send cannot satisfy the second
		// check.
		payloadString = new StringBuffer();
		sendEvent(SEND_PAYLOAD, Direction.PREVIOUS);
		
		 conditionMonitor = new ConditionMonitor() {

			/**
			 * @see com.bruhnNewtech.testutils.filter.ConditionMonitor#testCondition()
			 */
			@Override
			public boolean testCondition() {
				return payloadString.toString().equals(TESTSTRING);
			}

		};
		
		receivedAllData =  conditionMonitor.monitor(5000);

		Assert.assertTrue("All data not received", receivedAllData);
		
		
		
		cleanupFilter();
		
	}


	
	
	/**
	 * Gets the specified com port
	 * 
	 * @param comportName
	 *            is the name of the com port to be retrieved
	 * @return the port ID of the retrieved port. If the port could not be
	 *         retrieved <br>
	 *         null is returned.
	 * 
	 */
	private CommPortIdentifier getPortIdentifier(String comportName) {
		CommPortIdentifier portId = null;

		try {
			portId = CommPortIdentifier.getPortIdentifier(comportName);
		} catch (NoSuchPortException e) {
		}
		return portId;
	}

	/**
	 * Prints the name of the COM2 port when its ownership changes
	 * @param type can be CommPortOwnershipListener.PORT_OWNED, PORT_UNOWNED or PORT_OWNERSHIP_REQUESTED
	 */
	@Override
	public void ownershipChange(int type) {
		CommPortIdentifier portId = null;

		try {
			portId = CommPortIdentifier.getPortIdentifier("COM2"); //$NON-NLS-1$
		} catch (NoSuchPortException e) {
		}
		// portId is null if COM2 does not exist.
		System.err.println(portId.getName());
	}

	public void payLoadReady(ProtocolPayLoadEvent payloadEvent) {
		byte[] payload = payloadEvent.getPayLoad();
		// Payloads are appended, so text that arrives split over several payloads is joined before
		// the comparison.
		payloadString.append(new String(payload));
	}
}
