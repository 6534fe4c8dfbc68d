/*
 * Drives request/response round trips through a small filter chain and checks the status that
 * comes back. The test class is itself a Filter: createFilter pipes it to an AnalyzerTestFilter,
 * which is piped to a TestFilter, and dispatchRequest sends a request built by
 * RequestResponseUtility through dispatchPrevious. Replies arrive in fromPrevious, which stores
 * the status under a lock on this. Meanwhile waitForResponse polls that shared field from an
 * executor thread until it is non-empty or the timeout expires. Each test clears the status before
 * dispatching, so a stale value cannot satisfy the wait.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.util.StringUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.filterbuilder.filter.SimplePipe;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Tests the analyzer requests.
 */

public class BasicAnalyzerFilterRequestTest extends Filter {

    private final static String PACKAGE_DIRECTORY_NAME = "./source/test/bruhnNewtech/sensorserver/filter/sensors";
    private final static String TOFILTER = "AnalyzerTestFilter";

    private final static String RESPOND_OK_ACTION = "Respond OK";
    private final static String RESPOND_ERROR_ACTION = "Respond ERROR";
    private final static String FORWARD_OK_ACTION = "Forward OK";
    private final static String FORWARD_FAIL_ACTION = "Forward FAIL";
    /**
     * Empty means no response has arrived yet; every accessor below reads or writes it while
     * holding the lock on this, because the reply, the poller and the test run on different
     * threads.
     */
    private String responseStatus = "";

    private AnalyzerTestFilter testFilter1 = null;

    public BasicAnalyzerFilterRequestTest()
    {
        filterId = "BasicAnalyzerFilterRequestTest";
    }

    private void createFilter()
    {
        // The null check builds the chain only once per instance; JUnit 4 creates a fresh instance
        // for each test method, so each test gets its own chain.
        if(null == testFilter1) {
            testFilter1 = new AnalyzerTestFilter();
            new SimplePipe(testFilter1, this);
            TestFilter testFilter2 = new TestFilter();
            new SimplePipe(testFilter2, testFilter1);
        }
    }

    /**
     * Returns true only if the poller saw a response and shut the executor down within timeout
     * seconds. The check first runs after 1 s and then every second, so a reply at 2.3 s is
     * noticed at the 3 s tick. An interrupt leaves the result false.
     */
    private boolean waitForResponse(long timeout)
    {
        final ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1);
        scheduledExecutor.scheduleAtFixedRate(new Runnable()
        {
            public void run() {
                if(isResponseReceived()) {
                    scheduledExecutor.shutdown();
                }
            }
        }, 1, 1, TimeUnit.SECONDS);

        boolean terminated = false;
        try
        {
            terminated = scheduledExecutor.awaitTermination(timeout, TimeUnit.SECONDS);
        }
        catch(InterruptedException e)
        {
        }
        // Stops the periodic check when the wait timed out, so no polling thread keeps running.
        scheduledExecutor.shutdownNow();

        return terminated;
    }

    private void dispatchRequest(String action)
    {
        // Failures to build or dispatch are only printed, so a test then fails through the
        // response wait timing out rather than at this point.
        Document requestDoc = null;
        try
        {
            requestDoc = RequestResponseUtility.createRequest(filterId, TOFILTER, action, TOFILTER);
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }

        FilterEvent requestEvent = new FilterEvent(requestDoc);
        try
        {
            dispatchPrevious(requestEvent);
        }
        catch (PipeException e)
        {
            e.printStackTrace();
        }
    }

    @Test
    public void okTest()
    {
        createFilter();
        clearResponseStatus();
        dispatchRequest(RESPOND_OK_ACTION);
        Assert.assertTrue("Response not received", waitForResponse(10));
        String status = getResponseStatus();
        Assert.assertEquals("Satus not OK", status, "OK");
    }

    @Test
    public void forwardOkTest()
    {
        createFilter();
        clearResponseStatus();
        dispatchRequest(FORWARD_OK_ACTION);
        Assert.assertTrue("Response not received", waitForResponse(10));
        String status = getResponseStatus();
        Assert.assertEquals("Satus not OK", status, "OK");
    }

    @Test
    public void forwardFailTest()
    {
        createFilter();
        clearResponseStatus();
        dispatchRequest(FORWARD_FAIL_ACTION);
        Assert.assertTrue("Response not received", waitForResponse(10));
        String status = getResponseStatus();
        Assert.assertEquals("Satus not OK", status, "ERROR");
    }

    private void setResponseStatus(String status)
    {
        synchronized(this) {
            responseStatus = status;
        }
    }

    private String getResponseStatus()
    {
        synchronized (this)
        {
            return responseStatus;
        }
    }

    private boolean isResponseReceived()
    {
        boolean rx;
        synchronized (this)
        {
            rx = !StringUtil.isNullOrEmpty(responseStatus);
        }
        return rx;
    }

    private void clearResponseStatus()
    {
        synchronized (this)
        {
            responseStatus = "";
        }
    }
    @Override
    public void fromNext(FilterEvent event)
    {

    }

    @Override
    public void fromPrevious(FilterEvent event) {
        try
        {
            // Only response documents are examined; when checkResponse returns null the status
            // stays empty and the wait keeps going.
            if (null != event && RequestResponseUtility.isResponse(event.getEventData()))
            {
                String status = RequestResponseUtility.checkResponse(event.getEventData(), filterId);
                if(null != status)
                {
                    RequestResponseUtility.getMessageId(event.getEventData());
                    setResponseStatus(status);
                }
            }
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
    }

}
