/*
 * Stand-in for the maker's com.bruhnNewtech.commons util library, which can't be had.
 */
package com.bruhnNewtech.commons.util;

/**
 * String helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * @param value a string or null
	 * @return true when the string is null or empty
	 */
	public static boolean isNullOrEmpty(String value) {
		return (null == value) || value.isEmpty();
	}
}
