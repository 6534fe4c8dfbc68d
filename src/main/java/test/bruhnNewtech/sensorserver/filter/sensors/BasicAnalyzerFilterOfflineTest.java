/*
 * Checks how the ChemTestAnalyzerFilter's major state follows its StartupState property and the
 * disable and enable sensor commands. Each test fetches the property through PropertyStorage and
 * sets a value, and only then calls prepareStart, asserts the major state and expects an open or
 * close connection request on the next side. The command tests then send the command from the
 * previous side, compare its responses and recheck the state. The bn.sensorserver.props system
 * property points into ./generated/res, which is emptied before the class runs.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.util.FileUtil;
import com.bruhnNewtech.filterbuilder.PropertyStorage;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.devicestate.DeviceState;
import com.bruhnNewtech.sensorserver.devicestate.MajorStateType;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicAnalyzerFilter;
import com.bruhnNewtech.testutils.sensortestutils.BasicAnalyzerTestFilter;

import java.io.File;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class BasicAnalyzerFilterOfflineTest extends BasicAnalyzerTestFilter
{
	private static final String DISABLE_SENSOR_ACTION = "disablesensor_action";
	private static final String DISABLE_SENSOR_RESPONSE = "disablesensor_response";
	private static final String DISABLE_SENSOR_RESPONSE_STATE_DESCRIPTION = "disablesensor_response_state_description";
	private static final String DISABLE_SENSOR_RESPONSE_STATE_LOG2 = "disablesensor_response_state_log2";
	private static final String DISABLE_SENSOR_CLOSECONNECTION_REQUEST = "disablesensor_close_connection_request";
	private static final String ENABLE_SENSOR_ACTION = "enablesensor_action";
	private static final String ENABLE_SENSOR_RESPONSE = "enablesensor_response";
	private static final String ENABLE_SENSOR_OPENCONNECTION_REQUEST = "enablesensor_open_connection_request";
	private static final String STARTUP_OPEN_CONNECTION = "startup_open_connection";
	private static final String STARTUP_CLOSE_CONNECTION = "startup_close_connection";
	private static final String SENSOR_ACTIVE = "chemtest_active";
	private static final String SENSOR_ERROR_AUTOACK = "chemtest_error_autoack";

	/**
	 * Handle to the StartupState property; each test fetches it again before setting its value.
	 */
	private PropertyStorage.Property startupStateProperty;
	/**
	 * Set by getAnalyzer. Each test calls testFilter.getClass() in its first statement, so the
	 * harness must have called getAnalyzer before the test body runs.
	 */
	private ChemTestAnalyzerFilter testFilter = null;

	// clean out generated resources before the test
	@BeforeClass
	public static final void cleanRes() throws Exception
	{
		// Deleting and then recreating ./generated/res gives the run an empty directory, so the
		// properties file named in getAnalyzer holds no values from an earlier run.
		FileUtil.deleteDirectory(new File("./generated/res"));
		File resFolder = new File("./generated/res");
		resFolder.mkdirs();
	}

	@Override
	public BasicAnalyzerFilter getAnalyzer()
	{
		// Set before the filter is created, pointing at a file inside the directory emptied by
		// cleanRes.
		System.setProperty("bn.sensorserver.props", "./generated/res/sensorserver.properties");
		testFilter = new ChemTestAnalyzerFilter();
		return testFilter;
	}

	@Override
	public String getConfigFileName()
	{
		return "chem_analyzer_config.xml";
	}

	/**
	 * With StartupState set to ACTIVE, prepareStart must leave the major state ACTIVE and an open
	 * connection request must reach the next side.
	 */
	@Test
	public void startupActiveDefaultTest() throws Exception
	{
		// set start up state to ACTIVE (default)
		startupStateProperty = PropertyStorage.getInstance().getProperty("/" + testFilter.getClass().getSimpleName() + "/" + "StartupState", MajorStateType.ACTIVE.toString());
		// getProperty builds the key from the class name, here
		// /ChemTestAnalyzerFilter/StartupState, with ACTIVE as the default; setValue then replaces
		// whatever value it holds.
		startupStateProperty.setValue(MajorStateType.ACTIVE.toString());
		testFilter.prepareStart();
		DeviceState filterState = testFilter.getSensorState();
		Assert.assertTrue("Start up state is not ACTIVE", filterState.getMajorState().equals(MajorStateType.ACTIVE));

		// verify sensor startup got correct data (OPENCONNECTION sent to NEXT filter)
		performOneWayTest(STARTUP_OPEN_CONNECTION, BasicTestFilter.Direction.NEXT, getIgnoreList(), getWatchDogTimeoutMillis(), false, false);
		clearDocumentsFromNextAndPrevious();
	}

	/**
	 * An OFFLINE startup value must give major state OFFLINE and, instead, a close connection
	 * request on the next side.
	 */
	@Test
	public void startupOfflineTest() throws Exception
	{
		// set start up state to OFFLINE
		startupStateProperty = PropertyStorage.getInstance().getProperty("/" + testFilter.getClass().getSimpleName() + "/" + "StartupState", MajorStateType.ACTIVE.toString());
		startupStateProperty.setValue(MajorStateType.OFFLINE.toString());
		testFilter.prepareStart();
		DeviceState filterState = testFilter.getSensorState();
		Assert.assertTrue("Start up state is not OFFLINE", filterState.getMajorState().equals(MajorStateType.OFFLINE));

		// verify sensor startup got correct data (CLOSECONNECTION sent to NEXT filter)
		performOneWayTest(STARTUP_CLOSE_CONNECTION, BasicTestFilter.Direction.NEXT, getIgnoreList(), getWatchDogTimeoutMillis(), false, false);
		clearDocumentsFromNextAndPrevious();
	}

	/**
	 * INACTIVE is not kept as a startup state: the test expects prepareStart to yield ACTIVE and
	 * an open connection request, the same as the default case.
	 */
	@Test
	public void startupActiveTest() throws Exception
	{
		// set start up state to INACTIVE, sensor is expected to start ACTIVE
		startupStateProperty = PropertyStorage.getInstance().getProperty("/" + testFilter.getClass().getSimpleName() + "/" + "StartupState", MajorStateType.ACTIVE.toString());
		startupStateProperty.setValue(MajorStateType.INACTIVE.toString());
		testFilter.prepareStart();
		DeviceState filterState = testFilter.getSensorState();
		Assert.assertTrue("Start up state is not ACTIVE", filterState.getMajorState().equals(MajorStateType.ACTIVE));

		// verify sensor startup got correct data (OPENCONNECTION sent to NEXT filter)
		performOneWayTest(STARTUP_OPEN_CONNECTION, BasicTestFilter.Direction.NEXT, getIgnoreList(), getWatchDogTimeoutMillis(), false, false);
		clearDocumentsFromNextAndPrevious();
	}

	/**
	 * Starts ACTIVE. The disable command from the previous side must then give two response
	 * events, a close connection request on the next side and major state OFFLINE.
	 */
	@Test
	public void disableSensorCommandTest() throws Exception
	{
		// set start up state to ACTIVE (default)
		startupStateProperty = PropertyStorage.getInstance().getProperty("/" + testFilter.getClass().getSimpleName() + "/" + "StartupState", MajorStateType.ACTIVE.toString());
		startupStateProperty.setValue(MajorStateType.ACTIVE.toString());
		testFilter.prepareStart();
		DeviceState filterState = testFilter.getSensorState();
		Assert.assertTrue("Start up state is not ACTIVE", filterState.getMajorState().equals(MajorStateType.ACTIVE));

		// verify sensor startup got correct data (OPENCONNECTION sent)
		performOneWayTest(STARTUP_OPEN_CONNECTION, BasicTestFilter.Direction.NEXT, getIgnoreList(), getWatchDogTimeoutMillis(), false, false);
		clearDocumentsFromNextAndPrevious();

		// send DISABLE SENSOR command and get response 
		sendEvent(DISABLE_SENSOR_ACTION, BasicTestFilter.Direction.PREVIOUS);
		// The disable command answers with two events on the previous side, so both the wait count
		// and the compare count are 2.
		waitForEvents(BasicTestFilter.Direction.PREVIOUS, 2, getWatchDogTimeoutMillis());
		compareResultsWithRef(DISABLE_SENSOR_RESPONSE, 2, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), false, false);

		// verify CLOSECONNECTION was sent
		performOneWayTest(DISABLE_SENSOR_CLOSECONNECTION_REQUEST, BasicTestFilter.Direction.NEXT, getIgnoreList(), getWatchDogTimeoutMillis(), false, false);
		// Cleared only after the close connection check, because that check reads the documents
		// the disable command sent to the next side.
		clearDocumentsFromNextAndPrevious();

		// check if in offline state
		filterState = testFilter.getSensorState();
		Assert.assertTrue("State is not OFFLINE", filterState.getMajorState().equals(MajorStateType.OFFLINE));
	}

	/**
	 * Starts OFFLINE. The enable command must then give one response event, an open connection
	 * request on the next side and major state ACTIVE.
	 */
	@Test
	public void enableSensorCommandTest() throws Exception
	{
		// set start up state to OFFLINE
		startupStateProperty = PropertyStorage.getInstance().getProperty("/" + testFilter.getClass().getSimpleName() + "/" + "StartupState", MajorStateType.ACTIVE.toString());
		startupStateProperty.setValue(MajorStateType.OFFLINE.toString());
		testFilter.prepareStart();
		DeviceState filterState = testFilter.getSensorState();
		Assert.assertTrue("Start up state is not OFFLINE", filterState.getMajorState().equals(MajorStateType.OFFLINE));

		// verify sensor startup got correct data (CLOSECONNECTION sent)
		performOneWayTest(STARTUP_CLOSE_CONNECTION, BasicTestFilter.Direction.NEXT, getIgnoreList(), getWatchDogTimeoutMillis(), false, false);
		clearDocumentsFromNextAndPrevious();

		// send ENABLE SENSOR command and get response
		sendEvent(ENABLE_SENSOR_ACTION, BasicTestFilter.Direction.PREVIOUS);
		// Enable answers with a single event, unlike the two events of disable.
		waitForEvents(BasicTestFilter.Direction.PREVIOUS, 1, getWatchDogTimeoutMillis());
		compareResultsWithRef(ENABLE_SENSOR_RESPONSE, 1, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), false, false);

		// verify OPENCONNECTION was sent
		performOneWayTest(ENABLE_SENSOR_OPENCONNECTION_REQUEST, BasicTestFilter.Direction.NEXT, getIgnoreList(), getWatchDogTimeoutMillis(), false, false);
		clearDocumentsFromNextAndPrevious();

		// check if in active state
		filterState = testFilter.getSensorState();
		Assert.assertTrue("State is " + filterState.getMajorState() + " should be ACTIVE", filterState.getMajorState().equals(MajorStateType.ACTIVE));
	}

	/**
	 * Puts the sensor into an auto-acknowledged error so a state description is set, then disables
	 * it. The test then expects a disable response carrying that description, a close connection
	 * request, major state OFFLINE, and a later state document on the previous side that matches
	 * the log2 reference.
	 */
	@Test
	public void disableClearStateDescriptionTest() throws Exception
	{
		// set start up state to ACTIVE (default)
		startupStateProperty = PropertyStorage.getInstance().getProperty("/" + testFilter.getClass().getSimpleName() + "/" + "StartupState", MajorStateType.ACTIVE.toString());
		startupStateProperty.setValue(MajorStateType.ACTIVE.toString());
		testFilter.prepareStart();
		DeviceState filterState = testFilter.getSensorState();
		Assert.assertTrue("Start up state is not ACTIVE", filterState.getMajorState().equals(MajorStateType.ACTIVE));

		// make error so that we have a description set
		performSimpleTest(SENSOR_ACTIVE, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis() + 1000L, false);
		// The sensor steps and one-way checks in this test wait getWatchDogTimeoutMillis() plus
		// 1000 ms; only the wait for the disable response uses the plain timeout.
		clearDocumentsFromNextAndPrevious();

		// and then turn to error state
		performSimpleTest(SENSOR_ERROR_AUTOACK, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis() + 1000L, false);
		clearDocumentsFromNextAndPrevious();

		// send DISABLE SENSOR command and get response 
		sendEvent(DISABLE_SENSOR_ACTION, BasicTestFilter.Direction.PREVIOUS);
		waitForEvents(BasicTestFilter.Direction.PREVIOUS, 2, getWatchDogTimeoutMillis());
		// Compared against a disable response reference that includes the state description, not
		// the plain DISABLE_SENSOR_RESPONSE used when no error came first.
		compareResultsWithRef(DISABLE_SENSOR_RESPONSE_STATE_DESCRIPTION, 2, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), false, false);

		// verify CLOSECONNECTION was sent
		performOneWayTest(DISABLE_SENSOR_CLOSECONNECTION_REQUEST, BasicTestFilter.Direction.NEXT, getIgnoreList(), getWatchDogTimeoutMillis() + 1000L, false, false);
		clearDocumentsFromNextAndPrevious();

		// check if in offline state
		filterState = testFilter.getSensorState();
		// After this check the documents are cleared again, so the final one-way check on the
		// previous side sees only the state document that must match the log2 reference.
		Assert.assertTrue("State is not OFFLINE", filterState.getMajorState().equals(MajorStateType.OFFLINE));

		// clear current data
		clearDocumentsFromNextAndPrevious();

		// check new state in log_2
		performOneWayTest(DISABLE_SENSOR_RESPONSE_STATE_LOG2, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis() + 1000L, false, false);
	}

	@Override
	protected boolean doesAnalyzerMakeSensorDataRequests()
	{
		return false;
	}
}
