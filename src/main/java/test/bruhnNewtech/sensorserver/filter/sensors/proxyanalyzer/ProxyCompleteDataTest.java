/*
 * Drives a chain of three filters, piped from this test to the sensor's analyzer, then its proxy,
 * then back to this test, so the test both feeds input to the sensor and collects what the proxy
 * sends on. The analyzers are configured, piped and prepared before the input file goes out
 * through dispatchNext, and destroyed after the checks. Each event the proxy passes back lands in
 * fromPrevious and is stored, and the assertions read the stored documents: one broadcast, minor
 * state WARNING and two readings.
 */
package test.bruhnNewtech.sensorserver.filter.sensors.proxyanalyzer;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.SimplePipe;
import com.bruhnNewtech.sensorserver.devicestate.MajorStateType;
import com.bruhnNewtech.sensorserver.devicestate.MinorStateType;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicAnalyzerFilter;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import test.bruhnNewtech.sensorserver.filter.sensors.ChemTestAnalyzerFilter;

/**
 * The sensor's analyzer, then a proxy of it, then this test: the sensor's first broadcast makes
 * the proxy ask for complete data, and the analyzer's answer makes the proxy broadcast the
 * sensor's state and readings.
 */
public class ProxyCompleteDataTest extends Filter {

	private final List<Document> proxyBroadcasts = new CopyOnWriteArrayList<Document>();

	/**
	 * A proxy that takes the state and readings of the sensor's broadcasts as they are.
	 */
	public static class CopyingProxyAnalyzer extends BasicAnalyzerFilter {
		/**
		 * Last broadcast element from the sensor; makeSensorDataXML reads its readings, so
		 * analyzeData has to have run before readings may be sent.
		 */
		private Element remoteData;

		@Override
		public void analyzeData(Node parseNode) {
			remoteData = (Element) parseNode;
			// The Major and Minor text must be the name of a constant of the state enums, or
			// valueOf throws; a missing element gives null here.
			updateState(MajorStateType.valueOf(XMLUtil.getElementByTagName(remoteData, "Major").getTextContent()),
					MinorStateType.valueOf(XMLUtil.getElementByTagName(remoteData, "Minor").getTextContent()), null);
			setReadingChanged(true);
		}

		@Override
		public Element makeSensorDataXML(Document eventDoc) {
			Element sensorData = super.makeSensorDataXML(eventDoc);
			// Readings are copied only while okToSendReadings allows; otherwise readings stays
			// null and the loop adds nothing. importNode is needed because the nodes belong to the
			// sensor's document, and DOM refuses to append a node of another document.
			NodeList readings = okToSendReadings() ? remoteData.getElementsByTagName("Reading") : null;
			for (int i = 0; null != readings && i < readings.getLength(); i++) {
				sensorData.appendChild(eventDoc.importNode(readings.item(i), true));
			}
			return sensorData;
		}
	}

	@Test
	public void proxyBroadcastsTheCompleteDataAnswer() throws Exception {
		Element config = XMLUtil.parseDocument("<Config><Probe Watchdog=\"60\"/></Config>").getDocumentElement();
		ChemTestAnalyzerFilter sensor = new ChemTestAnalyzerFilter();
		sensor.configure("ChemSensor", config);
		CopyingProxyAnalyzer proxy = new CopyingProxyAnalyzer();
		proxy.configure("ChemProxy", config);
		configure("Test", null);
		new SimplePipe(this, sensor);
		new SimplePipe(sensor, proxy);
		new SimplePipe(proxy, this);
		sensor.prepareStart();
		proxy.prepareStart();

		// status 01: ACTIVE/WARNING
		dispatchNext(new FilterEvent(XMLUtil.parseDocument(
				new File("source/test/bruhnNewtech/sensorserver/filter/sensors/inp/chemtest_data2_0.inp"))));

		Assert.assertEquals("Proxy broadcasts", 1, proxyBroadcasts.size());
		Element sensorData = XMLUtil.getFirstElementByTagName(proxyBroadcasts.get(0), "SensorData");
		Assert.assertEquals("WARNING", XMLUtil.getElementByTagName(sensorData, "Minor").getTextContent());
		Assert.assertEquals("Readings", 2, sensorData.getElementsByTagName("Reading").getLength());
		sensor.prepareDestroy();
		proxy.prepareDestroy();
	}

	@Override
	public void fromPrevious(FilterEvent event) {
		proxyBroadcasts.add(event.getEventData());
	}

	@Override
	public void fromNext(FilterEvent event) {
		// the analyzers' connection requests
	}
}
