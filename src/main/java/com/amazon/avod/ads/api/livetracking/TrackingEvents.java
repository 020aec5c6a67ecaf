/*
 * Carries one tracking event of the live tracking JSON: its event type, beacon URLs, duration and
 * start time. Jackson fills the Builder with one call per JSON field, then calls build, which
 * copies the values into the event. The start time arrives as an ISO 8601 duration string and is
 * turned into milliseconds inside the Builder at that point, so a string that cannot be read stops
 * the event from being built.
 */
package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An element in the live tracking metadata JSON object.  This contains the actual tracking event data.
 */
@JsonDeserialize(builder = TrackingEvents.Builder.class)
@JsonIgnoreProperties(ignoreUnknown = true)
class TrackingEvents {

    private final List<BeaconUrls> mBeaconUrls;
    private double mDurationInSeconds;
    private String mEventType;
    private long mStartTimeInMilliseconds;

    private TrackingEvents(final Builder builder) {
        mBeaconUrls = builder.mBeaconUrls;
        mDurationInSeconds = builder.mDurationInSeconds;
        mEventType = builder.mEventType;
        mStartTimeInMilliseconds = builder.mStartTimeInMilliseconds;
    }

    @Nullable
    public List<BeaconUrls> getBeaconUrls() {
        return mBeaconUrls;
    }

    public double getDurationInSeconds() {
        return mDurationInSeconds;
    }

    @Nullable
    public String getEventType() {
        return mEventType;
    }

    /**
     * Zero when the JSON had no startTime, since the builder field then keeps its default.
     */
    public long getStartTimeInMilliseconds() {
        return mStartTimeInMilliseconds;
    }

    /**
     * Builder for the JSON object.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {

        /**
         * Unit letters in the order they are searched; M appears twice, once for months and once
         * for minutes.
         */
        private static String[] PERIOD_UNITS = {"Y", "M", "W", "D", "H", "M", "S"};
        /**
         * Milliseconds per unit, matched by index to PERIOD_UNITS; a year counts as 365 days and a
         * month as 30, so P1YT gives 31,536,000,000 ms.
         */
        private static long[] PERIOD_UNIT_MULTIPLYER = {TimeUnit.DAYS.toMillis(365), TimeUnit.DAYS.toMillis(30),
            TimeUnit.DAYS.toMillis(7), TimeUnit.DAYS.toMillis(1), TimeUnit.HOURS.toMillis(1), TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS
                    .toMillis(1), };
        /**
         * True for units read after T, which keeps the month M in the date part apart from the
         * minute M in the time part.
         */
        private static boolean[] PERIOD_UNITS_IS_TIME = {false, false, false, false, true, true, true};

        private List<BeaconUrls> mBeaconUrls;
        private double mDurationInSeconds;
        private String mEventType;
        private long mStartTimeInMilliseconds;

        public Builder beaconUrls(@Nullable final List<BeaconUrls> beaconUrls) {
            mBeaconUrls = beaconUrls;
            return this;
        }

        public TrackingEvents build() {
            return new TrackingEvents(this);
        }

        @VisibleForTesting
        long convertStartTimeToMilliseconds(@Nonnull final String startTime) {
            Preconditions.checkNotNull(startTime, "startTime");
            // A string without T, such as P1D, is refused with IllegalArgumentException even
            // though it holds only date units.
            Preconditions.checkArgument((startTime.contains("P") && startTime.contains("T")),
                    "startTime is expected to contain \"P\" and \"T\"");

            final String dateString = startTime.substring(startTime.indexOf("P") + 1, startTime.indexOf("T")); // skip P and trim at T
            final String timeString = startTime.substring(startTime.indexOf("T") + 1);  // skip T

            long milliseconds = 0;

            String calcBit;

            // Each unit's number is found from only the first occurrence of its letter, scanning
            // back over digits and dots. For PT1M30.5S the date part is empty, minutes give 1 x
            // 60,000 and seconds give 30.5 x 1,000, for 90,500.
            for (int i = 0; i < PERIOD_UNITS.length; i++) {
                // check dateString or timeString depending on whether the PERIOD_UNIT
                // is a date or time unit.
                calcBit = (PERIOD_UNITS_IS_TIME[i]) ? timeString : dateString;

                int unitIndex = calcBit.indexOf(PERIOD_UNITS[i]);
                if (unitIndex >= 0) {
                    // we found the position of the specific PERIOD_UNIT
                    // we read backwards to the beginning of the number
                    int numStartIndex = unitIndex - 1;
                    while (numStartIndex > 0
                           && (calcBit.charAt(numStartIndex - 1) == '.'
                               || (calcBit.charAt(numStartIndex - 1) >= '0'
                                   && calcBit.charAt(numStartIndex - 1) <= '9'))) {
                        numStartIndex--;
                    }

                    double durationInUnit = Double.parseDouble(calcBit.substring(numStartIndex, unitIndex));
                    // The cast drops any fraction of a millisecond left after scaling.
                    milliseconds += (long) (durationInUnit * PERIOD_UNIT_MULTIPLYER[i]);
                }
            }

            return milliseconds;
        }

        public Builder durationInSeconds(final double durationInSeconds) {
            mDurationInSeconds = durationInSeconds;
            return this;
        }

        public Builder eventType(@Nullable final String eventType) {
            mEventType = eventType;
            return this;
        }

        public Builder startTime(@Nonnull final String startTime) {
            mStartTimeInMilliseconds = convertStartTimeToMilliseconds(startTime);
            return this;
        }
    }
}
