/*
 * Exercises simulation support of ChemTestAnalyzerFilter configured from sim_config.xml.
 * getAnalyzer keeps the analyzer it creates in filterUnderTest, and the tests switch simulation on
 * and off on that instance. They check two effects: capability elements added to and removed from
 * the sensor's configuration, and documents collected in the PREVIOUS direction, which are
 * compared against named reference sets. Each step waits for events, compares the document at
 * index 0 and then clears what was collected, so the next comparison sees only documents produced
 * after that point.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.cbrnsimulation.CBRNSimulationListenerInterface;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicAnalyzerFilter;
import com.bruhnNewtech.sensorserver.server.ConfigurationProvider;
import com.bruhnNewtech.sensorserver.server.SensorAttributes;
import com.bruhnNewtech.testutils.sensortestutils.BasicAnalyzerTestFilter;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Basic Analyzer Simulation tests.
 */
public class BasicAnalyzerFilterSimulationTest extends BasicAnalyzerTestFilter
{
    private final static String SIM_ANALYZERCONFIG = "sim_config.xml";

    /**
     * Reference for the watchdog sent before any simulation is enabled; watchdogTest and
     * simulationTest both start by matching it.
     */
    private final static String INITIAL_WATCHDOG = "sim_initial_watchdog";

    private final static String SIMULATION_STARTED_WATCHDOG = "sim_started_watchdog";
    private final static String SIMULATION_STOPPED_WATCHDOG = "sim_stopped_watchdog";
    private final static String SIMULATION_RUNNING_WATCHDOG = "sim_running_watchdog";
    private final static String SIMULATION_STOPPED_WATCHDOG_2 = "sim_stopped_watchdog_2";
    private final static String SIMULATION_NOCONTAMINATION = "sim_nocontamination";
    private final static String SIMULATION_NOCONTAMINATION_2 = "sim_nocontamination_2";
    private final static String SIMULATION_CONTAMINATION_GA_1BAR = "sim_contamination_ga_1BAR";
    private final static String SIMULATION_CONTAMINATION_GA_4BAR = "sim_contamination_ga_4BAR";

    private final static String ACTION_ACK_ALERT = "action_ack_alert";

    private final static String ANALYZER_FILTERID = "ChemTestAnalyzerFilter";

    /**
     * Set only by getAnalyzer. The tests dereference it, so they rely on getAnalyzer having been
     * called before the test body runs, or they throw NullPointerException. After repeated calls
     * it points at the newest instance.
     */
    private ChemTestAnalyzerFilter filterUnderTest = null;

    @Override
    public BasicAnalyzerFilter getAnalyzer()
    {
        filterUnderTest = new ChemTestAnalyzerFilter();
        return filterUnderTest;
    }

    @Override
    public String getConfigFileName()
    {
        return SIM_ANALYZERCONFIG;
    }

    @Test
    public void simulationCapabilityTest() throws Exception
    {
        // The Simulate capability must already be present from the config file, before any
        // simulation is enabled.
        Assert.assertEquals("Simulate", ConfigurationProvider.getInstance().getSensor(ANALYZER_FILTERID).getCapability("Simulate").getAttribute("name"));

        // Simulation is enabled with a type before it is started, and stopped before it is
        // disabled; each cycle in this test keeps that order.
        filterUnderTest.enableSimulation(CBRNSimulationListenerInterface.SimulationType.SIMULATED_AUTO);
        filterUnderTest.startSimulation();
        // The sensor attributes are fetched again after each change rather than reused, so each
        // check reads the configuration as it stands at that moment.
        SensorAttributes sensor = ConfigurationProvider.getInstance().getSensor(ANALYZER_FILTERID);
        Element capabilityAutoElem = sensor.getCapability("SimulatedAuto");
        Element capabilityManualElem = sensor.getCapability("SimulatedManual");

        // Auto mode must add SimulatedAuto and must not add SimulatedManual.
        Assert.assertTrue("SimulateAuto capability not set", null != capabilityAutoElem && null == capabilityManualElem);

        filterUnderTest.stopSimulation();
        filterUnderTest.disableSimulation();

        sensor = ConfigurationProvider.getInstance().getSensor(ANALYZER_FILTERID);
        capabilityAutoElem = sensor.getCapability("SimulatedAuto");
        capabilityManualElem = sensor.getCapability("SimulatedManual");

        // After stop and disable neither mode capability may remain, so the manual cycle below
        // starts from the same state as the auto one.
        Assert.assertTrue("SimulateAuto capability not removed", null == capabilityAutoElem && null == capabilityManualElem);

        filterUnderTest.enableSimulation(CBRNSimulationListenerInterface.SimulationType.SIMULATED_MANUAL);
        filterUnderTest.startSimulation();
        sensor = ConfigurationProvider.getInstance().getSensor(ANALYZER_FILTERID);
        capabilityAutoElem = sensor.getCapability("SimulatedAuto");
        capabilityManualElem = sensor.getCapability("SimulatedManual");

        // In manual mode only SimulatedManual may appear.
        Assert.assertTrue("SimulateManual capability not set", null == capabilityAutoElem && null != capabilityManualElem);

        filterUnderTest.stopSimulation();
        filterUnderTest.disableSimulation();
        sensor = ConfigurationProvider.getInstance().getSensor(ANALYZER_FILTERID);
        capabilityAutoElem = sensor.getCapability("SimulatedAuto");
        capabilityManualElem = sensor.getCapability("SimulatedManual");

        Assert.assertTrue("SimulateAuto capability not removed", null == capabilityAutoElem && null == capabilityManualElem);

    }

