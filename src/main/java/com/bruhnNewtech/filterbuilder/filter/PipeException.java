package com.bruhnNewtech.filterbuilder.filter;

/**
 * An event could not be passed through a pipe.
 */
public class PipeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public PipeException(String message) {
		super(message);
	}
}
