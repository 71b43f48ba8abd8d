package com.bruhnNewtech.filterbuilder.filter;

import org.w3c.dom.Node;

/**
 * Something that is configured from its element of the configuration file.
 */
public interface Configurable {

	/**
	 * @param id the id it gets
	 * @param config its Config element, or null
	 */
	void configure(String id, Node config);
}
