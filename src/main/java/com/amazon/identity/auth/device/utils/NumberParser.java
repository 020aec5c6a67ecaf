/*
 * Parses decimal text to int or long, turning any NumberFormatException, which parseInt and
 * parseLong also throw for null input, into 0 or null.
 */
package com.amazon.identity.auth.device.utils;

public final class NumberParser {

	/**
	 * A result of 0 cannot tell "0" apart from bad input such as "12a" or a value past
	 * Integer.MAX_VALUE.
	 */
	public static int parseIntOrZero(final String string) {
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static Integer parseIntOrNull(final String string) {
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Long parseLongOrNull(final String string) {
		try {
			return Long.parseLong(string);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static long parseLongOrZero(final String string) {
		try {
			return Long.parseLong(string);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
