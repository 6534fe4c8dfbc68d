/*
 * A test analyzer that ignores analysis data and answers requests by action name. "Respond OK"
 * builds an OK response straight from the incoming event. "Forward OK" and "Forward FAIL" pass the
 * request to the previous filter under the original message id and sender, asking for "Respond OK"
 * or "Request Unhandled" respectively.
 */
package test.bruhnNewtech.sensorserver.filter.sensors;

import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.sensorserver.filter.sensors.BasicAnalyzerFilter;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;

public class AnalyzerTestFilter extends BasicAnalyzerFilter
{
	private static final String REQUEST_UNHANDLED = "Request Unhandled";
	private static final String RESPOND_OK_ACTION = "Respond OK";
	private static final String FORWARD_OK_ACTION = "Forward OK";
	private static final String FORWARD_FAIL_ACTION = "Forward FAIL";

	public AnalyzerTestFilter()
	{
		filterId = "AnalyzerTestFilter";
	}

	@Override
	public void analyzeData(Node parseData)
	{
	}

	@Override
	public FilterEvent handleRequest(String action, FilterEvent event)
	{
		// Stays null for both forwarding actions, for any unknown action, and when building the OK
		// response throws.
		FilterEvent response = null;
		if (RESPOND_OK_ACTION.equals(action))
		{
			try
			{
				response = new FilterEvent(RequestResponseUtility.createResponse(event.getEventData(), "OK"));
			} catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
		} 
		else if (FORWARD_OK_ACTION.equals(action))
		{
			// The id and from address are read from the incoming event, so the forwarded request
			// names the original message and sender.
			String originalMessageId = RequestResponseUtility.getMessageId(event.getEventData());
			String originalFilterId = RequestResponseUtility.getFromAddress(event.getEventData());
			forwardRequestToPrevious(originalMessageId, originalFilterId, "Respond OK", null);
		} 
		else if (FORWARD_FAIL_ACTION.equals(action))
		{
			String originalMessageId = RequestResponseUtility.getMessageId(event.getEventData());
			String originalFilterId = RequestResponseUtility.getFromAddress(event.getEventData());
			forwardRequestToPrevious(originalMessageId, originalFilterId, REQUEST_UNHANDLED, null);
		}
		return response;
	}
}
