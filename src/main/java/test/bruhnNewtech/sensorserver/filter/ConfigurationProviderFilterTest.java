package test.bruhnNewtech.sensorserver.filter;

import com.bruhnNewtech.commons.util.SocketUtil;
import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManager;
import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManagerException;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.server.ConfigurationProvider;
import com.bruhnNewtech.sensorserver.server.SensorAttributes;
import com.bruhnNewtech.sensorserver.server.SensorType;
import com.bruhnNewtech.testutils.DocumentTestUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Tests Event Dispatching of the ConfigurationProviderFilter.
 */
public class ConfigurationProviderFilterTest extends BasicTestFilter {

	private static final String GETSENSORLISTEMPTY_CASE = "GetSensorListEmpty";
	private static final String GETSENSORLIST2SENSORS_CASE = "GetSensorList2Sensors";
	private static final String GETSENSORLISTWGROUPS_CASE = "GetSensorListWGroups";
	private static final String UNKNOWNACTION_CASE = "UnknownAction";
	private static int testPort = 7265;
    /** Size of the socket read buffer. */
	private static final int BUFFER_SIZE = 4096;
	
	
	/** keeps track of open and closed XML elements */
	private int openElementCount;
	
	/** true when the XML header has been found */
	private boolean xmlHeaderFound;
	
	/** true when the XML header has been fully read */
	private boolean xmlHdrComplete;

	/** true when the XML element start sign has been found */
	private boolean xmlElementStart;
	
	/** true when the XML element end sign has been found */
	private boolean xmlElementEnd;
	
	/** true when the XML element close sign has been found */
	private boolean xmlElementClose;
	
	/** true when an element is closed at the same time as it is opened. */
	private boolean xmlClosedElement;
	
	/** true when all XML elements are closed. */
	private boolean xmlDocComplete;
	
	/** buffer of data from which a message will be extracted. */
	private byte[] buffer = new byte[BUFFER_SIZE] ;
	
	/** Contains the number of bytes that is in the buffer. */
	private int bufferSize = 0;
	
	/** Current index in the buffer data has been read */
	private int bufferIndex = 0;
	
