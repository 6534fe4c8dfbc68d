/*
 * Exercises HTTPConnectionFilter against an in-process HTTP server whose reply depends on the
 * request text. Before each test, the port and base path are read from httpfiltersetup.xml.
 * SimpleHttpTestServer is then started on that port and must report ready within five seconds, and
 * a filter with a time-stamped id is configured from the setup document. Each test sends one input
 * event, waits up to 20 s for one event back in the PREVIOUS direction and compares it with its
 * reference. Afterwards the pipes are closed and the server stopped.
 */
package test.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.filter.connection.HTTPConnectionFilter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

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

public class HTTPConnectionFilterTest extends BasicTestFilter
{
	private static XPath xPath = null;
	private String basePath = null;
	private int port = 0;
	private SimpleHttpTestServer testServer = null;
	@BeforeClass
	public static final void initTestClass() throws Exception {
		xPath = XPathFactory.newInstance().newXPath();
	}

	@Before
	public final void initTest() throws Exception
	{
		Document configDoc = XMLUtil.parseDocument(new File(
				getInputDirectory(), "httpfiltersetup.xml"));
		port = Integer.parseInt((String) xPath.evaluate("//Config/TCPSetup/@port",
				configDoc, XPathConstants.STRING));
		basePath =
				(String) xPath.evaluate("//Config/HTTPSetup/@path", configDoc,
						XPathConstants.STRING);
		// Requests are capped at 1,000,000 bytes; the 500 ms read timeout is passed to TestServer.
		testServer = new SimpleHttpTestServer(port, basePath, 500, 1000000);
		testServer.start();
		// wait needs the server's monitor; it returns when notified or after at most five seconds,
		// and isReady below decides whether startup worked.
		synchronized (testServer)
		{
			testServer.wait(5000);
		}
		if (!testServer.isReady())
		{
			Assert.fail(String.format(
					"Unable to start test server on port %1$s after five seconds",
					port));
		}
		Filter filterToBeTested = new HTTPConnectionFilter();
		// The id embeds the current time in milliseconds, and the filter receives the setup
		// document's root element.
		filterToBeTested.configure(String.format("test-%1$s", System
				.currentTimeMillis()), configDoc.getDocumentElement());
		setFilterToBeTested(filterToBeTested);
	}

	@After
	public final void finalizeTest() throws Exception
	{
		this.closePipes();
		if(testServer != null){
			testServer.stop();
		}
	}

	@Test
	public final void testNormalOperation() throws Exception{
		sendEventAndWait("http_connection_filter_test_normal", 0, Direction.PREVIOUS, Direction.PREVIOUS, 1, 20000);
		compareResultWithRef("http_connection_filter_test_normal", 0, Direction.PREVIOUS, null, false, true);
	}
	
	@Test
	public final void testWithNoServerListening() throws Exception{
		// Stopping the server first leaves nothing listening on the port when the filter sends its
		// request; finalizeTest then calls stop a second time.
		testServer.stop();
		sendEventAndWait("http_connection_filter_test_no_server", 0, Direction.PREVIOUS, Direction.PREVIOUS, 1, 20000);
		compareResultWithRef("http_connection_filter_test_no_server", 0, Direction.PREVIOUS, null, false, true);
	}

	@Test
	public final void testNoResponse() throws Exception{
		sendEventAndWait("http_connection_filter_test_no_response", 0, Direction.PREVIOUS, Direction.PREVIOUS, 1, 20000);
		compareResultWithRef("http_connection_filter_test_no_response", 0, Direction.PREVIOUS, null, false, true);
	}

	@Test
	public final void testNoEndOfResponse() throws Exception{
		sendEventAndWait("http_connection_filter_test_no_end_of_response", 0, Direction.PREVIOUS, Direction.PREVIOUS, 1, 20000);
		compareResultWithRef("http_connection_filter_test_no_end_of_response", 0, Direction.PREVIOUS, null, false, true);
	}

	@Test
	public final void testInvalidHttpResponse() throws Exception{
		sendEventAndWait("http_connection_filter_test_invalid_http_response", 0, Direction.PREVIOUS, Direction.PREVIOUS, 1, 20000);
		compareResultWithRef("http_connection_filter_test_invalid_http_response", 0, Direction.PREVIOUS, null, false, true);
	}

	@Test
	public final void testBadHttpResponseCode() throws Exception{
		sendEventAndWait("http_connection_filter_test_bad_http_response_code", 0, Direction.PREVIOUS, Direction.PREVIOUS, 1, 20000);
		compareResultWithRef("http_connection_filter_test_bad_http_response_code", 0, Direction.PREVIOUS, null, false, true);
	}
	
	@Test
	public final void testResponseInvalidXML() throws Exception{
		sendEventAndWait("http_connection_filter_test_response_invalid_xml", 0, Direction.PREVIOUS, Direction.PREVIOUS, 1, 20000);
		compareResultWithRef("http_connection_filter_test_response_invalid_xml", 0, Direction.PREVIOUS, null, false, true);
	}
	
	/**
	 * Minimal HTTP responder: it reads the request, then picks a reply by the first cmd marker
	 * found in it, with Connection: close in every header it sends.
	 */
	private static final class SimpleHttpTestServer extends TestServer{
		private int maxRequestSizeInBytes;
		private String basePath;
		private String headerTemplate;
		private String headerTemplateNoContentLength;
		

