package test.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Configurable;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.PayloadType;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 
 * A filter that inspects SerialConnectionPayload elements, counts the received
 * payloads and passes the events on.
 * This filter replaces the standard Parser
 * 
 *
 */
public class ParserTestFilter extends Filter implements Configurable {

	private boolean notifyWhenKilled = false;

	/**
	 * Creates the filter and sets the filter ID
	 * @param id filter ID
	 * @param notifyWhenKilled specifies if a message should be sent when the filter shuts down
	 */
	public ParserTestFilter(String id,boolean notifyWhenKilled){
		this.filterId = id;
		this.notifyWhenKilled = notifyWhenKilled;
	}
	
	/**
	 * Default constructor
	 */
	public ParserTestFilter(){
		
	}
	
	/**
	 * Return an identifier for logging
	 */
	public final String toString(){
		return this.filterId;
	}

	/**
	 * This method is called when data has been received from the filter above us
	 */
	public final void fromNext(FilterEvent event) {
		
		try {
			// Events from next are passed straight on towards previous. Any exception from
			// dispatching is dropped.
			dispatchPrevious(event, true);
		} catch (Exception e) {
		}

	}

	
	/**
	 * Parses the SerialConnectionPayload element.
	 * Counts ascii and binary payloads and stores the binary payload text.
	 */
	public final void fromPrevious(FilterEvent event) {

		// Events without a SerialConnectionPayload element are not counted but are still forwarded
		// below.
		Node payloadNode = XMLUtil.getFirstElementByTagName(event.getEventData(), "SerialConnectionPayload");

		if (null != payloadNode) {

			NamedNodeMap attributes = payloadNode.getAttributes();
			if (null != attributes) {
				/**
				 * Get payloadtype
				 */
				Node payloadTypeAttribute = attributes.getNamedItem("payloadtype");

				if (null != payloadTypeAttribute) {
					// ASCII and BINARY payloads both increment the shared static counter in
					// SerialConnectionFilterTest. Only binary payloads store their text, which
					// lets binaryTest compare the last one received.
					if (PayloadType.ASCII.toString().equals(payloadTypeAttribute.getNodeValue())) {

						SerialConnectionFilterTest.incParserCounter();
						
					}
					if (PayloadType.BINARY.toString().equals(payloadTypeAttribute.getNodeValue())) {
						String payloadStr = payloadNode.getTextContent();
						SerialConnectionFilterTest.incParserCounter();
						SerialConnectionFilterTest.setReceivedPayload(payloadStr);
					}
				}
			}
		}
		try {
			// The event is forwarded whether or not it was counted.
			dispatchNext(event, true);
		} catch (Exception e) {
		}
	}

	/**
	 * No Configuration needed
	 */
	public final void configure(String id, Node config) {
		// The config node is ignored and only the id is taken.
		this.filterId = id;
	}

	/**
	 * Forward a message to previous specific filter
	 * 
	 * @param receiver
	 * @param event 
	 */
	public final void sendToPrevious(String receiver, FilterEvent event) {
		
		try {
			dispatchPrevious(receiver, event, true);
		} catch (Exception e) {
		}
	}

	
	public final void sendTo(String receiver, FilterEvent event) {
		try {
			dispatch(receiver, event, true);
		} catch (Exception e) {
		}
		
	}

}
