/*
 * Stand-in for the maker's com.bruhnNewtech.commons exception library, which can't be had.
 */
package com.bruhnNewtech.commons.exception;

/**
 * An XML document could not be read or written.
 */
public class XMLException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 * @param cause the cause
	 */
	public XMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
