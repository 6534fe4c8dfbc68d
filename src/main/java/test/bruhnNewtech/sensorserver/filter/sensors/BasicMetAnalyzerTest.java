/*
 * Drives the met analyzer through the sensor analyzer test harness: each test builds an analyzer
 * from one of three XML configs, links it to the harness with a SimplePipe, sends events or waits
 * for emitted requests, and compares captured documents to reference result files. initTest must
 * run first in each test so the harness is started and the fixed time and message id values are in
 * place for comparison. Every test ends by removing the analyzer's watchdog element from the
 * WatchDogManager instance, which is fetched through getInstance and so outlives the single test.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.exception.XMLException;
import com.bruhnNewtech.filterbuilder.filter.SimplePipe;
import com.bruhnNewtech.sensorserver.watchdog.WatchDogManager;
import com.bruhnNewtech.testutils.sensortestutils.SensorAnalyzerTest;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Node;

public class BasicMetAnalyzerTest extends SensorAnalyzerTest
{
	/**
	 * Value written into every Broadcast and Request time attribute so the reference files can
	 * match.
	 */
	private final static String DEFAULTREFTIME = "2007-10-30T13:00:00+01:00";
	private static final String PACKAGE_DIRECTORY_NAME = "./source/test/bruhnNewtech/sensorserver/filter/sensors";
	private static final String ANALYZERCONFIG = PACKAGE_DIRECTORY_NAME
			+ "/inp/config_met.xml";
	private static final String ANALYZERCONFIG_NA = PACKAGE_DIRECTORY_NAME
		+ "/inp/config_met_no_average.xml";
	private static final String ANALYZERCONFIG_FILTERTIME = PACKAGE_DIRECTORY_NAME
	+ "/inp/config_met_filtertime.xml";

	private static final String FILTERID = "SENSORTEST";

	/**
	 * Names of events and reference results handed to the harness; the _NA event goes with the
	 * no-average config.
	 */
	private static final String SENSOR_ACTIVE = "active_met";
	private static final String SENSOR_ACTIVE_2 = "active_met_2";
	private static final String SENSOR_ACTIVE_NA = "active_met_no_average";
	private static final String SENSORINITRQUEST1_REF = "sensorinit1_met";
	private static final String SENSORINITRQUEST2_REF = "sensorinit2_met";

	/**
	 * Guards the XPath substitutions so they are added once per test instance even if initTest is
	 * called again.
	 */
	private boolean initCalled = false;

	private void initTest()
	{
		// Restarts the harness on every call, unlike the substitutions below.
		startTest(PACKAGE_DIRECTORY_NAME);

		if (!initCalled)
		{
			// Use fixed time and message id values for comparison
			addXPathData("//Broadcast//@time", DEFAULTREFTIME);
			addXPathData("//Broadcast//@messageId", "1");
			addXPathData("//Request//@time", DEFAULTREFTIME);
			addXPathData("//Request//@messageId", "1");

			initCalled = true;
		}
	}

	/**
	 * Builds an analyzer placed as the first end of the pipe with the test as the second; the
	 * tests that send with sendEventAndWaitForPrevious and read getPreviousDoc use this
	 * arrangement.
	 */
	private BasicMetAnalyzerTestFilter createAnalyzerPrevious(
			String configFileName)
	{
		SimplePipe testPipe = null;
		Node analyzerConfigNode = getConfigNode(configFileName, false);
		BasicMetAnalyzerTestFilter sensorAnalyzer = new BasicMetAnalyzerTestFilter();
		testPipe = new SimplePipe(sensorAnalyzer, this);
		// Configuration runs after the pipe links both sides, and sensorDataRequestTest expects
		// requests to reach the test right after creation.
		sensorAnalyzer.configure(FILTERID, analyzerConfigNode);
		return sensorAnalyzer;
	}
	/**
	 * Mirror of createAnalyzerPrevious with the pipe ends swapped, used when the test waits on
	 * getNextDoc.
	 */
	private BasicMetAnalyzerTestFilter createAnalyzerNext(
		String configFileName)
	{
		SimplePipe testPipe = null;
		Node analyzerConfigNode = getConfigNode(configFileName, false);
		BasicMetAnalyzerTestFilter sensorAnalyzer = new BasicMetAnalyzerTestFilter();
		testPipe = new SimplePipe(this, sensorAnalyzer);
		sensorAnalyzer.configure(FILTERID, analyzerConfigNode);
		return sensorAnalyzer;
	}


	/**
	 * Test the grouping of nodes
	 * @throws XMLException 
	 */
	@Test
	public void activeTest() throws XMLException
	{
		initTest();

		BasicMetAnalyzerTestFilter sensorAnalyzer = createAnalyzerPrevious(ANALYZERCONFIG);

		// Sends the active event and waits with a limit of 15 for output; the last argument is
		// false in every call here.
		Assert.assertTrue("The task should have completed",
				sendEventAndWaitForPrevious(SENSOR_ACTIVE, sensorAnalyzer, 15L, false));

		Assert.assertTrue("Captured parse test failed",
				compareResFile(getPreviousDoc(true), SENSOR_ACTIVE));
		
		// Unregisters the analyzer's watchdog element so it does not stay with the shared manager
		// after the test.
		WatchDogManager.getInstance().removeListener(sensorAnalyzer.getWatchDogElement());
	}

	/**
	 * Test the grouping of nodes with average set to not
	 */
	@Test
	public void activeTestNA()
	{
		initTest();

		BasicMetAnalyzerTestFilter sensorAnalyzer = createAnalyzerPrevious(ANALYZERCONFIG_NA);

		Assert.assertTrue("The task should have completed",
				sendEventAndWaitForPrevious(SENSOR_ACTIVE_NA, sensorAnalyzer, 15L, false));

		Assert.assertTrue("Captured parse test failed",
				compareResFile(getPreviousDoc(true), SENSOR_ACTIVE_NA));
		WatchDogManager.getInstance().removeListener(sensorAnalyzer.getWatchDogElement());
		
	}

	/**
	 * Test the sensor data request building
	 */
	@Test
	public void sensorDataRequestTest()
	{
		initTest();

		// Expects two rounds of the request1 and request2 pair, one after creation and one after
		// start, each document compared against the same two references in that order.
		BasicMetAnalyzerTestFilter sensorAnalyzer = createAnalyzerNext(ANALYZERCONFIG);

		// created because of new sensoranalyzer
		Assert.assertTrue("SensorDataRequest not received", waitForNext(1000L));
		Assert.assertTrue("SensorDataRequest failed",
				compareResFile( getNextDoc(true), SENSORINITRQUEST1_REF));

		// Clearing the captured document lets the next waitForNext wait for a new document instead
		// of seeing this one again.
		clearNext();

		Assert.assertTrue("SensorDataRequest not received", waitForNext(1000L));
		Assert.assertTrue("SensorDataRequest failed",
				compareResFile( getNextDoc(true), SENSORINITRQUEST2_REF));

		clearNext();

		// created because of sensoranalyzer started
		Assert.assertTrue("SensorDataRequest not received", waitForNext(1000L));
		Assert.assertTrue("SensorDataRequest failed",
				compareResFile( getNextDoc(true), SENSORINITRQUEST1_REF));

		clearNext();

		Assert.assertTrue("SensorDataRequest not received", waitForNext(1000L));
		Assert.assertTrue("SensorDataRequest failed",
				compareResFile( getNextDoc(true), SENSORINITRQUEST2_REF));

		clearNext();

		// Remove the request from the sensoranalyzer
		// -> stopping requests
		sensorAnalyzer.removeRequest("request1");
		sensorAnalyzer.removeRequest("request2");

		// With both requests removed, nothing further should arrive within the wait of 10.
		Assert.assertFalse("SensorDataRequest received", waitForNext(10L));

		try
		{
			// Pause before unregistering the watchdog element; an interruption only prints, and
			// the test goes on.
			Thread.sleep(500L);
		}
		catch (InterruptedException e)
		{
			System.err.println(e.toString());
		}
		WatchDogManager.getInstance().removeListener(sensorAnalyzer.getWatchDogElement());
		
	}

	/**
	 * Test the filtering of data
	 * @throws XMLException 
	 */
	@Test
	public void sensorDataFilterTest() throws InterruptedException, XMLException
	{
		initTest();

		// The filter-time config makes a repeated identical event inside its window produce no
		// output.
		BasicMetAnalyzerTestFilter sensorAnalyzer = createAnalyzerPrevious(ANALYZERCONFIG_FILTERTIME);
	
		// First event should not be filtered
		Assert.assertTrue("The task should have completed",
			sendEventAndWaitForPrevious(SENSOR_ACTIVE, sensorAnalyzer, 6L, false));
		// Clearing before each send keeps the next wait from seeing the output of the previous
		// event.
		clearPrevious();
		// Second event should be filtered
		Assert.assertFalse("The task should not have completed",
			sendEventAndWaitForPrevious(SENSOR_ACTIVE, sensorAnalyzer, 6L, false));
		
		clearPrevious();
		// Waits three seconds, enough for the expectation below that the same event passes again.
		Thread.sleep(3000L);
		// Third event should not be filtered
		Assert.assertTrue("The task should have completed",
			sendEventAndWaitForPrevious(SENSOR_ACTIVE, sensorAnalyzer, 6L, false));
		
		// Different event should not be filtered
		clearPrevious();
		// A different event passes right after the previous one, so the filtering applies to
		// repeats of the same event.
		Assert.assertTrue("The task should have completed",
			sendEventAndWaitForPrevious(SENSOR_ACTIVE_2, sensorAnalyzer, 6L, false));
		
		WatchDogManager.getInstance().removeListener(sensorAnalyzer.getWatchDogElement());
	}


}
