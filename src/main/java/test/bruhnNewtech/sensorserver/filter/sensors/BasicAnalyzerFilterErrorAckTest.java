/*
 * Tests acknowledgment of a sensor error under a configuration in which errors are not
 * auto-acknowledged on arrival. Each test drives the ChemTestAnalyzerFilter into an error from the
 * next side. It then acknowledges the error either by an explicit action from the previous side or
 * by waiting for the watchdog, and finally checks the acknowledged state. The
 * BasicAnalyzerTestFilter harness compares the reference documents named by the constants, and
 * documents are cleared between steps so each comparison sees only that step's output.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.sensorserver.devicestate.MinorStateType;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicAnalyzerFilter;
import com.bruhnNewtech.testutils.sensortestutils.BasicAnalyzerTestFilter;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BasicAnalyzerFilterErrorAckTest extends BasicAnalyzerTestFilter
{
	private static final String SENSOR_ACTIVE = "chemtest_active";
	private static final String SENSOR_ERROR_NEW = "chemtest_error_new";
	private static final String SENSOR_ERROR_ACK = "chemtest_error_ack";
	private static final String SENSOR_ERROR_AUTOACK = "chemtest_error_autoack";
	private static final String ACTION_ACK_ERROR = "action_ack_error";
	private static final String ACTION_ACK_ERROR_RESPONSE = "action_ack_error_response";
	private static final String ACTION_AUTOACK_ERROR = "action_autoack_error";

	/**
	 * Reassigned each time getAnalyzer runs, so it refers to the latest instance handed to the
	 * harness.
	 */
	private ChemTestAnalyzerFilter testFilter = null;

	@Override
	public BasicAnalyzerFilter getAnalyzer()
	{
		testFilter = new ChemTestAnalyzerFilter();
		return testFilter;
	}

	@Override
	public String getConfigFileName()
	{
		return "chem_analyzer_config_noautoackonerror.xml";
	}

	@Override
	protected boolean doesAnalyzerMakeSensorDataRequests()
	{
		return false;
	}
	
	/**
	 * Overrides the harness hook for the watchdog timeout reference. A null document, or one
	 * without a Minor element, is left as is; otherwise the Minor text becomes NEW.
	 */
	@Override
	protected void modifyWatchdogTimeoutReferenceDocument(Document originalDocument)
	{
		if (null != originalDocument)
		{
			Element minorStateElem = XMLUtil.getElementByTagName(originalDocument.getDocumentElement(), "Minor");
			if (null != minorStateElem)
			{
				minorStateElem.setTextContent(MinorStateType.NEW.toString());
			}
		}
	}

	@Test
	public void manualAckErrorTest() throws Exception
	{
		// enter error state
		performSimpleTest(SENSOR_ACTIVE, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false);
		clearDocumentsFromNextAndPrevious();
		performSimpleTest(SENSOR_ERROR_NEW, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false);
		clearDocumentsFromNextAndPrevious();

		// user acknowledges
		sendEvent(ACTION_ACK_ERROR, BasicTestFilter.Direction.PREVIOUS);
		// Acknowledging yields two events on the previous side, and waiting for both keeps the
		// comparison from running on a partial result.
		waitForEvents(BasicTestFilter.Direction.PREVIOUS, 2, getWatchDogTimeoutMillis());
		compareResultsWithRef(ACTION_ACK_ERROR_RESPONSE, 2, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), false, true);
		clearDocumentsFromNextAndPrevious();

		// verify state is now ack state
		performSimpleTest(SENSOR_ERROR_ACK, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false);
	}

	@Test
	public void autoAckErrorTest() throws Exception
	{
		// enter error state
		performSimpleTest(SENSOR_ACTIVE, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false);
		clearDocumentsFromNextAndPrevious();
		performSimpleTest(SENSOR_ERROR_NEW, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false);
		clearDocumentsFromNextAndPrevious();

		// verify watchdog fires and autoack is sent
		performSimpleTest(ACTION_AUTOACK_ERROR, BasicTestFilter.Direction.PREVIOUS, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false);
		clearDocumentsFromNextAndPrevious();

		// verify state is now ack state
		performSimpleTest(SENSOR_ERROR_AUTOACK, BasicTestFilter.Direction.NEXT, BasicTestFilter.Direction.PREVIOUS, getIgnoreList(), getWatchDogTimeoutMillis(), false);

	}
}
