package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import javax.annotation.Nullable;

/**
 * An element in the live tracking metadata JSON object.  This declares a duration, and start time of an ad based on its position within the content, and
 * specifies tracking events which occur within that period.
 */
@JsonDeserialize(builder = Ads.Builder.class)
@JsonIgnoreProperties(ignoreUnknown = true)
class Ads {

    /**
     * Duration and start time default to 0.0 when their JSON keys are absent, because the
     * builder's primitive fields are never set.
     */
    private final double mDurationInSeconds;
    private final double mStartTimeInSeconds;
    private final List<TrackingEvents> mTrackingEvents;

    /**
     * The builder's list reference is stored directly.
     */
    private Ads(final Builder builder) {
        mDurationInSeconds = builder.mDurationInSeconds;
        mStartTimeInSeconds = builder.mStartTimeInSeconds;
        mTrackingEvents = builder.mTrackingEvents;
    }

    public double getDurationInSeconds() {
        return mDurationInSeconds;
    }

    public double getStartTimeInSeconds() {
        return mStartTimeInSeconds;
    }

    /**
     * This is null when the JSON has no trackingEvents key. LiveBeacons checks for that case
     * before iterating.
     */
    @Nullable
    public List<TrackingEvents> getTrackingEvents() {
        return mTrackingEvents;
    }

    /**
     * Builder for the JSON object.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {

        private double mDurationInSeconds;
        private double mStartTimeInSeconds;
        private List<TrackingEvents> mTrackingEvents;

        public Ads build() {
            return new Ads(this);
        }

        public Builder durationInSeconds(final double durationInSeconds) {
            mDurationInSeconds = durationInSeconds;
            return this;
        }

        public Builder startTimeInSeconds(final double startTimeInSeconds) {
            mStartTimeInSeconds = startTimeInSeconds;
            return this;
        }

        public Builder trackingEvents(@Nullable final List<TrackingEvents> trackingEvents) {
            mTrackingEvents = trackingEvents;
            return this;
        }
    }
}
