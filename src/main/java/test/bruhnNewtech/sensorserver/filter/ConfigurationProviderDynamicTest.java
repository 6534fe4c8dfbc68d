/*
 * Runs one JUnit scenario against a pipe-filter application started from an XML configuration.
 * Over a single TCP connection it adds a sensor, checks that the reply is ok and names the sensor
 * TEST_1, then removes an unknown id (expecting error) and TEST_1 (expecting ok). Each request is
 * a Request envelope written to the socket, followed by a blocking read of one reply. readMessage
 * cuts each reply from the byte stream by finding the XML header and counting open and close tags
 * in instance fields until the count returns to zero.
 */
package test.bruhnNewtech.sensorserver.filter;

import com.bruhnNewtech.commons.exception.XMLParseException;
import com.bruhnNewtech.commons.util.SocketUtil;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManager;
import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManagerException;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import junit.framework.TestCase;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigurationProviderDynamicTest extends TestCase {
	/**
	 * Destination port named in each request envelope and the localhost port the test connects to.
	 */
	private static int testPort = 7265;
	private static final String SENSOR_1 = "TEST_1";
	private static final String WRONGTESTFILTER_ID = "WRONGFilter";
	private static final int BUFFER_SIZE = 4096;
	
	
	// Message reading
	private int openElementCount;
	private boolean xmlHeaderFound;
	private boolean xmlHdrComplete;
	private boolean xmlElementStart;
	private boolean xmlElementEnd;
	private boolean xmlElementClose;
	private boolean xmlClosedElement;
	private boolean xmlDocComplete;
	
	private byte [] buffer = new byte[BUFFER_SIZE];
	private int bufferSize = 0;
	private int bufferIndex = 0;	
	private boolean applicationStarted = false;

	/**
	 * Starts the application once per instance; a configuration error fails the test.
	 */
	private void setupApplication() {
		if (!applicationStarted) {
			try {
				PipeFilterConfigurationManager.getInstance().setupApp(
						"source/test/bruhnNewtech/sensorserver/filter/dynamicconfigurationproviderfilter.xml",
						"source/test/bruhnNewtech/sensorserver/filter/pipe-filter-config_1.xsd");
				applicationStarted = true;
			} catch (PipeFilterConfigurationManagerException e) {
				fail(e.getMessage());
			}
		}
	}
	
	/**
	 * Sends one request and waits for one reply; returns null when the reply does not parse and
	 * fails the test on I/O errors.
	 */
	private Document sendRequestAndWaitForResponse(Socket clientSocket, final String action, final String payload) {
		Document responseDoc = null;
		try {
			String ipAddress = InetAddress.getLocalHost().getHostAddress();
			String serverAddress = ipAddress + ":" + testPort;
			ipAddress = clientSocket.getInetAddress().getHostAddress();
			// from is the socket's remote address with its local port; to is this host's address
			// with testPort.
			String clientAddress = ipAddress + ":" + clientSocket.getLocalPort();

			OutputStream outputStream = clientSocket.getOutputStream();

			// Every request carries messageId 1; replies pair with requests only by order, one
			// read per send.
			String message = "<?xml version=\"1.0\"?>\n" + "<Request from=\"" + clientAddress + "\" to=\""
											+ serverAddress + "\" filterId=\"ConfigurationProvider\" action=\"" 
											+ action + "\" messageId=\"" + "1" + "\">";
			message += "\n" + payload;
			message += "</Request>";
			System.out.println(message);
			outputStream.write(message.getBytes());
			outputStream.flush();
			
			//Read response and validate
			String xmlString = readMessage(clientSocket);
			// Parse errors are printed, leaving responseDoc null for the caller's assertNotNull.
			try {
				responseDoc = XMLUtil.parseDocument(xmlString);
				System.out.println(xmlString);
			} catch (XMLParseException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			fail(e.getMessage());
		}
		
		return responseDoc;
	}

	/**
	 * Each step reads its reply before the next request is sent, so responses pair with requests
	 * in order.
	 */
	@Test
	public final void testConfigurationProvider() {
		
		//Setup application
		setupApplication();
		
		//Send AddSensor message
		Socket clientSocket = new Socket();
		InetSocketAddress socketAddress = new InetSocketAddress("localhost", testPort); 
		try {
			clientSocket.connect(socketAddress);
	
			//Send AddSensor request with only three parameters
			String requestAction = "AddSensor";
			// A single sensor with name TEST, suffix 1 and model AP2C on COM7.
			String requestPayload = "<Payload><Sensor name=\"TEST\" suffix=\"1\" model=\"AP2C\">";
			requestPayload += "<Config><ConnectionParam type=\"SERIAL\"  comport=\"COM7\" baudrate=\"4800\" databits=\"8\" stopbits=\"1\" parity=\"0\"/></Config>";
			requestPayload += "</Sensor></Payload>";

			Document responseDoc = sendRequestAndWaitForResponse(clientSocket, "AddSensor", requestPayload);
			//Read response and validate
			assertNotNull("No response received", responseDoc);
			String responseStatus = RequestResponseUtility.getResponseStatus(responseDoc);
			assertTrue("Response not OK", responseStatus.equalsIgnoreCase("ok"));
			
			// If Payload is absent, assertNotNull fails first; if Sensor is absent, the id check
			// is skipped without failing.
			Element payloadElem = XMLUtil.getFirstElementByTagName(responseDoc, "Payload");
			assertNotNull("No payload received", payloadElem);
			
			if (null != payloadElem) {
				// Searches the whole response document for Sensor, not only inside payloadElem.
				Element sensorElem = XMLUtil.getFirstElementByTagName(responseDoc, "Sensor");
				if (null != sensorElem) {
					//Verify that the id is created correctly
					String sensorId = sensorElem.getAttribute("id");
					assertEquals("Wrong sensor id", SENSOR_1, sensorId);
				}
			}
			
			//Send Remove Sensor with faulty sensor id
			String removeAction = "RemoveSensor";
			// WRONGFilter names no added sensor, so an error status is required.
			String removePayload = "<Payload><Sensor id=\"" + WRONGTESTFILTER_ID + "\" model=\"AP2C\"/></Payload>";
			//Send request
			Document removeDoc = sendRequestAndWaitForResponse(clientSocket, "RemoveSensor", removePayload);
			//Read response and validate
			assertNotNull("No response received", removeDoc);
			String removeStatus = RequestResponseUtility.getResponseStatus(removeDoc);
			assertTrue("Response should be error", removeStatus.equalsIgnoreCase("error"));

			//Send Remove Sensor with correct sensor id
			String removeAction2 = "RemoveSensor";
			// Removes the sensor added above by the id its add reply reported.
			String removePayload2 = "<Payload><Sensor id=\"" + SENSOR_1 + "\" model=\"AP2C\"/></Payload>";
			Document removeDoc2 = sendRequestAndWaitForResponse(clientSocket, "RemoveSensor", removePayload2);
			//Read response
			assertNotNull("No response received", removeDoc2);
			assertTrue("Response not OK", RequestResponseUtility.getResponseStatus(removeDoc2).equalsIgnoreCase("ok"));

			// Close, then wait 2 seconds before the finally block tears the application down; an
			// interrupt skips the wait silently.
			clientSocket.close();
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			//Do nothing
		} catch (IOException e) {
			fail(e.getMessage());
		} finally {
			// Runs on every path, so destroyApp is called even after a failed assertion.
			SocketUtil.closeSocket(clientSocket);
			try {
				PipeFilterConfigurationManager.getInstance().destroyApp();
			} catch (PipeFilterConfigurationManagerException e) {
				fail(e.getMessage());
			}
		}
	}

	/**
	 * Reads the next complete XML document from the socket, starting at "<?xml "; anything before
	 * it is discarded, and an early end of stream raises EOFException.
	 */
	private String readMessage(Socket clientSocket) throws IOException {
		byte[] xmlHeader = new String("<?xml ").getBytes();
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		
		BufferedInputStream bufferedInputStream = new BufferedInputStream(clientSocket.getInputStream());
		reset();
				
		int c = 0, index = 0, prevChar = 0;
		while (!xmlDocComplete) { 
			// The buffer fields outlive the call, so bytes left over from one reply are scanned
			// first on the next call.
			if (bufferSize == bufferIndex) {
				bufferSize = bufferedInputStream.read(buffer);
				bufferIndex = 0;
			}
			if (bufferSize > bufferIndex) {
	    		c = buffer[bufferIndex++];
			} else {
				c = -1;
			}
			if (c == -1) {
				throw new EOFException();
			}
			// Check if we have read a XML element
			if (xmlHdrComplete) {
				// Tag tracking starts only after the header's closing '>', which the later block
				// handles and so never counts as a tag.
				if (c == '<') {
					// <-- START of XML Element
					xmlElementStart = true;
				}
				
				if (c == '>') {
					// --> END of XML Element
					xmlElementEnd = true;
					// XML Element closing slash has been read
					if (prevChar == '/') {
						xmlClosedElement = true;
					}	
				}					

				// "</" marks a closing tag, which lowers the open count when its '>' arrives.
				if (c == '/' && prevChar == '<') {
					// </ XML Closing Element slash has been read
					xmlElementClose = true;
				}
				xml.write(c);
	
				// Element completely read
				if (xmlElementEnd) {
					// Check if entire document has been received
					xmlDocComplete = isDocumentComplete();
				}
				prevChar = c;
			}
			
			// XML Header has been found
			if (xmlHeaderFound && ! xmlHdrComplete) {
				if (c == '>') {
					xmlHdrComplete = true;
				}
				xml.write(c);
			}
			
			// Do we have the XML Header
			if (! xmlHeaderFound && c == xmlHeader[index]) {
				// The header match completes here, and all six header bytes are written at once.
				++index;
				if (index == xmlHeader.length) {
					// XML Header has been found 
					xmlHeaderFound = true;
					xml.write(xmlHeader, 0, xmlHeader.length);
				}
			}
		}
		return new String(xml.toByteArray());
	}

	/**
	 * Each time a '>' ends a tag, counts opening tags up and closing tags down. For example
	 * "<Response><Payload/></Response>" goes 1, 1, 0 and returns true on the last tag.
	 */
	private boolean isDocumentComplete() {
	
		if (!xmlClosedElement) {
			// Do we have an open element?
			if (xmlElementStart && !xmlElementClose) {
				// Open element found
				++openElementCount;
			}

			// Closing element found
			if (xmlElementClose) {
				// Close element
				--openElementCount;
			}
		}
		
		// Per-tag flags must be cleared so the next tag is classified on its own bytes.
		xmlElementStart = false;
		xmlElementEnd = false;
		xmlElementClose = false ;
		xmlClosedElement = false;

		return (openElementCount == 0);
	}

	/**
	 * Called at the start of each readMessage to clear the tag-counting state; the buffer fields
	 * stay as they are.
	 */
	private void reset() {
		openElementCount = 0;
		xmlHeaderFound = false;
		xmlHdrComplete = false;
		xmlElementStart = false;
		xmlElementEnd = false;
		xmlElementClose = false ;
		xmlClosedElement = false;
		xmlDocComplete = false;
	}		
}