	/**
	 * Tests Event Dispatching of the ConfigurationProviderFilter.
	 * Sends GetSensorList and unknown action requests over a socket and compares the responses.
	 */
	@Test
	public final void testConfigurationProvider() throws Exception {
		
		try {
			String cwd = System.getProperty("user.dir");
			// Both paths are built from user.dir, so the test only finds its configuration and
			// schema when run from the project root that holds "source/".
			PipeFilterConfigurationManager.getInstance().setupApp(cwd + "/source/test/bruhnNewtech/sensorserver/filter/configurationproviderfilter.xml", cwd + "/source/test/bruhnNewtech/sensorserver/filter/pipe-filter-config_1.xsd");
		} catch (PipeFilterConfigurationManagerException e) {
			Assert.fail(e.getMessage());
		}
		ArrayList<String> ignoreList = new ArrayList<String>();
		// These regexes drop the time, to and from attributes from the comparison, because they
		// carry the current time and this connection's local port, which change on every run.
		ignoreList.add(".*/@time");
		ignoreList.add(".*/@to");
		ignoreList.add(".*/@from");
  
		// The fixed port must be the one the server set up by setupApp listens on, or connect
		// throws and the IOException handler fails the test.
		Socket clientSocket =  new Socket();
		InetSocketAddress socketAddress = new InetSocketAddress("localhost", testPort);
		
		try {
			clientSocket.connect(socketAddress);
			
			String ipAddress = InetAddress.getLocalHost().getHostAddress();
			String serverAddress = ipAddress + ":" + testPort;
			ipAddress = clientSocket.getInetAddress().getHostAddress();
			String clientAddress = ipAddress + ":" + clientSocket.getLocalPort();
		
			OutputStream outputStream = clientSocket.getOutputStream();
			String message = "<?xml version=\"1.0\"?>\n<Request from=\"" + clientAddress + "\" to=\"" + serverAddress + "\" filterId=\"ConfigurationProvider\" action=\"GetSensorList\" messageId=\"1\"/>";
			System.out.println(message);
			outputStream.write(message.getBytes());
			outputStream.flush();
			
			// Read the response - config should be empty
			String res = readMessage(clientSocket);
			// The configuration provider still holds no sensors, so this response must match the
			// empty reference case.
			compareResult(GETSENSORLISTEMPTY_CASE, res, ignoreList, false, true);
			
			// Now add sensors to the configuration provider and re-run the same test 
			ConfigurationProvider.getInstance().addSensor("anv-s2-port-side", "Port side", SensorType.NUC, "ANV-S2");
			ConfigurationProvider.getInstance().addSensor("gid-2a-hanger", "Hanger", SensorType.CHEM, "GID-2A");
			System.out.println(message);
			outputStream.write(message.getBytes());
			outputStream.flush();
			res = readMessage(clientSocket);
			compareResult(GETSENSORLIST2SENSORS_CASE, res, ignoreList, false, true);
			
			// Add more sensors and groups and test again
			SensorAttributes s1 = new SensorAttributes("chem-s1", "Chem1", SensorType.CHEM, "RAID", false);
			s1.setGroup("GROUP1");
			ConfigurationProvider.getInstance().addSensor(s1);
			SensorAttributes s2 = new SensorAttributes("rad-s2", "Nuc1", SensorType.NUC, "ANV", false);
			s2.setGroup("GROUP2");
			s2.addSecondaryGroup("NUC");
			s2.addSecondaryGroup("OTHER");
			s2.addSecondaryGroup("GROUP1");
			ConfigurationProvider.getInstance().addSensor(s2);
			SensorAttributes s3 = new SensorAttributes("bio-s1", "Bio1", SensorType.BIO, "IBAT", false);
			s3.setGroup("OTHER");
			s3.addCapability("PowerManagement", null);
			ConfigurationProvider.getInstance().addSensor(s3);

			// Add some groups...
			ConfigurationProvider.getInstance().addGroup("GROUP1", "A");
			ConfigurationProvider.getInstance().addGroupCommand("GROUP1", "Power Off", "Off");
			// GROUP3 gets a command without addGroup, and the assertions below still expect "On"
			// back for it.
			ConfigurationProvider.getInstance().addGroupCommand("GROUP3", "Power On", "On");
			ConfigurationProvider.getInstance().addGroupShow("GROUP2", "Miniview");
			
			System.out.println(message);
			outputStream.write(message.getBytes());
			outputStream.flush();
			res = readMessage(clientSocket);
			compareResult(GETSENSORLISTWGROUPS_CASE, res, ignoreList, true, true);
		
			// Check the group API calls.
			Assert.assertEquals("On", ConfigurationProvider.getInstance().getGroupSensorRequest("GROUP3", "Power On"));
			Assert.assertEquals("Off", ConfigurationProvider.getInstance().getGroupSensorRequest("GROUP1", "Power Off"));
			// An unknown group, or a known group with an unknown command, yields null rather than
			// an exception.
			Assert.assertNull(ConfigurationProvider.getInstance().getGroupSensorRequest("GROUP4", "Power On"));
			Assert.assertNull(ConfigurationProvider.getInstance().getGroupSensorRequest("GROUP3", "Power Off"));
			
			// Test an unknown action
			String unknownActionMessage = "<?xml version=\"1.0\"?>\n<Request from=\"" + clientAddress + "\" to=\"" + serverAddress + "\" filterId=\"ConfigurationProvider\" action=\"UnknownAction\" messageId=\"2\"><Payload/></Request>";
			System.out.println(unknownActionMessage);
			outputStream.write(unknownActionMessage.getBytes());
			outputStream.flush();
			res = readMessage(clientSocket);
			compareResult(UNKNOWNACTION_CASE, res, ignoreList, false, true);

			// An InterruptedException from the pause below skips nothing, because the sleep is the
			// last step and teardown follows either way.
			clientSocket.close();
			Thread.sleep(2000);
		} catch (InterruptedException e) {
    	  // ignore close issue
		} catch (IOException e) {
			// This also catches the EOFException that readMessage throws when the server closes
			// the stream mid-message.
			Assert.fail(e.getMessage());
		} finally {
			SocketUtil.closeSocket(clientSocket);
			try {
				PipeFilterConfigurationManager.getInstance().destroyApp();
			} catch (PipeFilterConfigurationManagerException e) {
				Assert.fail(e.getMessage());
			}
		}
    
	}	
	
