/*
 * A pass-through pipeline filter that logs what it sees: events from the previous filter are
 * inspected and then forwarded to the next, and events from the next go straight back to the
 * previous. Inspection logs the whole document and, per Reading element, its id and type
 * attributes at debug level.
 */
package test.bruhnNewtech.sensorserver.filter.sensors.proxyanalyzer;

import com.bruhnNewtech.commons.exception.XMLException;
import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReadingTestFilter extends Filter {

	private BNLogger logger  = BNLoggerFactory.getLogger(ReadingTestFilter.class);
	
	/**
	 * Passes events from downstream straight back upstream; an exception is logged.
	 */
	@Override
	public void fromNext(FilterEvent event) {
		try {
			dispatchPrevious(event, true);
		} catch (Exception e) {
			logger.fatal("ReadingTestFilter: dispatchPrevious failed", e);
		}
	}

	public void fromPrevious(FilterEvent event) {
		// Only the inspection runs under the lock; dispatchNext runs after it is released, so a
		// slow downstream filter does not block other callers.
		synchronized(this) {
			Node eventData = event.getEventData();
			extractData(eventData);
		}
		try {
			dispatchNext(event);
		} catch (PipeException e) {
			logger.fatal("ThreadTestFilter: dispatchPrevious failed", e);
		}
	}

	
	private void extractData(Node dataNode) {
		// A null node casts without error and is skipped below, but a node that is not a Document
		// throws ClassCastException.
		Document doc = (Document) dataNode;
		if (null != doc) {
			String debugXml = "";
			try {
				// The conversion runs even when debug logging is off; if it fails the string stays
				// empty and the document is still scanned.
				debugXml += XMLUtil.convertDomToString(doc, true, true);
			} catch (XMLException e) {
				// do nothing
			}
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("New document received:\n%1$s", debugXml));
			}
			NodeList sensorReadingNodes = doc.getElementsByTagName("Reading");
			for (int i=0;i<sensorReadingNodes.getLength();i++) {
				Element sensorReadingElem = (Element)sensorReadingNodes.item(i);
				// DOM getAttribute returns an empty string when the attribute is absent, so a
				// missing id or type is logged as blank.
				String readingId = sensorReadingElem.getAttribute("id");
				String readingType = sensorReadingElem.getAttribute("type");
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("readingType:%1$s readingId:%2$s", readingType, readingId));
				}
			}
		}
	}
}