    @Test
    public void watchdogTest() throws Exception {
        // Waits for one event, with one second of margin over the watchdog timeout: up to 6000 ms
        // when getWatchDogTimeoutMillis returns 5000.
        waitForEvents(BasicTestFilter.Direction.PREVIOUS, 1, getWatchDogTimeoutMillis() + 1000);
        compareResultWithRef(INITIAL_WATCHDOG, 0, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), false, true);
        clearDocumentsFromNextAndPrevious();

        filterUnderTest.enableSimulation(CBRNSimulationListenerInterface.SimulationType.SIMULATED_AUTO);
        filterUnderTest.startSimulation();
        waitForEvents(BasicTestFilter.Direction.PREVIOUS, 1, getWatchDogTimeoutMillis() + 1000);
        compareResultWithRef(SIMULATION_STARTED_WATCHDOG, 0, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), false, true);
        clearDocumentsFromNextAndPrevious();

        // A further watchdog with no state change must match the running reference rather than the
        // started one.
        waitForEvents(BasicTestFilter.Direction.PREVIOUS, 1, getWatchDogTimeoutMillis() + 1000);
        compareResultWithRef(SIMULATION_RUNNING_WATCHDOG, 0, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), false, true);
        clearDocumentsFromNextAndPrevious();

        // Stopping must produce a watchdog matching the stopped reference; disableSimulation is
        // not called in this test.
        filterUnderTest.stopSimulation();
        waitForEvents(BasicTestFilter.Direction.PREVIOUS, 1, getWatchDogTimeoutMillis() + 1000);
        compareResultWithRef(SIMULATION_STOPPED_WATCHDOG, 0, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), false, true);
        clearDocumentsFromNextAndPrevious();
    }

    @Test
    public void simulationTest() throws Exception {
        waitForEvents(BasicTestFilter.Direction.PREVIOUS, 1, getWatchDogTimeoutMillis() + 1000);
        compareResultWithRef(INITIAL_WATCHDOG, 0, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), false, true);
        clearDocumentsFromNextAndPrevious();

        filterUnderTest.enableSimulation(CBRNSimulationListenerInterface.SimulationType.SIMULATED_AUTO);
        filterUnderTest.startSimulation();
        waitForEvents(BasicTestFilter.Direction.PREVIOUS, 1, getWatchDogTimeoutMillis() + 1000);
        compareResultWithRef(SIMULATION_STARTED_WATCHDOG, 0, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), false, true);
        clearDocumentsFromNextAndPrevious();

        // Steps through the no-contamination set, the 1BAR and 4BAR contamination sets, the
        // action_ack_alert set and a second no-contamination set, in that order, passing the
        // watchdog timeout as the wait for each.
        performSimpleCHEMSimulationTest(SIMULATION_NOCONTAMINATION, getIgnoreList(), getWatchDogTimeoutMillis(), false);
        clearDocumentsFromNextAndPrevious();

        performSimpleCHEMSimulationTest(SIMULATION_CONTAMINATION_GA_1BAR, getIgnoreList(), getWatchDogTimeoutMillis(), false);
        clearDocumentsFromNextAndPrevious();

        performSimpleCHEMSimulationTest(SIMULATION_CONTAMINATION_GA_4BAR, getIgnoreList(), getWatchDogTimeoutMillis(), false);
        clearDocumentsFromNextAndPrevious();

        // Unlike the simulation steps, this one uses performSimpleTest with PREVIOUS given for
        // both directions.
        performSimpleTest(ACTION_ACK_ALERT, BasicTestFilter.Direction.PREVIOUS, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false);
        clearDocumentsFromNextAndPrevious();

        performSimpleCHEMSimulationTest(SIMULATION_NOCONTAMINATION_2, getIgnoreList(), getWatchDogTimeoutMillis(), false);
        clearDocumentsFromNextAndPrevious();

        // The final stop is compared against a second stopped reference, separate from the one
        // watchdogTest uses.
        filterUnderTest.stopSimulation();
        waitForEvents(BasicTestFilter.Direction.PREVIOUS, 1, getWatchDogTimeoutMillis() + 1000);
        compareResultWithRef(SIMULATION_STOPPED_WATCHDOG_2, 0, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), false, true);
        clearDocumentsFromNextAndPrevious();
    }
}
