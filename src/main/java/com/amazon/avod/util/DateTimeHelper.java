package com.amazon.avod.util;

import com.google.common.base.Preconditions;

import java.util.Date;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 *  Utility class to translate {@link DateTime} objects to different representations
 */
public class DateTimeHelper {
    /** Returns date time applying pattern: "h:mm a z" eg: 12:20 PM CDT */
    public static final DateTimeFormatter EXTENDED_TIME_FORMATTER = DateTimeFormat.forPattern("h:mm a z");
    /**
     * Always prints in UTC, whatever the Date's or device's zone. ZZ writes the offset with a
     * colon.
     */
    private static final DateTimeFormatter ISO8601_DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ").withZone(DateTimeZone.UTC);

    /**
     * Converts a timestamp (milliseconds since 1970) to a Date object
     * @param millisSinceEpoch Milliseconds since 1970
     * @return Equivalent Date object
     */
    public static @Nonnull Date fromEpochMillis(final long millisSinceEpoch) {
        // The DateTime's zone has no effect on the Date, which holds only the instant.
        return new DateTime(millisSinceEpoch).toDate();
    }

    /**
     * Converts ISO8601-formatted datetime to java.util.Date
     * @param dateTime an ISO8601-formatted datetime string
     * @return java.util.Date representing ISO8601-formatted dateTime parameter
     */
    public static @Nonnull Date fromISO8601String(final @Nonnull String dateTime) {
        Preconditions.checkNotNull(dateTime, "dateString");

        // A string Joda cannot parse as ISO8601 throws IllegalArgumentException. A null string
        // fails earlier with a NullPointerException.
        return new DateTime(dateTime).toDate();
    }

    /**
     * Converts java.util.Date object to ISO8601-formatted datetime
     * @param date java.util.Date object to be converted
     * @return an ISO8601-formatted datetime string representing the date
     */
    public static @Nonnull String toISO8601String(final @Nonnull Date date) {
        return toStringFromFormat(date, ISO8601_DATE_TIME_FORMATTER);
    }

    /**
     * Converts java.util.Date object to a datetime following a given formatter
     * @param date java.util.Date object to be converted
     * @return a datetime string following the given formatter
     */
    public static @Nonnull String toStringFromFormat(final @Nonnull Date date,
            final @Nonnull DateTimeFormatter format) {
        Preconditions.checkNotNull(date, "date");
        Preconditions.checkNotNull(format, "format");

        // The formatter's own zone wins if it has one; otherwise the device's default zone is
        // used.
        return format.print(new DateTime(date));
    }
}
