package com.amazon.identity.auth.device.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtils2 {

	/**
	 * Checks if a string is empty. A null string is not considered empty.
	 * 
	 * @param s
	 *            the string to check
	 * @return boolean
	 */
	public static boolean isEmpty(final String s) {
		if (s == null) {
			return false;
		} else if (s.length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static byte[] getUtf8Bytes(final String inputString) {
		try {
			return inputString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Shouldn't ever happen
			throw new RuntimeException(e);
		}
	}

	public static String sha256Hex(final String inputString) throws NoSuchAlgorithmException {
		final byte[] inputBytes = getUtf8Bytes(inputString);
		final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		sha256.update(inputBytes);
		final byte[] hash = sha256.digest();
		final StringBuilder builder = new StringBuilder(hash.length * 2);
		for (int hashByte : hash) {
			hashByte = 0xff & hashByte;
			builder.append(String.format("%02X", hashByte));
		}
		return builder.toString();
	}

	/**
	 * A little util function to let us know if a string is blank. A string is
	 * considered blank if it is null, or if it contains no characters after
	 * removing whitespace.
	 */
	public static boolean isBlank(final String s) {
		return s == null || s.trim().length() == 0;
	}
}
