package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import javax.annotation.Nullable;

/**
 * An element in the live tracking metadata JSON object.  This acts as a general container object as it has no real information about the ads or
 * tracking events within.
 */
@JsonDeserialize(builder = Avails.Builder.class)
@JsonIgnoreProperties(ignoreUnknown = true)
class Avails {

    /**
     * The ads list is null when its key is absent. The durations default to 0.0 in that case.
     */
    private final List<Ads> mAds;
    private final double mDurationInSeconds;
    private final double mStartTimeInSeconds;

    private Avails(final Builder builder) {
        mAds = builder.mAds;
        mDurationInSeconds = builder.mDurationInSeconds;
        mStartTimeInSeconds = builder.mStartTimeInSeconds;
    }

    /**
     * Callers must handle null. LiveBeacons skips an avail whose ads are null.
     */
    @Nullable
    public List<Ads> getAds() {
        return mAds;
    }

    /**
     * A builder class for the JSON object.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {

        private List<Ads> mAds;
        private double mDurationInSeconds;
        private double mStartTimeInSeconds;

        public Builder ads(@Nullable final List<Ads> ads) {
            mAds = ads;
            return this;
        }

        public Avails build() {
            return new Avails(this);
        }

        public Builder durationInSeconds(final double durationInSeconds) {
            mDurationInSeconds = durationInSeconds;
            return this;
        }

        public Builder startTimeInSeconds(final double startTimeInSeconds) {
            mStartTimeInSeconds = startTimeInSeconds;
            return this;
        }
    }
}
