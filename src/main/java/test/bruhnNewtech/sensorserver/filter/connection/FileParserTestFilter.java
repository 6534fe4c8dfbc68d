/*
 * Test filter that forwards every event unchanged in both directions. For events arriving from the
 * previous filter, it reports serial payloads to SerialConnectionFilterTest through its static
 * counter and payload holder. Only the first SerialConnectionPayload element is inspected: a
 * payloadtype of ASCII bumps the counter, and BINARY bumps it and records the element's text.
 * Dispatch exceptions are caught and dropped, so they never reach the caller.
 */
package test.bruhnNewtech.sensorserver.filter.connection;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Configurable;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.sensorserver.filter.connection.protocol.PayloadType;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class FileParserTestFilter extends Filter implements Configurable {

  private boolean notifyWhenKilled = false;

  public FileParserTestFilter() {
    super();
  }

  public FileParserTestFilter(String id, boolean notifyWhenKilled) {
    filterId = id;
    this.notifyWhenKilled = notifyWhenKilled;
  }
  @Override
  public final String toString() {
    return filterId;
  }
  
  @Override
  public final void fromNext(FilterEvent event) {
    try {
      dispatchPrevious(event, true);
    } catch (Exception e) {
    }
  }

  /**
   * Events without the element or attribute, or with any other payload type, are still passed on,
   * just not counted.
   */
  public final void fromPrevious(FilterEvent event) {
    Node payloadNode = XMLUtil.getFirstElementByTagName(event.getEventData(), "SerialConnectionPayload");
    if (null != payloadNode) {
      NamedNodeMap attributes = payloadNode.getAttributes();
      if (null != attributes) {
        Node payloadTypeAttribute = attributes.getNamedItem("payloadtype");
        if (null != payloadTypeAttribute) {
          if (PayloadType.ASCII.toString().equals(payloadTypeAttribute.getNodeValue())) {
            SerialConnectionFilterTest.incParserCounter();
          }
          if (PayloadType.BINARY.toString().equals(payloadTypeAttribute.getNodeValue())) {
            String payloadStr = payloadNode.getTextContent();
            // hack to communicate the payloadStr to the callers via static call.
            SerialConnectionFilterTest.incParserCounter();
            SerialConnectionFilterTest.setReceivedPayload(payloadStr);
          }
        }
      }
    }
    try {
      dispatchNext(event, true);
    } catch (Exception e) {
    }
  }

  @Override
  public final void configure(String id, Node config) {
    filterId = id;
  }

  /**
   * Routes an event to the receiver named by id, with exceptions swallowed as in the other
   * dispatch calls.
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
