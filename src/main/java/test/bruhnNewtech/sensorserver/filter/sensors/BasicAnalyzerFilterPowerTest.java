/*
 * Checks that loading configpower.xml gives the expected attributes for the ChemTestAnalyzerFilter
 * sensor, including the bean reference of its PowerManagement capability.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.sensorserver.filter.sensors.BasicAnalyzerFilter;
import com.bruhnNewtech.sensorserver.server.ConfigurationProvider;
import com.bruhnNewtech.sensorserver.server.SensorAttributes;
import com.bruhnNewtech.sensorserver.server.SensorType;
import com.bruhnNewtech.testutils.sensortestutils.BasicAnalyzerTestFilter;

import org.junit.Assert;
import org.junit.Test;

/**
 * Basic Analyzer Power management tests.
 */
public class BasicAnalyzerFilterPowerTest extends BasicAnalyzerTestFilter {
    /**
     * Config file whose sensor entry the assertions below must match; the model expected here
     * differs from the one asserted for config.xml.
     */
    private static final String ANALYZERCONFIG = "configpower.xml";

    @Override
    public BasicAnalyzerFilter getAnalyzer()
    {
        // Returns a new analyzer instance on every call.
        return new ChemTestAnalyzerFilter();
    }

    @Override
    public String getConfigFileName()
    {
        return ANALYZERCONFIG;
    }

    @Test
    public void normalTest() throws Exception {
        // The sensor is looked up by the analyzer's simple class name, so renaming
        // ChemTestAnalyzerFilter breaks both this lookup and the id assertion that follows.
        SensorAttributes senAttr = ConfigurationProvider.getInstance().getSensor(getAnalyzer().getClass().getSimpleName());
        Assert.assertNotNull(senAttr);
        Assert.assertEquals("ChemTestAnalyzerFilter", senAttr.getId());
        Assert.assertEquals("CHEMSensor", senAttr.getName());
        Assert.assertEquals("CHEMTEST", senAttr.getModel());
        Assert.assertEquals(SensorType.CHEM, senAttr.getType());
        Assert.assertEquals("Group1", senAttr.getGroup());
        Assert.assertFalse(senAttr.getDefault());
        Assert.assertEquals("Power.device1Powered", ConfigurationProvider.getInstance().getSensor("ChemTestAnalyzerFilter").getCapability("PowerManagement").getAttribute("beanReference"));
    }
}
