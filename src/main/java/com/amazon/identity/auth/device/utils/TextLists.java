/*
 * Splits delimited text into a set of distinct pieces and joins strings with a delimiter, using
 * Android's TextUtils.
 */
package com.amazon.identity.auth.device.utils;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class TextLists {

	public static Set<String> splitToSet(final String str, final String delimiter) {
		String[] split;
		// Null or empty text gives an empty set; otherwise "a,b,a" with "," gives {a, b}, and
		// TextUtils.split treats the delimiter as a regular expression.
		if (TextUtils.isEmpty(str)) {
			split = new String[0];
		} else {
			split = TextUtils.split(str, delimiter);
		}
		return new HashSet<String>(Arrays.asList(split));
	}

	public static String join(final String delimiter, final Collection<String> strings) {
		if (strings == null) {
			return null;
		}

		return TextUtils.join(delimiter, strings);

	}

}
