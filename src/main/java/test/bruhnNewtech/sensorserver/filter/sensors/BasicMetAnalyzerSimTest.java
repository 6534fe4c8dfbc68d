/*
 * Runs the met analyzer filter through a simulation scenario: setUp configures it from
 * config_met.xml and hands it to the base test filter. The test then feeds two simulated met
 * results and compares each produced document with the stored results metsim1 and metsim2.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.cbrnsimulation.CBRNSimulationMetResult;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

public class BasicMetAnalyzerSimTest extends BasicTestFilter
{
    /**
     * XPath patterns left out of result comparison, built once per class; they cover the time, the
     * message id and the fifth reading's values.
     */
    private static ArrayList<String> ignoreList = null;
    private BasicMetAnalyzerTestFilter analyzer;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		ignoreList = new ArrayList<String>();
		
		// Ignore the time
		ignoreList.add(".*/@time");
		
		// Ignore the message ID
		ignoreList.add(".*/@messageId");
		
		// Ignore the values as this is not deterministic
		ignoreList.add(".*/Reading\\[5\\]/Value\\[.*\\]");

	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception
	{
	}

	@Before
	public void setUp() throws Exception
	{
		analyzer = new BasicMetAnalyzerTestFilter();

		// The config is read from the base class's input directory, so that file must exist there.
		Document config = XMLUtil.parseDocument(new File(getInputDirectory(), "config_met.xml"));
		analyzer.configure("METTEST", config.getDocumentElement());
		setFilterToBeTested(analyzer);
	}

	@After
	public void tearDown() throws Exception
	{
	}

	/**
	 * Test normal analysis
	 */
	@Test
	public void testAnalyzeSimulationData() throws Exception
	{
		analyzer.startSimulation();
		CBRNSimulationMetResult res = new CBRNSimulationMetResult();
		res.addSimulationResult( "90DGT", "10MPS");
		analyzer.updateSimulationPayload(res);
		performOneWayTest("metsim1",
		        Direction.PREVIOUS, ignoreList, 2000L,
				true, true);
		// Reinit 
		startTest();
		// The same result object gets a second entry and is pushed again as the new payload.
		res.addSimulationResult( "180DGT", "20MPS");
		analyzer.updateSimulationPayload(res);
		performOneWayTest("metsim2",
		        Direction.PREVIOUS, ignoreList, 2000L,
				true, true);
		
		analyzer.startSimulation();
	}
}
