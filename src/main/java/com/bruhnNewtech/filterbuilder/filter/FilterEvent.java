package com.bruhnNewtech.filterbuilder.filter;

import org.w3c.dom.Document;

/**
 * An XML document passed from filter to filter.
 */
public class FilterEvent {

	private final Document eventData;

	/**
	 * @param eventData the document
	 */
	public FilterEvent(Document eventData) {
		this.eventData = eventData;
	}

	/**
	 * @return the document
	 */
	public Document getEventData() {
		return eventData;
	}
}
