/*
 * Checks ChemTestAnalyzerFilter against config.xml: two configuration assertions, then eight named
 * data sets passed one after another to the inherited performSimpleTest with Direction.NEXT and
 * Direction.PREVIOUS. Collected documents are cleared between runs, so one run's output does not
 * carry into the next run's check.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicAnalyzerFilter;
import com.bruhnNewtech.sensorserver.server.ConfigurationProvider;
import com.bruhnNewtech.testutils.sensortestutils.BasicAnalyzerTestFilter;

import org.junit.Assert;
import org.junit.Test;

/**
 * Basic Analyzer tests.
 */
public class BasicAnalyzerFilterTest extends BasicAnalyzerTestFilter
{
    /**
     * The model name asserted below belongs to this file; configpower.xml is expected to give a
     * different model for the same sensor id.
     */
    private final static String ANALYZERCONFIG = "config.xml";

    private final static String SENSOR_DATA1 = "chemtest_data1";
    private final static String SENSOR_DATA2 = "chemtest_data2";
    private final static String SENSOR_DATA3 = "chemtest_data3";
    private final static String SENSOR_DATA4 = "chemtest_data4";
    private final static String SENSOR_DATA5 = "chemtest_data5";
    private final static String SENSOR_DATA6 = "chemtest_data6";
    private final static String SENSOR_DATA7 = "chemtest_data7";
    private final static String SENSOR_DATA8 = "chemtest_data8";


    @Override
    public BasicAnalyzerFilter getAnalyzer()
    {
        // A fresh analyzer on each call; unlike the simulation test, this class keeps no reference
        // to it.
        return new ChemTestAnalyzerFilter();
    }

    @Override
    public String getConfigFileName()
    {
        return ANALYZERCONFIG;
    }

    @Test
    public void normalTest() throws Exception
    {
        // Both assertions read the sensor entry by its literal id, so they fail if the config file
        // names the sensor differently.
        Assert.assertEquals("GenerateReport", ConfigurationProvider.getInstance().getSensor("ChemTestAnalyzerFilter").getCapability("GenerateReport").getAttribute("name"));

        Assert.assertEquals("Chem Test Model", ConfigurationProvider.getInstance().getSensor("ChemTestAnalyzerFilter").getModel());

        // Data sets run in a fixed order from chemtest_data1 to chemtest_data8, and each passes an
        // extra trailing true that the simulation test's calls do not pass.
        performSimpleTest(SENSOR_DATA1, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);
        clearDocumentsFromNextAndPrevious();

        performSimpleTest(SENSOR_DATA2, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);
        clearDocumentsFromNextAndPrevious();

        performSimpleTest(SENSOR_DATA3, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);
        clearDocumentsFromNextAndPrevious();

        performSimpleTest(SENSOR_DATA4, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);
        clearDocumentsFromNextAndPrevious();

        performSimpleTest(SENSOR_DATA5, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);
        clearDocumentsFromNextAndPrevious();

        performSimpleTest(SENSOR_DATA6, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);
        clearDocumentsFromNextAndPrevious();

        performSimpleTest(SENSOR_DATA7, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);
        clearDocumentsFromNextAndPrevious();

        // The last run is not followed by a clear, so its documents are still collected when the
        // test ends.
        performSimpleTest(SENSOR_DATA8, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false, true);

    }
}
