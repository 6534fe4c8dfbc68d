/*
 * Checks that, under the regular configuration, an error is auto-acknowledged without any action
 * step: after the active data, the next sensor data is compared directly against the
 * acknowledged-error reference.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicAnalyzerFilter;
import com.bruhnNewtech.testutils.sensortestutils.BasicAnalyzerTestFilter;

import org.junit.Test;

public class BasicAnalyzerFilterErrorAutoAckTest extends BasicAnalyzerTestFilter
{
	private static final String SENSOR_ACTIVE = "chemtest_active";
	private static final String SENSOR_ERROR_AUTOACK = "chemtest_error_autoack";

	private ChemTestAnalyzerFilter testFilter = null;

	@Override
	public BasicAnalyzerFilter getAnalyzer()
	{
		testFilter = new ChemTestAnalyzerFilter();
		return testFilter;
	}

	@Override
	public String getConfigFileName()
	{
		// Unlike chem_analyzer_config_noautoackonerror.xml used by the manual acknowledgment test,
		// this configuration is expected to take the error step straight to the autoack reference.
		return "chem_analyzer_config.xml";
	}

	@Override
	protected boolean doesAnalyzerMakeSensorDataRequests()
	{
		return false;
	}
	
	@Test
	public void autoAckErrorTest() throws Exception
	{
		// enter error state
		performSimpleTest(SENSOR_ACTIVE, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false);
		// Clearing keeps the active step's documents out of the next comparison.
		clearDocumentsFromNextAndPrevious();

		// verify autoack has occurred the error
		performSimpleTest(SENSOR_ERROR_AUTOACK, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false);
	}
}
