/*
 * Drives the same ProxyChemTestAnalyzerFilter and fixtures as ProxyAnalyzerFilterTest, but places
 * the analyzer in a loop of SimplePipes: this test to analyzer, analyzer to Multiplexer,
 * Multiplexer to ReadingTestFilter, and ReadingTestFilter back to this test. proxyTest checks the
 * same opening behaviour, with no PREVIOUS event for a first partial broadcast and then
 * GetCompleteSensorData and ResetConnection requests. It then sends a burst of 303 broadcasts and
 * calls waitForEvents for that many on PREVIOUS, allowing twice the watchdog period. Configuration
 * and timeout handling match the single-filter test.
 */
package test.bruhnNewtech.sensorserver.filter.sensors.proxyanalyzer;

import com.bruhnNewtech.commons.util.CollectionUtil;
import com.bruhnNewtech.commons.util.StringUtil;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Multiplexer;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.filterbuilder.filter.SimplePipe;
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

public class ProxyAnalyzerThreadFilterTest extends BasicTestFilter {

    private static final String PROXY_CONFIG_FILE = "proxy_analyzer_config.xml";
    private static final String RAIDM_BROADCAST_ACTIVE_PARTIAL_NO_READINGS = "RAID-M_Broadcast_ACTIVE_Partial_No_Readings";
    private static final String RAIDM_BROADCAST_ACTIVE_PARTIAL_TWO_READINGS_UPDATED = "RAID-M_Broadcast_ACTIVE_Partial_Two_Readings_updated";
    private static final String RAIDM_BROADCAST_ACTIVE_PARTIAL_NO_READINGS_NO_STATUS = "RAID-M_Broadcast_ACTIVE_Partial_No_Readings_No_Status";
    private static final String RAIDM_BROADCAST_ACTIVE_PARTIAL_NO_READINGS_NO_STATUS_2 = "RAID-M_Broadcast_ACTIVE_Partial_No_Readings_No_Status_2";
    private static final String RAIDM_BROADCAST_ACTIVE_FULL = "RAID-M_Broadcast_ACTIVE_Full";
    private static final String RAIDM_BROADCAST_INACTIVE_FULL = "RAID-M_Broadcast_INACTIVE_Full";
    private static final String RAIDM_BROADCAST_INACTIVE_PARTIAL = "RAID-M_Broadcast_INACTIVE_Partial";
    private static final String RAIDM_BROADCAST_INACTIVE_PARTIAL_NOSTATUS = "RAID-M_Broadcast_INACTIVE_Partial_NoStatus";

    private static XPath xPath = null;
    private static ArrayList<String> ignoreList = null;

    private BasicAnalyzerFilter analyzer;
    private long watchDogTimeoutMillis = 0;
    /**
     * Hold the pipes built in initTest; each is created with its source filter first and its
     * destination second.
     */
    private SimplePipe analyzerPipeToNext = null;
    private SimplePipe multiplexerPipeToNext = null;
    private SimplePipe readingPipeToNext = null;
    private SimplePipe testPipeToNext = null;

    @BeforeClass
    public static final void initTestClass() throws Exception {
        xPath = XPathFactory.newInstance().newXPath();
        ignoreList = new ArrayList<String>();
        // Same time and messageId ignore patterns as in the single-filter test, passed to
        // performSimpleTest.
        ignoreList.add(".*/@time");
        ignoreList.add(".*/@messageId");
    }

    @Before
    public final void initTest() throws Exception {
        Document configDoc = XMLUtil.parseDocument(new File(getInputDirectory(), getConfigFileName()));
        Node analyzerConfigNode = (Node)xPath.evaluate("Config", configDoc, XPathConstants.NODE);
        // Watchdog seconds times 1000: Watchdog="30" gives 30000 ms. An empty or missing attribute
        // makes Long.parseLong throw.
        watchDogTimeoutMillis = 1000*Long.parseLong((String)xPath.evaluate("//Config/Probe/@Watchdog", configDoc, XPathConstants.STRING));
        analyzer = getAnalyzer();
        analyzer.configure(analyzer.getClass().getSimpleName(), analyzerConfigNode);
        Multiplexer multiplexer = new Multiplexer();
        // The multiplexer and the reading tester are configured with a name and a null config
        // node.
        multiplexer.configure("TestMultiplexer", null);
        ReadingTestFilter readingTest = new ReadingTestFilter();
        readingTest.configure("ReadingTester", null);
        // The four pipes close a loop, so whatever the analyzer emits passes through the
        // multiplexer and the ReadingTestFilter before reaching this test.
        analyzerPipeToNext = new SimplePipe(analyzer, multiplexer);
        multiplexerPipeToNext = new SimplePipe(multiplexer, readingTest);
        readingPipeToNext = new SimplePipe(readingTest, this);
        testPipeToNext = new SimplePipe(this, analyzer);
    }

