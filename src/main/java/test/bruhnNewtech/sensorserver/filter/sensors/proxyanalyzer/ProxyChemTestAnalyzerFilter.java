/*
 * Turns parsed sensor XML into two chemical channel readings and a device state, and writes those
 * readings back out as XML. analyzeData reads a hex Status code and each Reading's Substance and
 * Value, stores G and H values in the level objects wired into the readings by the constructor,
 * then picks a DeviceState from the status code and the readings' alarm flags. makeSensorDataXML
 * appends both readings to the base sensor data element when okToSendReadings allows. configure
 * can start a scheduler that sends "Request SensorData" at the interval given by a Request
 * attribute.
 */
package test.bruhnNewtech.sensorserver.filter.sensors.proxyanalyzer;

import com.bruhnNewtech.commons.sensors.types.ChemSubstanceClassType;
import com.bruhnNewtech.commons.sensors.types.ChemSubstanceType;
import com.bruhnNewtech.commons.util.StringUtil;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.sensorserver.devicestate.DeviceState;
import com.bruhnNewtech.sensorserver.devicestate.MajorStateType;
import com.bruhnNewtech.sensorserver.devicestate.MinorStateType;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicAnalyzerFilter;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicChemReading;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicChemSubstance;
import com.bruhnNewtech.sensorserver.filter.sensors.ChemLevelValue;
import com.bruhnNewtech.sensorserver.filter.sensors.ChemTypeOfAgent;
import com.bruhnNewtech.sensorserver.server.SensorType;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProxyChemTestAnalyzerFilter extends BasicAnalyzerFilter {
	private static final String MODELNAME = "CHEMTEST";
	/**
	 * Each channel is a chain of reading, substance and level value; the constructor links them so
	 * that updating gValue or hValue changes what gReading and hReading report.
	 */
	private BasicChemReading gReading = new BasicChemReading("G-Channel", "Concentration");
	private BasicChemReading hReading = new BasicChemReading("H-Channel", "Concentration");
	private BasicChemSubstance gSubstanceItem = new BasicChemSubstance(ChemSubstanceClassType.NERV, ChemSubstanceType.G);
	private ChemLevelValue gValue = new ChemLevelValue(3.0, 2.0, 10.0);
	private BasicChemSubstance hSubstanceItem = new BasicChemSubstance(ChemSubstanceClassType.BLIS, ChemSubstanceType.H);
	private ChemLevelValue hValue = new ChemLevelValue(3.0, 2.0, 10.0);
	
	/**
	 * Last status code parsed from the Status element; it keeps its old value when a document has
	 * no Status, and it is only acted on when that document also carried a G or H reading.
	 */
	private int systemStatus = 0;
	
	
	/**
	 * Links each level value into its substance and each substance into its reading, so the same
	 * gValue and hValue objects later updated by analyzeData are the ones held by the readings.
	 */
	public ProxyChemTestAnalyzerFilter() {
		setModelAndType(MODELNAME, SensorType.CHEM);
		gSubstanceItem.addSubstances(gValue);
		gReading.addSubstances(gSubstanceItem);
		hSubstanceItem.addSubstances(hValue);
		hReading.addSubstances(hSubstanceItem);
	}
	
	@Override
	public Element makeSensorDataXML(Document eventDoc) {

		Element sensorDataElem = super.makeSensorDataXML(eventDoc);
		
		if (okToSendReadings()) {
			// The state-change flag and report request from the base class are passed to both
			// readings, so G and H are written under the same conditions.
			Element gReadingElem = gReading.createReadingElem(eventDoc, getSensorState().isStateChange(), getRequestGenerateReport());
			sensorDataElem.appendChild(gReadingElem);
			
			Element hReadingElem = hReading.createReadingElem(eventDoc, getSensorState().isStateChange(), getRequestGenerateReport());
			sensorDataElem.appendChild(hReadingElem);			
		}
		return sensorDataElem;
	}

	public void analyzeData(Node parseNode) {
		
		boolean dataOk = false;
		Element statusElem = XMLUtil.getElementByTagName((Element)parseNode, "Status");
		if (null != statusElem) {
			// The status text is read as hexadecimal, so "A" gives 10, which falls to the default
			// branch below; non-hex text throws NumberFormatException.
			this.systemStatus = Integer.parseInt(statusElem.getFirstChild().getNodeValue(), 16);
		}
		
		NodeList readingNodes = ((Element)parseNode).getElementsByTagName("Reading");
		if (null != readingNodes) {
			for (int childIndex=0;childIndex < readingNodes.getLength();childIndex++) {
				// A Reading without a Substance element stays UNK, matches no case below and is
				// ignored.
				ChemTypeOfAgent substanceType = ChemTypeOfAgent.UNK;
				long readingValue = 0;
				
				Element readingElement = (Element)readingNodes.item(childIndex);
				
				Element substance = XMLUtil.getElementByTagName(readingElement, "Substance");
				if (null != substance) {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// ChemTypeOfAgent constant, which stops the whole parse.
					substanceType = ChemTypeOfAgent.valueOf(substance.getFirstChild().getNodeValue());
				}
				Element value = XMLUtil.getElementByTagName(readingElement, "Value");
				if (null != value) {
					// A Reading without a Value element reports 0 for its substance.
					readingValue = Long.parseLong(value.getFirstChild().getNodeValue());
				}

				switch (substanceType) {
					case G:
						gValue.updateSubstance(readingValue);
						dataOk = true;
						break;
					case H:
						hValue.updateSubstance(readingValue);
						dataOk = true;
						break;
				}
			}
		} 
		
		// if we didn't get valid data from sensor don't send it reading
		if (dataOk) {
			getWatchDogElement().updateAlive();
			
			DeviceState currentState = null;
			ArrayList<String> maintenanceIssues = new ArrayList<String>();
			
			//Determine the sensor status
			switch (systemStatus) {
				case 0:
				default:
					if (!gReading.isAlarm() && !hReading.isAlarm()) {
						currentState = new DeviceState(MajorStateType.ACTIVE, MinorStateType.NORMAL, 0);
					} else {
						currentState = new DeviceState(MajorStateType.ALERT, MinorStateType.NEW, 0);
					}
					break;
				case 1:
					currentState = new DeviceState(MajorStateType.ACTIVE, MinorStateType.WARNING, 0);
					currentState.setStateDescription("Low battery");
					break;
				case 2:
					currentState = new DeviceState(MajorStateType.INACTIVE, MinorStateType.NOMINOR, 0);
					currentState.setStateDescription("Cleaning");
					break;
				case 3:
					currentState = new DeviceState(MajorStateType.ERROR, MinorStateType.NEW, 0);
					currentState.setStateDescription("Failure 01");
					maintenanceIssues.add("Failure 01");
					break;
				case 4:
					currentState = new DeviceState(MajorStateType.ERROR, MinorStateType.NEW, 0);
					currentState.setStateDescription("Failure 02");
					maintenanceIssues.add("Failure 02");
					break;
			}
			
			// Update or clear the maintenance log
			updateMaintenanceLog(maintenanceIssues);

			// Update the sensor state
			updateState(currentState.getMajorState(), currentState.getMinorState(), currentState.getStateDescription());
			
			// Computed after the state update, from both substances, so a change on either channel
			// marks the reading as changed.
			setReadingChanged(gSubstanceItem.hasReadingChanged() || hSubstanceItem.hasReadingChanged());
		}
	}

	@Override
	public final void configure(String id, Node config) {
		super.configure(id, config);
		// Only a node named Config is inspected; the Request attribute is read from its first
		// child element, not from Config itself.
		if (config.getNodeName().equals("Config")) {
			
			
			// check if request is specified and start 
			// scheduler to send req message 
			Node propeNode = XMLUtil.getFirstChildElement((Element) config);
			if (null == propeNode) {
				return;
			}
			NamedNodeMap configAttributes = propeNode.getAttributes();
			if (configAttributes != null) {
				Node requestNode = configAttributes.getNamedItem("Request");
				if (null != requestNode) {
					String requestValue = requestNode.getNodeValue();
					if (!StringUtil.isNullOrEmpty(requestValue)) {
						// A non-numeric Request value throws NumberFormatException; an empty or
						// absent one leaves the scheduler unstarted.
						int requestInterval = Integer.parseInt(requestValue);
						addRequest("Request SensorData");
						startScheduler(requestInterval);
					}
				}
			}

		}
	}
}
