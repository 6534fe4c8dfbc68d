package test.bruhnNewtech.sensorserver.filter;

import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.filter.GroupCommandHandlerFilter;
import com.bruhnNewtech.sensorserver.server.ConfigurationProvider;
import com.bruhnNewtech.sensorserver.server.SensorAttributes;
import com.bruhnNewtech.sensorserver.server.SensorType;
import com.bruhnNewtech.testutils.DocumentTestUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tests the GroupCommandHandlerFilter filter.
 */
public class GroupCommandHandlerFilterTest extends BasicTestFilter {

	/** Name of the directory for this test case. */
	private static final String PACKAGE_DIRECTORY_NAME = "./source/" 
		+ GroupCommandHandlerFilterTest.class.getPackage().getName().replace('.', '/');
	
	
	/** Name of the directory for the reference XML files. */
	private static final String REF_DIRECTORY_NAME = PACKAGE_DIRECTORY_NAME 	+ "/ref/";
		
	/** Test configuration. */
	private static final String GHCCONFIG = PACKAGE_DIRECTORY_NAME + "/inp/GCHconfig.inp";
	
	/** Test message - first group command */
	private static final String REQUEST_GROUP_COMMAND_1 = "GroupCommand_1";
	
	/** Test message - second group command */
	private static final String REQUEST_GROUP_COMMAND_2 = "GroupCommand_2";

	/** Sensor requests generated from the group commands */
	private static final String SENSOR_REQUESTS = "SensorRequests";

	/** Passthrough after response was gathered together */
	private static final String RESPONSE_PASSTHROUGH_1 = "ResponsePassthrough_1";

	/**
	 * Static, but rebuilt in setUp before every test, so each test starts with a fresh list.
	 */
	private static ArrayList<String> ignoreList = null;

	/**
     * This method is called once before first test case is executed.
     * @throws Exception in case something goes wrong 
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
    }

    /**
     * This method is called once after last test case is executed.
     * @throws Exception in case something goes wrong 
     */
    @AfterClass
    public static void tearDownAfterClass() throws Exception {
    }

    /**
     * This method is called before the call of each test case.
     * @throws Exception in case something goes wrong 
     */
    @Before
    public void setUp() throws Exception {
    	ignoreList = new ArrayList<String>();
    	// The time attribute differs on every run, so it is left out of reference comparisons.
    	ignoreList.add(".*/@time");
    }

    /**
     * This method is called after the call of each test case. 
     * @throws Exception in case something goes wrong 
     */
    @After
    public void tearDown() throws Exception {
    }

    /**
     * Tests configuration of the filter.
     */
    @Test
    public void testConfigure() {
        GroupCommandHandlerFilter fltr = new GroupCommandHandlerFilter();
        // a wrong id without configuration must be rejected
        try {
			// An unknown id with no configuration must throw IllegalArgumentException. Returning
			// normally fails the test.
			fltr.configure("WRONGID", null);
			Assert.fail("Did not expect to get to here - should have fired an exception");
		} catch (IllegalArgumentException e) {
			// swallow
		}
		Element conf = DocumentTestUtil.asDocElement(GHCCONFIG);
        // Configuring fills the shared ConfigurationProvider singleton. The groups check below
        // uses Vector.equals, so order matters: CHEM must come before "Vehicle Ext".
        fltr.configure("GroupCommandHandler", conf);
    
        // check groups:
        Assert.assertEquals(new Vector(Arrays.asList(new String[] {"CHEM", "Vehicle Ext"})), ConfigurationProvider.getInstance().getGroups());
        
        // check command and value of a command of the "Vehicle Ext" group (should be off and disable)
        Assert.assertEquals("Off", ConfigurationProvider.getInstance().getGroupSensorRequest("Vehicle Ext", "PowerOff"));
        Assert.assertEquals("Disable", ConfigurationProvider.getInstance().getGroupSensorRequest("Vehicle Ext", "Disable"));
        Assert.assertEquals("Ack", ConfigurationProvider.getInstance().getGroupSensorRequest("CHEM", "Acknowledge"));

        // check bogus command and values
        Assert.assertNull(ConfigurationProvider.getInstance().getGroupSensorRequest("CHEM", "Wrong Command"));
        Assert.assertNull(ConfigurationProvider.getInstance().getGroupSensorRequest("Wrong Group", "Wrong Command"));
        // Null group and command must yield null, not throw.
        Assert.assertNull(ConfigurationProvider.getInstance().getGroupSensorRequest(null,null));
    }

    
    /**
     * Tests the filter 
     */
    @Test
    public void testGroupCommandRequest() throws Exception {
        Filter filter = new GroupCommandHandlerFilter();
        setFilterToBeTested(filter);
        
        // setup filter with configuration
		Element conf = DocumentTestUtil.asDocElement(GHCCONFIG);
        filter.configure("GroupCommandHandler", conf);

        // check the Acknowledge command of the "CHEM" group
        Assert.assertEquals("Ack", ConfigurationProvider.getInstance().getGroupSensorRequest("CHEM", "Acknowledge"));

        // create two sensors in the CHEM group
        
        // sensor chem-s1
		SensorAttributes s1 = new SensorAttributes("chem-s1", "Chem1", SensorType.CHEM, "RAID", false);
		s1.setGroup("CHEM");
		// Both sensors must be in CHEM before the commands are sent, because Test 2 expects one
		// sensor request per group member: two.
		ConfigurationProvider.getInstance().addSensor(s1);

        // sensor chem-s2
		SensorAttributes s2 = new SensorAttributes("chem-s2", "Chem2", SensorType.CHEM, "RAID", false);
		s2.setGroup("CHEM");
		ConfigurationProvider.getInstance().addSensor(s2);

        // Test 1: first group command
        performSimpleTest(REQUEST_GROUP_COMMAND_1, Direction.PREVIOUS, Direction.PREVIOUS, ignoreList, 5000, false);

        // Clear both lists so Test 2 is compared only against its own output.
        clearDocumentsFromNextAndPrevious();
        
        // Test 2: second group command, which must produce two sensor requests
        performSimpleTest(REQUEST_GROUP_COMMAND_2, Direction.PREVIOUS, Direction.PREVIOUS, ignoreList, 5000, false);

		// Exactly two documents must have left toward NEXT, matching the SensorRequests reference.
		compareResultsWithRef(SENSOR_REQUESTS, 2, Direction.NEXT, ignoreList, false, false);

        // After this clear, anything that reaches PREVIOUS during the replies was passed through.
        // The assertion below requires none, so the filter must consume the sensor responses
        // itself.
        clearDocumentsFromPrevious();
        for (Iterator<Document> it = getDocumentsFromNext().iterator(); it.hasNext();) {
        	Document doc = it.next();
        	// Each sensor request is answered with an "OK" response and injected as if it came
        	// from NEXT.
        	Document doc1= RequestResponseUtility.createResponse(doc, "OK");
        	FilterEvent event = new FilterEvent(doc1);
        	dispatchNext(event);
		}
        // The pause gives the filter time to handle the responses before the list is checked.
        Thread.sleep(2000);
        
        // check that all responses were handled by the filter
        Assert.assertTrue("All responses should have been handled by the filter", getDocumentsFromPrevious().size() == 0);
       
        // Injected from NEXT and expected at PREVIOUS.
        performSimpleTest(RESPONSE_PASSTHROUGH_1, Direction.NEXT, Direction.PREVIOUS, ignoreList, 5000, false);
        clearDocumentsFromNextAndPrevious();
    }

}