    private BasicAnalyzerFilter getAnalyzer() {
        return new ProxyChemTestAnalyzerFilter();
    }

    private String getConfigFileName() {
        return PROXY_CONFIG_FILE;
    }

    /**
     * Same completion rule as the single-filter version, true only when the distinct non-empty
     * actions seen from NEXT equal requestList, but monitor also gets a second argument of 100.
     */
    private boolean waitForRequest(final ArrayList<String> requestList, long timeout, final boolean debug) {
        boolean receivedRequests = new ConditionMonitor() {
            public boolean testCondition() {
                boolean conditionResult = false;
                ArrayList<Document> resultDocuments = getDocumentsFromNext();
                // A map keyed by action counts repeated requests once, so duplicates do not break
                // the size comparison below.
                HashMap<String, String> resultMap = new HashMap<String, String>();
                for (Document resultDoc : resultDocuments) {
                    try {
                        if (RequestResponseUtility.isRequest(resultDoc)) {
                            String action = RequestResponseUtility.getRequestAction(resultDoc);
                            if (!StringUtil.isNullOrEmpty(action)) {
                                if (debug) System.out.println("Action:"+action);
                                resultMap.put(action, action);
                            }
                        }
                    } catch (ParserConfigurationException e) {
                    }
                }
                if (!CollectionUtil.isNullOrEmpty(resultMap)) {
                    if (debug) System.out.println(String.format("Resultmap:%1$d RequestList:%2$d", resultMap.size(), requestList.size()));
                    // An extra distinct action makes the sizes differ, and the result stays false
                    // until the timeout.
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
        }.monitor(timeout, 100);

        if (debug) System.out.println("receivedRequest:"+Boolean.toString(receivedRequests));
        return receivedRequests;
    }



    @Test
    public void proxyTest() throws Exception {

        sendEvent(RAIDM_BROADCAST_ACTIVE_PARTIAL_NO_READINGS, Direction.NEXT);
        // A first partial broadcast with no readings must produce no event on PREVIOUS within 2000
        // ms.
        boolean broadCastReceived = waitForEventsBasic(Direction.PREVIOUS, 1, 2000l);
        Assert.assertFalse("Should not receive broadcast yet", broadCastReceived);

        ArrayList<String> fullRequest = new ArrayList<String>();
        fullRequest.add("GetCompleteSensorData");
        fullRequest.add("ResetConnection");
        boolean requestReceived = waitForRequest(fullRequest, watchDogTimeoutMillis, false);
        Assert.assertTrue("Should have received request for full update", requestReceived);
        // Clears the documents gathered so far, so the count below covers only the events sent
        // after this point.
        clearDocumentsFromNextAndPrevious();

        sendEvent(RAIDM_BROADCAST_ACTIVE_FULL, Direction.NEXT);
        System.out.println("Message 1");
        sendEvent(RAIDM_BROADCAST_ACTIVE_PARTIAL_NO_READINGS_NO_STATUS, Direction.NEXT);
        System.out.println("Message 2");
        System.out.println("Message 4");

        // Each pass sends three fixtures, 100 × 3 = 300 events in a row, with no waiting between
        // sends.
        for (int idx = 0; idx < 100; idx++) {
            sendEvent(RAIDM_BROADCAST_ACTIVE_FULL, Direction.NEXT);
            sendEvent(RAIDM_BROADCAST_ACTIVE_PARTIAL_TWO_READINGS_UPDATED, Direction.NEXT);
            sendEvent(RAIDM_BROADCAST_ACTIVE_PARTIAL_NO_READINGS_NO_STATUS, Direction.NEXT);
        }

        sendEvent(RAIDM_BROADCAST_ACTIVE_PARTIAL_NO_READINGS_NO_STATUS, Direction.NEXT);
        // 303 is the number of events sent after the clear: 1 full + 1 partial + 300 from the loop
        // + 1 final partial.
        waitForEvents(Direction.PREVIOUS, 303, 2*watchDogTimeoutMillis);
    };

    @Test
    public void completeRequestOnPartialSensorDataTest() throws Exception {
        // Sent with NEXT and checked on NEXT, the same call as in the single-filter test, but it
        // now runs through the piped loop.
        performSimpleTest(RAIDM_BROADCAST_ACTIVE_PARTIAL_NO_READINGS_NO_STATUS_2, Direction.NEXT, Direction.NEXT, ignoreList, watchDogTimeoutMillis, false);
        clearDocumentsFromNextAndPrevious();
    }

}
