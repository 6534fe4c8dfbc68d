/*
 * Exercises a ProxyChemTestAnalyzerFilter through the BasicTestFilter harness, with a fresh
 * analyzer for each test, configured from the Config element of proxy_analyzer_config.xml. The
 * watchdog period read from that same file, in milliseconds, is the timeout for most waits.
 * proxyTest first sends a partial broadcast and checks that nothing appears on PREVIOUS, but that
 * both GetCompleteSensorData and ResetConnection requests appear among the documents from NEXT. It
 * then replays a fixed series of fixtures through performSimpleTest. Collected documents are
 * cleared after every step, so each check sees only the output of its own step.
 */
package test.bruhnNewtech.sensorserver.filter.sensors.proxyanalyzer;

import com.bruhnNewtech.commons.util.CollectionUtil;
import com.bruhnNewtech.commons.util.StringUtil;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicAnalyzerFilter;
import com.bruhnNewtech.testutils.filter.ConditionMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ProxyAnalyzerFilterTest extends BasicTestFilter {

    private static final String PROXY_CONFIG_FILE = "proxy_analyzer_config.xml";
    /**
     * Fixture names are passed as given to sendEvent and performSimpleTest.
     */
    private static final String RAIDM_BROADCAST_ACTIVE_PARTIAL_NO_READINGS = "RAID-M_Broadcast_ACTIVE_Partial_No_Readings";
    private static final String RAIDM_BROADCAST_ACTIVE_PARTIAL_TWO_READINGS_UPDATED = "RAID-M_Broadcast_ACTIVE_Partial_Two_Readings_updated";
    private static final String RAIDM_BROADCAST_ACTIVE_PARTIAL_NO_READINGS_NO_STATUS = "RAID-M_Broadcast_ACTIVE_Partial_No_Readings_No_Status";
    private static final String RAIDM_BROADCAST_ACTIVE_PARTIAL_NO_READINGS_NO_STATUS_2 = "RAID-M_Broadcast_ACTIVE_Partial_No_Readings_No_Status_2";
    private static final String RAIDM_BROADCAST_ACTIVE_FULL = "RAID-M_Broadcast_ACTIVE_Full";
    private static final String RAIDM_BROADCAST_INACTIVE_FULL = "RAID-M_Broadcast_INACTIVE_Full";
    private static final String RAIDM_BROADCAST_INACTIVE_PARTIAL = "RAID-M_Broadcast_INACTIVE_Partial";
    private static final String RAIDM_BROADCAST_INACTIVE_PARTIAL_NOSTATUS = "RAID-M_Broadcast_INACTIVE_Partial_NoStatus";

    /**
     * Built once in initTestClass and shared by every test in the class; neither is changed
     * afterwards.
     */
    private static XPath xPath = null;
    private static ArrayList<String> ignoreList = null;

    private BasicAnalyzerFilter analyzer;
    /**
     * Set in initTest from the Watchdog attribute.
     */
    private long watchDogTimeoutMillis = 0;


    @BeforeClass
    public static final void initTestClass() throws Exception {
        xPath = XPathFactory.newInstance().newXPath();
        ignoreList = new ArrayList<String>();
        // Regex patterns for time and messageId attributes at any depth, passed to
        // performSimpleTest as its ignore list.
        ignoreList.add(".*/@time");
        ignoreList.add(".*/@messageId");
    }

    @Before
    public final void initTest() throws Exception {
        // The file is resolved against the harness input directory, so that directory must contain
        // proxy_analyzer_config.xml.
        Document configDoc = XMLUtil.parseDocument(new File(getInputDirectory(), getConfigFileName()));
        // Relative to the document, "Config" selects the root element only if it is named Config;
        // that element is the analyzer's whole configuration.
        Node analyzerConfigNode = (Node)xPath.evaluate("Config", configDoc, XPathConstants.NODE);
        // The attribute is in seconds: Watchdog="30" gives 1000*30 = 30000 ms. A missing attribute
        // evaluates to "", and Long.parseLong then throws, failing setup.
        watchDogTimeoutMillis = 1000*Long.parseLong((String)xPath.evaluate("//Config/Probe/@Watchdog", configDoc, XPathConstants.STRING));
        analyzer = getAnalyzer();
        analyzer.configure(analyzer.getClass().getSimpleName(), analyzerConfigNode);
        // Makes the analyzer the filter whose input and output the harness methods act on.
        setFilterToBeTested(analyzer);
    }

    private BasicAnalyzerFilter getAnalyzer() {
        return new ProxyChemTestAnalyzerFilter();
    }

    private String getConfigFileName() {
        return PROXY_CONFIG_FILE;
    }

    /**
     * Returns true once the distinct non-empty request actions seen from NEXT are exactly the
     * actions in requestList, polling until timeout.
     */
    private boolean waitForRequest(final ArrayList<String> requestList, long timeout, final boolean debug) {
        boolean receivedRequests = new ConditionMonitor() {
            public boolean testCondition() {
                boolean conditionResult = false;
                // The whole list is re-read on every poll, so the map is rebuilt from scratch each
                // time.
                ArrayList<Document> resultDocuments = getDocumentsFromNext();
                HashMap<String, String> resultMap = new HashMap<String, String>();
                for (Document resultDoc : resultDocuments) {
                    try {
                        if (RequestResponseUtility.isRequest(resultDoc)) {
                            String action = RequestResponseUtility.getRequestAction(resultDoc);
                            if (!StringUtil.isNullOrEmpty(action)) {
                                if (debug) System.out.println("Action:"+action);
                                // Action names are map keys, so repeats count once: two
                                // GetCompleteSensorData requests plus one ResetConnection give
                                // size 2.
                                resultMap.put(action, action);
                            }
                        }
                    } catch (ParserConfigurationException e) {
                    }
                }
                // With no requests yet, the result is false, even for an empty requestList.
                if (!CollectionUtil.isNullOrEmpty(resultMap)) {
                    if (debug) System.out.println(String.format("Resultmap:%1$d RequestList:%2$d", resultMap.size(), requestList.size()));
                    // The size check rejects extra distinct actions: three different actions
                    // against the two expected give 3 != 2, and so false.
                    if (resultMap.size()==requestList.size()) {
                        if (debug) System.out.println("Resultmap = RequestList");
                        conditionResult = true;
                        for (String requestAction : requestList) {
                            if (debug) System.out.println("Checking action:"+requestAction);
                            if (!resultMap.containsKey(requestAction)) {
                                conditionResult = false;
                            }
                        }
                    }
                }
                return conditionResult;
            }
        }.monitor(timeout);

        if (debug) System.out.println("receivedRequest:"+Boolean.toString(receivedRequests));
        return receivedRequests;
    }



    @Test
    public void proxyTest() throws Exception {

        sendEvent(RAIDM_BROADCAST_ACTIVE_PARTIAL_NO_READINGS, Direction.NEXT);
        // Expects no event on PREVIOUS within 2000 ms after a partial broadcast with no readings.
        boolean broadCastReceived = waitForEventsBasic(Direction.PREVIOUS, 1, 2000l);
        Assert.assertFalse("Should not receive broadcast yet", broadCastReceived);
        clearDocumentsFromNextAndPrevious();

        ArrayList<String> fullRequest = new ArrayList<String>();
        fullRequest.add("GetCompleteSensorData");
        fullRequest.add("ResetConnection");
        // Both actions must arrive within one watchdog period.
        boolean requestReceived = waitForRequest(fullRequest, watchDogTimeoutMillis, false);
        Assert.assertTrue("Should have received request for full update", requestReceived);
        clearDocumentsFromNextAndPrevious();

        // The full ACTIVE broadcast runs before the partial ones, so each partial fixture is
        // checked after a full one has been processed.
        performSimpleTest(RAIDM_BROADCAST_ACTIVE_FULL, Direction.NEXT, Direction.PREVIOUS, ignoreList, watchDogTimeoutMillis, false);
        clearDocumentsFromNextAndPrevious();
        performSimpleTest(RAIDM_BROADCAST_ACTIVE_PARTIAL_NO_READINGS, Direction.NEXT, Direction.PREVIOUS, ignoreList, watchDogTimeoutMillis, false);
        clearDocumentsFromNextAndPrevious();
        performSimpleTest(RAIDM_BROADCAST_ACTIVE_PARTIAL_TWO_READINGS_UPDATED, Direction.NEXT, Direction.PREVIOUS, ignoreList, watchDogTimeoutMillis, false);
        clearDocumentsFromNextAndPrevious();
        performSimpleTest(RAIDM_BROADCAST_ACTIVE_PARTIAL_NO_READINGS_NO_STATUS, Direction.NEXT, Direction.PREVIOUS, ignoreList, watchDogTimeoutMillis, false);
        clearDocumentsFromNextAndPrevious();
        performSimpleTest(RAIDM_BROADCAST_INACTIVE_FULL, Direction.NEXT, Direction.PREVIOUS, ignoreList, watchDogTimeoutMillis, false);
        clearDocumentsFromNextAndPrevious();
        performSimpleTest(RAIDM_BROADCAST_INACTIVE_PARTIAL, Direction.NEXT, Direction.PREVIOUS, ignoreList, watchDogTimeoutMillis, false);
        clearDocumentsFromNextAndPrevious();
        performSimpleTest(RAIDM_BROADCAST_INACTIVE_PARTIAL_NOSTATUS, Direction.NEXT, Direction.PREVIOUS, ignoreList, watchDogTimeoutMillis, false);
        clearDocumentsFromNextAndPrevious();
    };

    @Test
    public void completeRequestOnPartialSensorDataTest() throws Exception {
        // Uses NEXT for both directions, unlike the NEXT/PREVIOUS pairs in proxyTest, so the
        // expected output for this partial broadcast is looked for on NEXT.
        performSimpleTest(RAIDM_BROADCAST_ACTIVE_PARTIAL_NO_READINGS_NO_STATUS_2, Direction.NEXT, Direction.NEXT, ignoreList, watchDogTimeoutMillis, false);
        clearDocumentsFromNextAndPrevious();
    }

}
