/*
 * Runs one JUnit scenario against a pipe-filter application started from an XML configuration and
 * schema. It opens a TCP connection to a local port, sends four AddSensor requests back to back,
 * then collects four responses and requires each to report ok. It then sends RemoveSensor with an
 * unknown id (expecting error) and with TEST_1 (expecting ok), resends the four adds and closes
 * the socket. Requests are XML documents written straight to the socket. Responses are cut out of
 * the byte stream by readMessage, which scans for an XML header, then counts open and close tags,
 * keeping its scanner state in instance fields between calls.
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
import java.util.ArrayList;

import junit.framework.TestCase;

import org.junit.Test;
import org.w3c.dom.Document;

public class ConfigurationProviderDynamicMultiAddTest extends TestCase {
	/**
	 * Port named as the destination in every request envelope; the test also connects to localhost
	 * on this port.
	 */
	private static int testPort = 7265;
	private static final String SENSOR_1 = "TEST_1";
	private static final String WRONGTESTFILTER_ID = "WRONGFilter";
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Counter behind getMessageId; it is never reset, so ids keep rising across every request this
	 * instance sends.
	 */
	private int messageId = 0;

	// Message reading
	private int openElementCount;
	/**
	 * Scanner flags for readMessage: header seen, header closed, then per-tag flags ('<' seen, '>'
	 * seen, "</" seen, "/>" seen) that isDocumentComplete clears after each tag, and the
	 * end-of-document flag that stops the read loop.
	 */
	private boolean xmlHeaderFound;
	private boolean xmlHdrComplete;
	private boolean xmlElementStart;
	private boolean xmlElementEnd;
	private boolean xmlElementClose;
	private boolean xmlClosedElement;
	private boolean xmlDocComplete;
	
	/**
	 * Read buffer with its fill level and read position; as fields they keep unread bytes between
	 * readMessage calls, so when one socket read returns several responses the later ones are
	 * scanned by the next call.
	 */
	private byte [] buffer = new byte[BUFFER_SIZE];
	private int bufferSize = 0;
	private int bufferIndex = 0;	
	/**
	 * Guards setupApplication so setupApp runs at most once per instance of this class.
	 */
	private boolean applicationStarted = false;

	/**
	 * Starts the application from the test XML configuration and its XSD; a configuration error
	 * fails the test at once.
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
	 * Pre-increments, so the first id is "1", the next "2", and so on.
	 */
	private String getMessageId() {
		++messageId;
		return Integer.toString(messageId);
	}

	/**
	 * Sends one Request envelope and blocks until one whole response document is read; returns
	 * null if the reply does not parse and fails the test on an I/O error.
	 */
	private Document sendRequestAndWaitForResponse(Socket clientSocket, final String action, final String payload) {
		Document responseDoc = null;
		try {
			String ipAddress = InetAddress.getLocalHost().getHostAddress();
			String serverAddress = ipAddress + ":" + testPort;
			// The from attribute pairs the socket's remote address with its local port; the to
			// attribute uses this host's address with testPort.
			ipAddress = clientSocket.getInetAddress().getHostAddress();
			String clientAddress = ipAddress + ":" + clientSocket.getLocalPort();

			OutputStream outputStream = clientSocket.getOutputStream();

			String message = "<?xml version=\"1.0\"?>\n" + "<Request from=\"" + clientAddress + "\" to=\""
											+ serverAddress + "\" filterId=\"ConfigurationProvider\" action=\"" 
											+ action + "\" messageId=\"" + getMessageId() + "\">";
			message += "\n" + payload;
			message += "</Request>";
			System.out.println(message);
			outputStream.write(message.getBytes());
			outputStream.flush();
			
			//Read response and validate
			String xmlString = readMessage(clientSocket);
			// A parse failure is only printed, so callers get a null document and their
			// assertNotNull catches it.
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
	 * Collects responses in arrival order until expectedResponses documents have parsed; they are
	 * not matched to request messageIds.
	 */
	private ArrayList<Document> waitForResponse(Socket clientSocket, int expectedResponses) {
		ArrayList<Document> responseList = new ArrayList<Document>();
		Document responseDoc = null;
		int noOfResponsesReceived = 0;
		// Unparseable messages are printed but not counted, so each one costs an extra read; an
		// ended stream leaves the loop through the EOFException and fail.
		while (noOfResponsesReceived < expectedResponses) {
			try {
				String xmlString = readMessage(clientSocket);
				try {
					responseDoc = XMLUtil.parseDocument(xmlString);
					responseList.add(responseDoc);
					System.out.println(xmlString);
					++noOfResponsesReceived;
				} catch (XMLParseException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				fail(e.getMessage());
			}
		}
		return responseList;
	}

	/**
	 * Writes one Request per payload, each with a fresh messageId, without reading any replies;
	 * the caller collects them afterwards with waitForResponse.
	 */
	private void sendMultiRequest(Socket clientSocket, final String action, ArrayList<String> payload) {
		try {
			String ipAddress = InetAddress.getLocalHost().getHostAddress();
			String serverAddress = ipAddress + ":" + testPort;
			ipAddress = clientSocket.getInetAddress().getHostAddress();
			String clientAddress = ipAddress + ":" + clientSocket.getLocalPort();

			OutputStream outputStream = clientSocket.getOutputStream();

			for (String payloadString : payload) {
	
				String message = "<?xml version=\"1.0\"?>\n" + "<Request from=\"" + clientAddress + "\" to=\""
						+ serverAddress + "\" filterId=\"ConfigurationProvider\" action=\"" 
						+ action + "\" messageId=\"" + getMessageId() + "\">";
				message += "\n" + payloadString;
				message += "</Request>";
				System.out.println(message);
				//Send message
				outputStream.write(message.getBytes());
				outputStream.flush();
			}
		} catch (IOException e) {
			fail(e.getMessage());
		}
	}

	
	/**
	 * The removes are sent only after all four add responses have been read and checked, so
	 * replies cannot interleave.
	 */
	@Test
	public final void testMultiAddConfigurationProvider() {
		
		//Setup application
		setupApplication();
		
		//Send AddSensor message
		Socket clientSocket = new Socket();
		InetSocketAddress socketAddress = new InetSocketAddress("localhost", testPort); 
		try {
			clientSocket.connect(socketAddress);
	
			//Send AddSensor request with only three parameters
			String requestAction = "AddSensor";
			// The four payloads share name TEST and differ in suffix, model and comport (COM1 to
			// COM4).
			String requestPayload1 = "<Payload><Sensor name=\"TEST\" suffix=\"1\" model=\"AP2C\">";
			requestPayload1 += "<Config><ConnectionParam type=\"SERIAL\"  comport=\"COM1\" baudrate=\"4800\" databits=\"8\" stopbits=\"1\" parity=\"0\"/></Config>";
			requestPayload1 += "</Sensor></Payload>";

			String requestPayload2 = "<Payload><Sensor name=\"TEST\" suffix=\"2\" model=\"SVG2\">";
			requestPayload2 += "<Config><ConnectionParam type=\"SERIAL\"  comport=\"COM2\" baudrate=\"4800\" databits=\"8\" stopbits=\"1\" parity=\"0\"/></Config>";
			requestPayload2 += "</Sensor></Payload>";

			String requestPayload3 = "<Payload><Sensor name=\"TEST\" suffix=\"3\" model=\"GARDS\">";
			requestPayload3 += "<Config><ConnectionParam type=\"SERIAL\"  comport=\"COM3\" baudrate=\"4800\" databits=\"8\" stopbits=\"1\" parity=\"0\"/></Config>";
			requestPayload3 += "</Sensor></Payload>";

			String requestPayload4 = "<Payload><Sensor name=\"TEST\" suffix=\"4\" model=\"RAID1\">";
			requestPayload4 += "<Config><ConnectionParam type=\"SERIAL\"  comport=\"COM4\" baudrate=\"4800\" databits=\"8\" stopbits=\"1\" parity=\"0\"/></Config>";
			requestPayload4 += "</Sensor></Payload>";

			ArrayList<String> payloadList = new ArrayList<String>();
			payloadList.add(requestPayload1);
			payloadList.add(requestPayload2);
			payloadList.add(requestPayload3);
			payloadList.add(requestPayload4);

			sendMultiRequest(clientSocket, "AddSensor", payloadList);			
			//Read response and validate
			ArrayList<Document> responseList = waitForResponse(clientSocket, 4);
			assertNotNull("No response received", responseList);
			String responseStatus;
			for (Document responseDoc : responseList) {
				responseStatus = RequestResponseUtility.getResponseStatus(responseDoc);
				assertTrue("Response not OK", responseStatus.equalsIgnoreCase("ok"));
			}

			Thread.sleep(2000);
			
			//Send Remove Sensor with faulty sensor id
			String removeAction = "RemoveSensor";
			// WRONGFilter matches none of the added sensors, so an error status is required.
			String removePayload = "<Payload><Sensor id=\"" + WRONGTESTFILTER_ID + "\" model=\"AP2C\"/></Payload>";
			//Send request
			Document removeDoc = sendRequestAndWaitForResponse(clientSocket, "RemoveSensor", removePayload);
			//Read response and validate
			assertNotNull("No response received", removeDoc);
			String removeStatus = RequestResponseUtility.getResponseStatus(removeDoc);
			assertTrue("Response should be error", removeStatus.equalsIgnoreCase("error"));

			//Send Remove Sensor with correct sensor id
			String removeAction2 = "RemoveSensor";
			// TEST_1 is the id expected for the sensor added with name TEST and suffix 1.
			String removePayload2 = "<Payload><Sensor id=\"" + SENSOR_1 + "\" model=\"AP2C\"/></Payload>";
			Document removeDoc2 = sendRequestAndWaitForResponse(clientSocket, "RemoveSensor", removePayload2);
			//Read response and validate
			assertNotNull("No response received", removeDoc2);
			String removeStatus2 = RequestResponseUtility.getResponseStatus(removeDoc2);
			assertTrue("Response not OK", removeStatus2.equalsIgnoreCase("ok"));

			// Send AddSensor request agin to see if it works
			sendMultiRequest(clientSocket, "AddSensor", payloadList);			
			// Replies to the repeated adds are never read; the socket is closed and the 30 second
			// sleep keeps the application running meanwhile.
			clientSocket.close();
			Thread.sleep(30000);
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
	 * Returns the next complete XML document from the socket as text, starting at its "<?xml "
	 * header; bytes before the header are dropped, and an end of stream first raises EOFException.
	 */
	private String readMessage(Socket clientSocket) throws IOException {
		byte[] xmlHeader = new String("<?xml ").getBytes();
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		
		BufferedInputStream bufferedInputStream = new BufferedInputStream(clientSocket.getInputStream());
		reset();
				
		// index counts header bytes matched so far; prevChar is the previous byte after the
		// header, used to spot "</" and "/>".
		int c = 0, index = 0, prevChar = 0;
		while (!xmlDocComplete) { 
			// Refill only once every buffered byte is used; a read of -1 at end of stream leaves
			// bufferSize below bufferIndex, which yields c = -1 below.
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
				// This block runs before the header-completion block, so the header's own '>' sets
				// xmlHdrComplete only after this check and is never counted as a tag end.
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

				if (c == '/' && prevChar == '<') {
					// </ XML Closing Element slash has been read
					xmlElementClose = true;
				}
				// Each byte after the header is written before the completeness check, so the
				// final '>' is included.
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
				// Copies header bytes after "<?xml " up to and including its closing '>'.
				if (c == '>') {
					xmlHdrComplete = true;
				}
				xml.write(c);
			}
			
			// Do we have the XML Header
			if (! xmlHeaderFound && c == xmlHeader[index]) {
				// Runs last, so the byte that completes the match is written once, via the
				// whole-header write below, and not also by the block above.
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
	 * Updates openElementCount for the tag just ended and reports whether it is back to zero. For
	 * "<Response><Status/></Response>": the first tag raises it to 1, "<Status/>" leaves it at 1,
	 * and "</Response>" drops it to 0, so the document is complete.
	 */
	private boolean isDocumentComplete() {
	
		// A self-closing tag opens and closes in one step, so it leaves the count unchanged.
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
		
		// Clear the per-tag flags so the next tag is judged on its own bytes.
		xmlElementStart = false;
		xmlElementEnd = false;
		xmlElementClose = false ;
		xmlClosedElement = false;

		return (openElementCount == 0);
	}

	/**
	 * Clears the scanner state at the start of each readMessage; the buffer fields are left alone
	 * so pending bytes survive.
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
