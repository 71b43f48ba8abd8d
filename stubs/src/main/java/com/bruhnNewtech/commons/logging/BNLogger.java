/*
 * Stand-in for the maker's com.bruhnNewtech.commons logging library, which can't be had:
 * debug is java.util.logging's FINE, warn its WARNING and error its SEVERE.
 */
package com.bruhnNewtech.commons.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger of one class.
 */
public final class BNLogger {

	private final Logger logger;

	BNLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * @return true when debug messages are logged
	 */
	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	/**
	 * @param message the debug message
	 */
	public void debug(String message) {
		logger.logp(Level.FINE, logger.getName(), null, message);
	}

	/**
	 * @param message the information
	 */
	public void info(String message) {
		logger.logp(Level.INFO, logger.getName(), null, message);
	}

	/**
	 * @param message the warning
	 */
	public void warn(String message) {
		logger.logp(Level.WARNING, logger.getName(), null, message);
	}

	/**
	 * @param message the error
	 */
	public void error(String message) {
		logger.logp(Level.SEVERE, logger.getName(), null, message);
	}

	/**
	 * @param message the error
	 * @param cause what caused it
	 */
	public void error(String message, Throwable cause) {
		logger.logp(Level.SEVERE, logger.getName(), null, message, cause);
	}
}
