/*
 * Converts minute and hour counts to other time units and turns Dates into epoch-millisecond
 * strings and back.
 */
package com.amazon.identity.auth.device.utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class TimeUtils2 {

	public static long minutesTo(final long minutes, final TimeUnit targetUnit) {
		// Minutes go through seconds, so 2 minutes to MILLISECONDS is 120 seconds, giving 120000;
		// hoursTo multiplies by 60 once more first.
		return targetUnit.convert(60L * minutes, TimeUnit.SECONDS);
	}

	public static long hoursTo(final long hours, final TimeUnit targetUnit) {
		return minutesTo(60L * hours, targetUnit);
	}



	public static String toEpochString(final Date date) {
		return date == null ? null : Long.toString(date.getTime());
	}

	/**
	 * Text that is not a whole number gives null, which makes this the inverse of toEpochString.
	 */
	public static Date parseDate(final String epochString) {
		final Long epochLong = NumberParser.parseLongOrNull(epochString);
		return (epochLong == null) ? null : new Date(epochLong);
	}
}
