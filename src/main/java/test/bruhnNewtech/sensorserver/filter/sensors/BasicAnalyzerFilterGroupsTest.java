/*
 * Checks two things about the configuration loaded from configgroups.xml. The
 * ChemTestAnalyzerFilter sensor must have the expected id, name, model, CHEM type, Group1 group
 * and a non-default flag. The provider's group list must match an expected list.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.sensorserver.filter.sensors.BasicAnalyzerFilter;
import com.bruhnNewtech.sensorserver.server.ConfigurationProvider;
import com.bruhnNewtech.sensorserver.server.SensorAttributes;
import com.bruhnNewtech.sensorserver.server.SensorType;
import com.bruhnNewtech.testutils.sensortestutils.BasicAnalyzerTestFilter;

import java.util.HashMap;
import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;

public class BasicAnalyzerFilterGroupsTest extends BasicAnalyzerTestFilter
{
	private static final String ANALYZERCONFIG = "configgroups.xml";

	@Override
	public BasicAnalyzerFilter getAnalyzer()
	{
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
		// check if ChemTestAnalyzerFilter data matches
		SensorAttributes senAttr = ConfigurationProvider.getInstance().getSensor(getAnalyzer().getClass().getSimpleName());
		Assert.assertNotNull(senAttr);
		Assert.assertEquals("ChemTestAnalyzerFilter", senAttr.getId());
		Assert.assertEquals("CHEMSensor", senAttr.getName());
		Assert.assertEquals("CHEMTEST", senAttr.getModel());
		Assert.assertEquals(SensorType.CHEM, senAttr.getType());
		Assert.assertEquals("Group1", senAttr.getGroup());
		Assert.assertFalse(senAttr.getDefault());

		// The expected list copies a HashMap's key set, so its order is the map's iteration order,
		// not insertion order. Vector equality compares element by element, so getGroups must
		// return the three groups in that same order.
		Vector<String> res = new Vector<String>(new HashMap<String, String>()
		{
			{
				put("Group1", "");
				put("CHEM", "");
				put("OTHER", "");
			}
		}.keySet());

		// check if ConfigurationProvider provides the correct groups in the correct sorting
		Assert.assertEquals(res, ConfigurationProvider.getInstance().getGroups());
	}
}
