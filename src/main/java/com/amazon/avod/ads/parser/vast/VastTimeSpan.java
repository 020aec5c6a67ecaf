/*
 * Stores a duration as a count of milliseconds, either built from a millisecond value or parsed
 * from VAST clock text of the form HH:MM:SS with an optional .mmm part. parseXmlTime adds each
 * matched unit into the total, and toString splits the total back into the same clock form, so
 * parsed text of this shape round-trips.
 */
package com.amazon.avod.ads.parser.vast;

import com.amazon.avod.util.DLog;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * VastTimeSpan has logic to help parse XML time format.
 * It is either parsed from XML format - "00:05:19.345" or built from a number of milliseconds.
 *
 */
public class VastTimeSpan {

    /**
     * Groups 1 to 4 are hours, minutes, seconds and milliseconds, matching the constants below.
     * Minutes and seconds must be 00 to 59, and the millisecond part, when present, must be
     * exactly three digits.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d\\d):([0-5]\\d):([0-5]\\d)\\.?(\\d\\d\\d)?");
    private static final int HOURS = 1;
    private static final int MINUTES = 2;
    private static final int SECONDS = 3;
    private static final int MILLISECONDS = 4;
    /**
     * Shared instance returned by getZeroTimeSpan; the stored value is final, so callers cannot
     * change it.
     */
    private final static VastTimeSpan ZERO_TIME_SPAN = new VastTimeSpan(0);

    private final long mMilliseconds;

    private VastTimeSpan(long milliseconds) {
        this.mMilliseconds = milliseconds;
    }

    @Nonnull
    public static VastTimeSpan buildVastTimeSpanFromMilliSeconds(long milliSeconds) {
        return new VastTimeSpan(milliSeconds);
    }

    private static long getTimeMilliseconds(@Nonnull final TimeUnit timeUnit, @Nonnull final String value) {
        return timeUnit.toMillis(Integer.parseInt(value));
    }

    public final static VastTimeSpan getZeroTimeSpan() {
        return ZERO_TIME_SPAN;
    }

    public static VastTimeSpan parseXmlTime(@Nonnull final String time) {
        final Matcher matcher = TIME_PATTERN.matcher(time);
        long milliseconds = 0;
        // Uses find rather than a full match, so the first matching substring is used and
        // surrounding text is ignored; if nothing matches, the result is a zero span. Example:
        // "00:05:19.345" gives 300000 + 19000 + 345 = 319345 ms.
        if (matcher.find()) {
            final int groupCount = matcher.groupCount();
            for (int groupIdx = 1; groupIdx <= groupCount; groupIdx++) {
                switch (groupIdx) {
                    case HOURS:
                        milliseconds += getTimeMilliseconds(TimeUnit.HOURS, matcher.group(groupIdx));
                        break;
                    case MINUTES:
                        milliseconds += getTimeMilliseconds(TimeUnit.MINUTES, matcher.group(groupIdx));
                        break;
                    case SECONDS:
                        milliseconds += getTimeMilliseconds(TimeUnit.SECONDS, matcher.group(groupIdx));
                        break;
                    case MILLISECONDS:
                        // The fractional part is optional
                        if (matcher.group(groupIdx) != null) {
                            milliseconds += getTimeMilliseconds(TimeUnit.MILLISECONDS, matcher.group(groupIdx));
                        }
                        break;
                    default:
                        DLog.warnf("Unexpected group [%d] in VastTimeSpan matcher, ignoring.", groupIdx);
                }
            }
        }

        return new VastTimeSpan(milliseconds);
    }

    public long getTotalMilliseconds() {
        return mMilliseconds;
    }

    public long getTotalSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(mMilliseconds);
    }
    @Override
    public String toString() {
        // Hours are not wrapped at 24, so 90000000 ms prints as "25:00:00.000". Minutes, seconds
        // and milliseconds are each taken modulo their next larger unit.
        return String.format(Locale.US, "%02d:%02d:%02d.%03d",
                TimeUnit.MILLISECONDS.toHours(mMilliseconds),
                TimeUnit.MILLISECONDS.toMinutes(mMilliseconds) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(mMilliseconds) % TimeUnit.MINUTES.toSeconds(1),
                mMilliseconds % TimeUnit.SECONDS.toMillis(1)
        );
    }
}
