/*
 * Stand-in for the maker's com.bruhnNewtech.commons logging library, which can't be had:
 * hands each logger on to java.util.logging.
 */
package com.bruhnNewtech.commons.logging;

import java.util.logging.Logger;

/**
 * Hands out the loggers of the classes.
 */
public final class BNLoggerFactory {

	private BNLoggerFactory() {
	}

	/**
	 * Get the logger of a class.
	 *
	 * @param clazz the class that logs
	 * @return its logger
	 */
	public static BNLogger getLogger(Class<?> clazz) {
		return new BNLogger(Logger.getLogger(clazz.getName()));
	}
}
