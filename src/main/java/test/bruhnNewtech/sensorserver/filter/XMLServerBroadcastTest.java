package test.bruhnNewtech.sensorserver.filter;

import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Assert;
import org.junit.Test;

/**
 * A client of the XML server above an analyzer: it gets the analyzer's broadcasts, and a request
 * without "from" does not end its connection.
 */
public class XMLServerBroadcastTest {

	@Test
	public final void clientGetsBroadcastAndAnswerAfterRequestWithoutFrom() throws Exception {
		PipeFilterConfigurationManager manager = PipeFilterConfigurationManager.getInstance();
		manager.setupApp("source/test/bruhnNewtech/sensorserver/filter/xmlserverbroadcast.xml",
				"source/test/bruhnNewtech/sensorserver/filter/pipe-filter-config_1.xsd");
		try (Socket client = new Socket("localhost", 17306)) {
			OutputStream out = client.getOutputStream();
			// Disabling the sensor answers the request and broadcasts the OFFLINE state.
			out.write(("<?xml version=\"1.0\"?><Request to=\"server\" filterId=\"ChemSensor\" action=\"Disable\" messageId=\"1\"/>"
					+ "<?xml version=\"1.0\"?><Request from=\"client\" to=\"server\" filterId=\"ChemSensor\" action=\"Disable\" messageId=\"2\"/>")
					.getBytes(StandardCharsets.UTF_8));
			out.flush();
			client.setSoTimeout(5000);
			InputStream in = client.getInputStream();
			byte[] buffer = new byte[4096];
			String received = "";
			try {
				while (!received.contains("<Broadcast") || !received.contains("<Response")) {
					int count = in.read(buffer);
					if (count < 0) {
						break;
					}
					received += new String(buffer, 0, count, StandardCharsets.UTF_8);
				}
			} catch (SocketTimeoutException e) {
				// what came is checked below
			}
			Assert.assertTrue("No broadcast: " + received, received.contains("<Major>OFFLINE</Major>"));
			Assert.assertTrue("No answer: " + received, received.contains("status=\"OK\""));
		} finally {
			manager.destroyApp();
		}
	}
}
