/*
 * Supplies fixed answers for a minimal concrete BasicMetAnalyzer under model name METTEST: unit
 * labels for direction, speed, air pressure and temperature, a streaming interval of 1000, two
 * request strings and one supported model, while the sensor-specific XML and parsing hooks do
 * nothing.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.sensorserver.filter.sensors.BasicMetAnalyzer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * BasicMetAnalyzer for basicMetAnalyzerTest.
 */
public class BasicMetAnalyzerTestFilter extends BasicMetAnalyzer {

	@Override
	public String getModelName() {
		return "METTEST";
	}

	@Override
	public Element[] addSensorSpecificXMLReadings(Document eventDoc) {
		// Returns null, not an empty array, so callers of this hook get no sensor-specific
		// elements.
		return null;
	}

	@Override
	public void analyzeSensorSpecificData(Node parseNode) {

	}

	@Override
	public String getDirectionUOM() {
		return "Degree";
	}

	@Override
	public String getSpeedUOM() {
		return "miles per min.";
	}

	@Override
	public String getAirPressureUOM() {
		return "Bar";
	}

	@Override
	public String getTemperatureUOM() {
		return "Celsius";
	}

	@Override
	public int getStreamingInterval() {
		return 1000;
	}

	@Override
	public String[] setRequestList() {
		String[] list = {"request1", "request2"};
		return list;
	}

	@Override
	public String[] getSupportedModels() {
		// Lists the same name that getModelName returns.
		String[] models = {"METTEST"};
		return models;
	}
}
