/*
 * Feeds eight sensor data reference documents in order to the ChemTestAnalyzerFilter under
 * configgeneratereport.xml and compares each result on the previous side. Before sending, it
 * asserts that the ConfigurationProvider's entry for ChemTestAnalyzerFilter has no GenerateReport
 * capability. The sixth document is the one named as producing no report. Unlike the error and
 * offline tests, every step passes an extra trailing true to performSimpleTest.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicAnalyzerFilter;
import com.bruhnNewtech.sensorserver.server.ConfigurationProvider;
import com.bruhnNewtech.testutils.sensortestutils.BasicAnalyzerTestFilter;

import org.junit.Assert;
import org.junit.Test;

public class BasicAnalyzerFilterGenerateReportTest extends BasicAnalyzerTestFilter
{
	/**
	 * Read through getConfigFileName; the capability assertion at the start of normalTest depends
	 * on what this file declares for the sensor.
	 */
	private static final String ANALYZERCONFIG = "configgeneratereport.xml";

	private static final String SENSOR_DATA1 = "chemtest_data1";
	private static final String SENSOR_DATA2 = "chemtest_data2";
	private static final String SENSOR_DATA3 = "chemtest_data3";
	private static final String SENSOR_DATA4 = "chemtest_data4";
	private static final String SENSOR_DATA5 = "chemtest_data5";
	private static final String SENSOR_DATA6_NO_REPORT = "chemtest_data6_no_report";
	private static final String SENSOR_DATA7 = "chemtest_data7";
	private static final String SENSOR_DATA8 = "chemtest_data8";

	@Override
	public BasicAnalyzerFilter getAnalyzer()
	{
		// Returns a new instance on every call and keeps no reference to it, because the test
		// reaches it only through the harness.
		return new ChemTestAnalyzerFilter();
	}

	@Override
	public String getConfigFileName()
	{
		return ANALYZERCONFIG;
	}

	/**
	 * The eight steps run in a fixed order, each using the watchdog timeout as its wait limit.
	 */
	@Test
	public void normalTest() throws Exception
	{
		// check if ChemTestAnalyzerFilter does not have the GenerateReport capability
		Assert.assertNull(ConfigurationProvider.getInstance().getSensor("ChemTestAnalyzerFilter").getCapability("GenerateReport"));

		// send data 1
		performSimpleTest(SENSOR_DATA1, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);
		// Clearing after each step means each comparison counts only the documents produced by the
		// data just sent.
		clearDocumentsFromNextAndPrevious();

		// send data 2
		performSimpleTest(SENSOR_DATA2, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);
		clearDocumentsFromNextAndPrevious();

		// send data 3
		performSimpleTest(SENSOR_DATA3, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);
		clearDocumentsFromNextAndPrevious();

		// send data 4
		performSimpleTest(SENSOR_DATA4, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);
		clearDocumentsFromNextAndPrevious();

		// send data 5
		performSimpleTest(SENSOR_DATA5, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);
		clearDocumentsFromNextAndPrevious();

		// send data 6
		performSimpleTest(SENSOR_DATA6_NO_REPORT, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);
		clearDocumentsFromNextAndPrevious();

		// send data 7
		performSimpleTest(SENSOR_DATA7, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);
		clearDocumentsFromNextAndPrevious();

		// send data 8
		performSimpleTest(SENSOR_DATA8, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);
	}
}
