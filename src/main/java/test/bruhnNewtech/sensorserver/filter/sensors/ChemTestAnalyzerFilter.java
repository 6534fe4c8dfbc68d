/*
 * Models a two-channel chemical test sensor of type CHEM. The G channel carries a nerve-class
 * substance and the H channel a blister-class one, each holding a single ChemLevelValue. Data
 * arrives either as XML through analyzeData or as a simulation result through
 * analyzeSimulationData. Both paths update the two level values, derive a DeviceState, push it
 * through updateState and set the changed flag from the two substance items. makeSensorDataXML
 * later serializes both channels from those same objects, and configure can start a periodic
 * request scheduler.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.sensors.types.ChemSubstanceClassType;
import com.bruhnNewtech.commons.sensors.types.ChemSubstanceType;
import com.bruhnNewtech.commons.util.CollectionUtil;
import com.bruhnNewtech.commons.util.StringUtil;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.sensorserver.cbrnsimulation.CBRNSimulationChemResult;
import com.bruhnNewtech.sensorserver.cbrnsimulation.CBRNSimulationResultBase;
import com.bruhnNewtech.sensorserver.cbrnsimulation.ChemSimulationResultData;
import com.bruhnNewtech.sensorserver.devicestate.DeviceState;
import com.bruhnNewtech.sensorserver.devicestate.MajorStateType;
import com.bruhnNewtech.sensorserver.devicestate.MinorStateType;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicAnalyzerFilter;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicChemReading;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicChemSubstance;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicValue;
import com.bruhnNewtech.sensorserver.filter.sensors.ChemLevelValue;
import com.bruhnNewtech.sensorserver.filter.sensors.ChemTypeOfAgent;
import com.bruhnNewtech.sensorserver.server.SensorType;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChemTestAnalyzerFilter extends BasicAnalyzerFilter {

    /**
     * Registered as the model name in the constructor.
     */
    private static final String MODELNAME = "CHEMTEST";
    
    /*
     * G-Channel
     */
    private BasicChemReading gReading = new BasicChemReading("G-Channel", "Concentration");
    private BasicChemSubstance gSubstanceItem = new BasicChemSubstance(ChemSubstanceClassType.NERV,
    		ChemSubstanceType.G);
    /**
     * Both channels are built with identical ChemLevelValue arguments, so they are configured the
     * same way.
     */
    private ChemLevelValue gValue = new ChemLevelValue(3.0, 2.0, 10.0);
    
    /*
     * H-Channel
     */
    private BasicChemReading hReading = new BasicChemReading("H-Channel", "Concentration");
    private BasicChemSubstance hSubstanceItem = new BasicChemSubstance(ChemSubstanceClassType.BLIS,
    		ChemSubstanceType.H);
    private ChemLevelValue hValue = new ChemLevelValue(3.0, 2.0, 10.0);
 
    /*
     * Shared status
     */
    private int systemStatus = 0;
   
    /**
     * Links each value into its substance item and each item into its reading, so that the reading
     * elements and isAlarm checks built later see the values updated by the analyze methods.
     */
    public ChemTestAnalyzerFilter() {
        setModelAndType(MODELNAME, SensorType.CHEM);

        gSubstanceItem.addSubstances(gValue);
        gReading.addSubstances(gSubstanceItem);
        
        hSubstanceItem.addSubstances(hValue);
        hReading.addSubstances(hSubstanceItem);
    }

    @Override
    public Element makeSensorDataXML(Document eventDoc) {
        // The base element is always returned, and channel readings are appended only when
        // okToSendReadings allows it.
        Element sensorDataElem = super.makeSensorDataXML(eventDoc);
        if (okToSendReadings()) {
        	// Forwards whether the sensor state changed and whether a report was requested, so the
        	// reading element can take both into account.
        	Element gReadingElem = gReading.createReadingElem(eventDoc,
                    getSensorState().isStateChange(), getRequestGenerateReport());
        	sensorDataElem.appendChild(gReadingElem);
        	
        	Element hReadingElem = hReading.createReadingElem(eventDoc,
                    getSensorState().isStateChange(), getRequestGenerateReport());
        	sensorDataElem.appendChild(hReadingElem);
        }
        return sensorDataElem;
    }

    @Override
    public void analyzeData(Node parseNode) {
        boolean dataOk = false;
        
        // Status is optional, and its text is parsed as hexadecimal: "03" becomes 3, which selects
        // the Failure 01 error state. Text that is not hex throws NumberFormatException. When
        // Status is absent, the code from the previous message is kept in systemStatus and reused
        // below.
        Element statusElem = XMLUtil.getElementByTagName((Element) parseNode, "Status");
        if (null != statusElem) {
            systemStatus = Integer.parseInt(statusElem.getFirstChild().getNodeValue(), 16);
        }
        
        // getElementsByTagName matches Reading elements at any depth below parseNode, in document
        // order.
        NodeList readingNodes = ((Element) parseNode).getElementsByTagName("Reading");
        if (null != readingNodes) {
            for (int childIndex = 0; childIndex < readingNodes.getLength(); childIndex++) {
                // The defaults are reset for every Reading. A Reading without Substance stays UNK
                // and is ignored, while one with a Substance but no Value updates that channel
                // with 0.
                ChemTypeOfAgent substanceType = ChemTypeOfAgent.UNK;
                long readingValue = 0;

                Element readingElement = (Element) readingNodes.item(childIndex);
                Element substance = XMLUtil.getElementByTagName(readingElement, "Substance");
                if (null != substance) {
                    // The text must exactly match a ChemTypeOfAgent constant name, otherwise
                    // valueOf throws IllegalArgumentException.
                    substanceType = ChemTypeOfAgent.valueOf(substance.getFirstChild().getNodeValue());
                }

                Element value = XMLUtil.getElementByTagName(readingElement, "Value");
                if (null != value) {
                	// Parsed as a decimal long and widened to double by updateSubstance, so a
                	// fractional value such as "1.5" throws NumberFormatException.
                	readingValue = Long.parseLong(value.getFirstChild().getNodeValue());
                }
                
                // If a message repeats G or H, the later Reading overwrites the earlier one for
                // that channel.
                switch (substanceType) {
			         case G:
			        	 gValue.updateSubstance(readingValue);
			        	 dataOk = true;
			            break;
			         case H:
			        	 hValue.updateSubstance(readingValue);
			        	 dataOk = true;
			            break;
                
                     default: // keep the old value in this case
                	
                }
            }
        }
        
        // If no G or H reading was accepted, the watchdog, device state, maintenance log and
        // changed flag all stay untouched.
        if (dataOk) {
            getWatchDogElement().updateAlive();
            DeviceState currentState = null;
            
            ArrayList<String> maintenanceIssues = new ArrayList<String>();
            // Status codes 1 to 4 take priority over alarm evaluation; for example, status 0x02
            // yields INACTIVE/Cleaning even while a channel is in alarm. Code 0 and any other code
            // fall to the default case.
            switch (systemStatus) {
                case 0x01: 
                    currentState = new DeviceState(
                            MajorStateType.ACTIVE, 
                            MinorStateType.WARNING,
                            0L);  
                    currentState.setStateDescription("Low battery");
                    break;
                case 0x02: 
                    currentState = new DeviceState(
                            MajorStateType.INACTIVE, 
                            MinorStateType.NOMINOR,
                            0L);  
                    currentState.setStateDescription("Cleaning");
                    break;
                case 0x03: 
                    currentState = new DeviceState(
                            MajorStateType.ERROR, 
                            MinorStateType.NEW,
                            0L);  
                    currentState.setStateDescription("Failure 01");
                    // Only the two failure codes add maintenance issues. Every other case passes
                    // an empty list.
                    maintenanceIssues.add("Failure 01");
                    break;
                case 0x04: 
                    currentState = new DeviceState(
                            MajorStateType.ERROR, 
                            MinorStateType.NEW,
                            0L);  
                    currentState.setStateDescription("Failure 02");
                    maintenanceIssues.add("Failure 02");
                    break;
                default:  
                	// The alarm state of the readings is read after both values were updated
                	// above, so it reflects this message.
                	if (gReading.isAlarm() || hReading.isAlarm()) {
	                	 currentState = new DeviceState(
	                             MajorStateType.ALERT, 
	                             MinorStateType.NEW,
	                             0L);  
                	}
                	else {
                		// The default-case states get no description set here.
                		currentState = new DeviceState(
                            MajorStateType.ACTIVE, 
                            MinorStateType.NORMAL,
                            0L);  
                	}
                break;
            }
            
            // Called on every accepted message, so the log receives the current issues before the
            // state is updated.
            updateMaintenanceLog(maintenanceIssues);        
            updateState(
                    currentState.getMajorState(), 
                    currentState.getMinorState(), 
                    currentState.getStateDescription());
            
            // Evaluated after all updates, and a change in either channel marks the whole reading
            // as changed.
            setReadingChanged(gSubstanceItem.hasReadingChanged() ||
            		hSubstanceItem.hasReadingChanged());
        }
    }

    @Override
    public final void configure(String id, Node config) {
        // The base configuration runs first, and the Request handling below only adds to it.
        super.configure(id, config);

        // Only a node named Config is examined, and only its first child element's Request
        // attribute is read.
        if (config.getNodeName().equals("Config")){
            Node propeNode = XMLUtil.getFirstChildElement((Element) config);

            if (null == propeNode) {
                return;
            }

            NamedNodeMap configAttributes = propeNode.getAttributes();
            if (null != configAttributes)  {
                Node requestNode = configAttributes.getNamedItem("Request");
                if (null != requestNode) {
                    String requestValue = requestNode.getNodeValue();
                    // For example, Request="5000" adds the request "Request SensorData" and starts
                    // the scheduler with 5000. A missing or empty attribute starts nothing.
                    if (!StringUtil.isNullOrEmpty(requestValue)) {

                        // A non-numeric value throws NumberFormatException before any request is
                        // added.
                        int requestInterval = Integer.parseInt(requestValue);
                        addRequest("Request SensorData");
                        startScheduler(requestInterval);
                    }
                }
            }
        }
    }

   @Override
   @SuppressWarnings({ "unchecked", "rawtypes" })
    public void analyzeSimulationData(CBRNSimulationResultBase simulationResult) {
        // Any other result type is ignored, and neither the values nor the state change.
        if (simulationResult instanceof CBRNSimulationChemResult) {
        	// These flags record whether any simulated value reached each channel; the defaults
        	// below depend on them.
        	boolean gReadingSet = false;
        	boolean hReadingSet = false;
            CBRNSimulationChemResult chemSimulationResult = (CBRNSimulationChemResult) simulationResult; 
            
            ArrayList<ChemSimulationResultData> simulationReadings
                    = chemSimulationResult.getSimulationReadings(); 
            if (!CollectionUtil.isNullOrEmpty(simulationReadings)) {
                // The raw double cast treats each ChemSimulationResultData element as a
                // BasicChemReading; the unchecked and rawtypes warnings are suppressed above for
                // this line.
                for (BasicChemReading reading : (ArrayList<BasicChemReading>) (ArrayList) simulationReadings) {
                    ArrayList<BasicChemSubstance> simulatedSubstances = reading.getSubstances();    
                    for (BasicChemSubstance substance : simulatedSubstances) {
                    	ArrayList<BasicValue> substanceValues = substance.getValues();
                        String substanceName = substance.getSubstanceName();
                        // The substance name must equal a ChemSubstanceType constant name for
                        // valueOf to succeed, and UNK results are skipped.
                        ChemSubstanceType substanceType = ChemSubstanceType.valueOf(substanceName);
                        
                        if (!ChemSubstanceType.UNK.equals(substanceType)) {
                            ChemSubstanceClassType substanceClassType =
                            		                   substanceType.getType();
                            // The substance class, not the name, selects the channel: any
                            // NERV-class substance goes to G and any BLIS-class one to H, and the
                            // substance item takes over the simulated type.
                            if (ChemSubstanceClassType.NERV.equals(substanceClassType)) {
                            	gSubstanceItem.setChemSubstanceClassAndType(substanceClassType,
                            			                                    substanceType);
                                for (BasicValue value : substanceValues) {
                                	ChemLevelValue chemValue = (ChemLevelValue)value;
                                	
                                	// Only values whose unit matches the channel's unit are
                                	// applied. If several match, the last one wins.
                                	if (gValue.getUOM().equals(chemValue.getUOM())) {
                                		gValue.updateSubstance(chemValue.getSubstanceLevel());
                                		gReadingSet = true;
                                	}
                                }
                            } // if chem class is NERV
                            
                            if (ChemSubstanceClassType.BLIS.equals(substanceClassType)) {
                            	hSubstanceItem.setChemSubstanceClassAndType(substanceClassType,
                            			substanceType);
                                for (BasicValue value : substanceValues) {
                                	ChemLevelValue chemValue = (ChemLevelValue)value;
                                	
                                	if (hValue.getUOM().equals(chemValue.getUOM())) {
                                		hValue.updateSubstance(chemValue.getSubstanceLevel());
                                		hReadingSet = true;
                                	}
                                }       
                            } // if chem class is BLIS
                        } // if substance is known
                    } // all simulated substances for the channel
                } // all simulated readings
            } // if simulated readings are not empty
            
            /*
             * Need to set a default in case reading is empty
             */
            if (!gReadingSet) {
            	// Without matching simulated data, the channel falls back to its default substance
            	// with level 0.0, so it never keeps a stale simulated value.
            	gSubstanceItem.setChemSubstanceClassAndType(ChemSubstanceClassType.NERV,
                                                                        ChemSubstanceType.G);
                gValue.updateSubstance(0.0); 
            }
            if (!hReadingSet) {
            	hSubstanceItem.setChemSubstanceClassAndType(ChemSubstanceClassType.BLIS,
                                                                        ChemSubstanceType.H);
                hValue.updateSubstance(0.0); 
            }
            
            DeviceState currentState = null;
            // Simulation has no status code, so the state depends only on the alarms: ALERT/NEW if
            // either channel alarms, otherwise ACTIVE/NORMAL.
            if (!gReading.isAlarm() && !hReading.isAlarm()) {
            	currentState = new DeviceState(
                        MajorStateType.ACTIVE, 
                        MinorStateType.NORMAL,
                        0L); 
            } else {
            	currentState = new DeviceState(
                        MajorStateType.ALERT, 
                        MinorStateType.NEW,
                        0L); 
            }

            // Unlike analyzeData, this path neither refreshes the watchdog nor updates the
            // maintenance log.
            updateState(
                    currentState.getMajorState(), 
                    currentState.getMinorState(), 
                    currentState.getStateDescription());
            
            setReadingChanged(gSubstanceItem.hasReadingChanged() ||
            		hSubstanceItem.hasReadingChanged());
            
        } // If simulation result is of type ChemSimulation
    } // analyzeSimulationData

    @Override
    public boolean canBeSimulated() {
        // Declares that this filter accepts simulation results, which analyzeSimulationData
        // handles.
        return true;
    }
}