    /**
     * Compares the result obtained from the filter with the expected result found
     * in the reference xml file.
     * @param res the result obtained from the filter.
     */
    private void compareResult(String testCase, String res, ArrayList<String> ignoreList, boolean printDocuments, boolean warnOnExtraData) throws SAXException, IOException, Exception {
        // The response is handed to the base class as document 0 from NEXT. It is cleared again
        // afterwards, so each call compares against index 0.
        InputStream isRes = new ByteArrayInputStream(res.getBytes());
        Document docRes = DocumentTestUtil.getBuilder().parse(isRes);
        getDocumentsFromNext().add(docRes);
        compareResultWithRef(testCase, 0, Direction.NEXT, ignoreList, printDocuments, warnOnExtraData);
        clearDocumentsFromNextAndPrevious();
    }
    
	/**
	 * Reads a XML message from the given socket.
	 * @param clientSocket the socket from which the message should be read.
	 * @return String read from the socket.
	 */
	private String readMessage(Socket clientSocket) throws IOException {	
		
		byte[] xmlHeader = new String("<?xml ").getBytes();
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		BufferedInputStream bufferedInputStream = new BufferedInputStream(clientSocket.getInputStream());
		// reset clears only the parse flags, not bufferSize or bufferIndex. Bytes already read
		// past the end of one message stay in buffer and start the next call.
		reset();
		int c = 0;
		int index = 0;
		int prevChar = 0;
		while (!xmlDocComplete) {
			// Refill only once every byte has been consumed. At end of stream read returns -1,
			// which fails the check below and raises EOFException.
			if (bufferSize == bufferIndex) {
				bufferSize = bufferedInputStream.read(buffer);
				bufferIndex = 0;
			}
			
			if (bufferSize > bufferIndex ) {
				c = buffer[bufferIndex++];
			} else {
				c = -1;
			}
			if (c == -1) {
				throw new EOFException();
			}
			
			// The three blocks run in this order on purpose. The header's closing '>' sets
			// xmlHdrComplete only after this block has looked at it, so it is not counted as an
			// element end. Likewise, the byte that completes "<?xml " is written once, by the
			// match block, not also by the header block.
			if (xmlHdrComplete) {
				if (c == '<') {
					xmlElementStart = true;
				}
				if (c == '>') {
					xmlElementEnd = true;
					// "/>" marks a self-closing element, which leaves the open count unchanged.
					if (prevChar == '/') {
						xmlClosedElement = true;
					}
				}
				// "</" marks a closing tag.
				if ((c == '/') && (prevChar == '<')) {
					xmlElementClose = true;
				}
				xml.write(c);
				if (xmlElementEnd) {
					xmlDocComplete = isDocumentComplete();
				}
				prevChar = c;
			}
			
			if (xmlHeaderFound && !xmlHdrComplete) {
				if (c == '>') {
					xmlHdrComplete = true;
				}
				xml.write(c);
			}
			
			// Bytes before "<?xml " are never written to the result.
			if (!xmlHeaderFound && (c == xmlHeader[index])) {
				index++;
				if (index == xmlHeader.length) {
					xmlHeaderFound = true;
					xml.write(xmlHeader, 0, xmlHeader.length);
				}
			}
			
		}
		
		return new String(xml.toByteArray());
    }
    
	/**
	 * Called when the beginning tag or end tag of an element has been found. The method
	 * uses the class fields <code>xmlElementStart</code>, <code>xmlElementEnd</code> and
	 * <code>xmlElementClose</code> to determine if the xml document is complete.
	 * @return true if the document is complete.
	 */
	private boolean isDocumentComplete() {
		
		// Example: <Request .../> is self-closing, so the count stays 0 and the message ends
		// there. For <Request ...><Payload/></Request> the count goes 1, stays 1, then drops to 0
		// at </Request>.
		if (!xmlClosedElement) {
			if (xmlElementStart && !xmlElementClose) {
				openElementCount++;
			}
			if (xmlElementClose) {
				openElementCount--;
			}
		}
		// The flags describe only the tag just finished, so they are cleared before the next '<'.
		xmlElementStart = false;
		xmlElementEnd = false;
		xmlElementClose = false;
		xmlClosedElement = false;
		
		return (openElementCount == 0);
	}

	/**
	 * Resets all local class parsing variables - called before a message is read.
	 */
	private void reset() {
		openElementCount = 0;
		xmlHeaderFound = false;
		xmlHdrComplete = false;
		xmlElementStart = false;
		xmlElementEnd = false;
		xmlElementClose = false;
		xmlClosedElement = false;
		xmlDocComplete = false;
	}
	
  
}
