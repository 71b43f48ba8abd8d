package com.bruhnNewtech.filterbuilder;

/**
 * A valid configuration names a class, template, filter or proxy that can't be resolved.
 */
public class PipeFilterConfigurationManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public PipeFilterConfigurationManagerException(String message) {
		super(message);
	}

	/**
	 * @param message what went wrong
	 * @param cause the cause
	 */
	public PipeFilterConfigurationManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
