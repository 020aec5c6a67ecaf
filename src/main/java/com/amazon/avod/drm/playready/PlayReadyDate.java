package com.amazon.avod.drm.playready;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Converts the times found in a PlayReady rights map into Java dates. Numbers are hexadecimal when
 * they start with "0x", decimal otherwise.
 */
public final class PlayReadyDate {
    /** Milliseconds from 1601-01-01 (the start of a PlayReady file time) to 1970-01-01. */
    private static final long FILE_TIME_EPOCH_OFFSET_MILLIS = 11644473600000L;
    /** PlayReady file times count 100-nanosecond intervals. */
    private static final long FILE_TIME_TICKS_PER_MILLI = 10000L;

    private PlayReadyDate() {
    }

    private static long parseNumber(@Nonnull final String value) {
        final String trimmed = Preconditions.checkNotNull(value, "value").trim();
        if (trimmed.startsWith("0x") || trimmed.startsWith("0X")) {
            return Long.parseLong(trimmed.substring(2), 16);
        }
        return Long.parseLong(trimmed);
    }

    /**
     * @param playReadyDate a license date (datetimeN): a file time, in 100-nanosecond intervals
     *                      since 1601-01-01 UTC.
     * @return the date.
     * @throws NumberFormatException if the value is not a number.
     */
    @Nonnull
    public static Date javaDateFromPlayReadyDate(@Nonnull final String playReadyDate) {
        return new Date(parseNumber(playReadyDate) / FILE_TIME_TICKS_PER_MILLI - FILE_TIME_EPOCH_OFFSET_MILLIS);
    }

    /**
     * @param androidTimeStamp the DRM system's current time (CurrTime): seconds since 1970-01-01
     *                         UTC.
     * @return the date.
     * @throws NumberFormatException if the value is not a number.
     */
    @Nonnull
    public static Date javaDateFromAndroidTimeStamp(@Nonnull final String androidTimeStamp) {
        return new Date(TimeUnit.SECONDS.toMillis(parseNumber(androidTimeStamp)));
    }
}
