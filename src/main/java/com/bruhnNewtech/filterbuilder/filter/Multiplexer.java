package com.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.filterbuilder.RoutingTable;

import java.util.Vector;

/**
 * A filter with many previous neighbours: a document from next-ward whose root names, in its
 * filterId attribute, a filter that a route leads to goes only to the first filter of that route;
 * any other goes to all previous neighbours. Documents from previous-ward pass on next-ward.
 */
public class Multiplexer extends Filter {

	private static final BNLogger logger = BNLoggerFactory.getLogger(Multiplexer.class);

	/** {@inheritDoc} */
	public void fromNext(FilterEvent event) {
		Vector<String> route = RoutingTable.getInstance().getRoute(filterId,
			event.getEventData().getDocumentElement().getAttribute("filterId"));
		try {
			if (null != route) {
				dispatchPrevious(route.firstElement(), event, true);
			} else {
				dispatchPrevious(event);
			}
		} catch (PipeException e) {
			logger.error("Multiplexer " + filterId + ": " + e.getMessage());
		}
	}

	/** {@inheritDoc} */
	public void fromPrevious(FilterEvent event) {
		try {
			dispatchNext(event);
		} catch (PipeException e) {
			logger.error("Multiplexer " + filterId + ": " + e.getMessage());
		}
	}
}
