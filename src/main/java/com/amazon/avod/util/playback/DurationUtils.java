package com.amazon.avod.util.playback;

import com.google.common.base.Preconditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nonnull;

/**
 * Reads durations written as clock times.
 */
public final class DurationUtils {
    private DurationUtils() {
    }

    /**
     * Reads a duration written in the given {@link SimpleDateFormat} pattern, for example
     * "01:02:03.500" with "HH:mm:ss.SSS" gives 3,723,500 ms.
     *
     * @return the duration in milliseconds
     * @throws ParseException if the text does not match the pattern
     */
    public static long makeTimeInMillisFromString(@Nonnull final String pattern, @Nonnull final String text)
            throws ParseException {
        Preconditions.checkNotNull(pattern, "pattern");
        Preconditions.checkNotNull(text, "text");
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Read in UTC, so that the epoch offset of the parsed time is the duration itself.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format.parse(text).getTime();
    }
}