		public SimpleHttpTestServer(int port, String basePath, int readTimeoutMillis, int maxRequestSizeInBytes) {
			super(String.format("http-test-at-%1$s", port), port, readTimeoutMillis, true);
			this.maxRequestSizeInBytes = maxRequestSizeInBytes;
			this.basePath = basePath;
			StringBuilder sb = new StringBuilder();
			// The status line takes the code as %1$s and always carries the reason OK, so a 404
			// goes out as HTTP/1.1 404 OK; %2$s is the body length.
			sb.append("HTTP/1.1 %1$s OK\r\n");
			sb.append("Server: Sample Test Server\r\n");
			sb.append("Content-Type: text/html\r\n");
			sb.append("Content-Length: %2$s\r\n");
			sb.append("Connection: close\r\n\r\n");
			headerTemplate = sb.toString();
			sb.setLength(0);
			// Same header without Content-Length, used for the endless body whose length is never
			// known.
			sb.append("HTTP/1.1 %1$s OK\r\n");
			sb.append("Server: Sample Test Server\r\n");
			sb.append("Content-Type: text/html\r\n");
			sb.append("Connection: close\r\n\r\n");
			headerTemplateNoContentLength = sb.toString();
		}
		
		
		/**
		 * Reads 4096-byte chunks until end of stream or a SocketTimeoutException and returns what
		 * arrived. Once the running total passes maxRequestSizeInBytes, only the part of the last
		 * chunk up to the cap is kept. For example, with 998,400 bytes read and a full chunk, the
		 * total is 1,002,496 and the excess 2,496, so 1,600 bytes are written, giving exactly
		 * 1,000,000.
		 */
		@Override
		protected byte[] getNextMessageFromClient(InputStream in)
				throws IOException {
			byte[] buffer = new byte[4096];
			int totalBytesRead = 0;
			int bytesRead = -1;
			ByteArrayOutputStream localOut = new ByteArrayOutputStream();
			try{			
				BufferedInputStream bin = new BufferedInputStream(in);
				while((bytesRead = bin.read(buffer)) != -1){
					totalBytesRead += bytesRead;
					if(totalBytesRead > maxRequestSizeInBytes){
						localOut.write(buffer, 0, bytesRead-(totalBytesRead-maxRequestSizeInBytes));
						break;
					}
					localOut.write(buffer, 0, bytesRead);
				}
			} catch(SocketTimeoutException e){}
			return localOut.toByteArray();
		}
		
		/**
		 * Markers are tested in order and the first match wins. instrument_status gets a 200
		 * header and the XML body, and not_xml gets a header and NOT XML. large gets a header
		 * without length and an endless body, invalid_http_response gets the XML body with no
		 * header, and bad_http_response_code gets a 404 header with the XML body. A request
		 * matching none gets no bytes, since the header is suppressed and the body is empty.
		 */
		@Override
		protected void handleClientMessageAndWriteResponse(byte[] requestMessage,
				OutputStream out) throws IOException {
			if(requestMessage != null){
				try
				{
					String requestString = new String(requestMessage, "UTF-8");
					
					byte[] goodResponse = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message><cmd id=\"instrument_status\"><status-id>0</status-id></cmd></message>".getBytes("UTF-8");
					byte[] badResponse = "NOT XML".getBytes("UTF-8");
					byte[] header = new byte[0];
					byte[] response = new byte[0];
					boolean outputHeader = false;
					boolean writeEndlessResponse = false;
					int responseCode = 200;
					
					//Set the various behavior/response
					if(requestString.contains("cmd=instrument_status")){
						outputHeader = true;
						response = goodResponse;
					}else if(requestString.contains("cmd=not_xml")){
						outputHeader= true;
						response = badResponse;
					}else if(requestString.contains("cmd=large")){
						outputHeader = true;
						writeEndlessResponse = true;
					}else if(requestString.contains("cmd=invalid_http_response")){
						outputHeader = false;
						response = goodResponse;
					}else if(requestString.contains("cmd=bad_http_response_code")){
						outputHeader = true;
						responseCode = 404;
						response = goodResponse;
					}
					
					//Write the header, if there is one
					if(writeEndlessResponse){
						header = String.format(headerTemplateNoContentLength, responseCode).getBytes("UTF-8");
					}else{
						// Content-Length is the body's byte length, for example 7 for NOT XML; the
						// header is built even when it is not sent.
						header = String.format(headerTemplate, responseCode, response.length).getBytes("UTF-8");
					}
					if(outputHeader){
						out.write(header);
					}
					out.write(response);
					// Writes one '=' every 10 ms until a write fails, for example after the client
					// closes; any Throwable ends the loop silently.
					if(writeEndlessResponse){
						try{
							while(true){
								out.write('=');
								Thread.sleep(10);
							}
						}catch(Throwable t){}
					}
				}catch(UnsupportedEncodingException e){}
			}
		}


		/**
		 * Overridden as no-ops, since this server keeps no per-connection state.
		 */
		@Override
		protected void connectionAccepted() {}

		@Override
		protected void connectionClosed() {}
		
	}
}
