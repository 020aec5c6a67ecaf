package com.amazon.avod.util.playback;

import com.google.common.base.Preconditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nonnull;

/**
 * Helpers for durations written as clock times.
 */
public final class DurationUtils {
    private DurationUtils() {
    }

    /**
     * Reads a duration written as a clock time, e.g. "00:01:02.500" with the format "HH:mm:ss.SSS" gives 62500.
     *
     * @param format the {@link SimpleDateFormat} pattern the time is written in
     * @param time the time to read
     * @return the duration in milliseconds
     * @throws ParseException if the time does not match the format
     */
    public static long makeTimeInMillisFromString(@Nonnull final String format, @Nonnull final String time)
            throws ParseException {
        Preconditions.checkNotNull(format, "format");
        Preconditions.checkNotNull(time, "time");
        final SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.setLenient(false);
        return dateFormat.parse(time).getTime();
    }
}
