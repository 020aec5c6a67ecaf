package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The root of the live tracking metadata JSON object: a list of avails, each holding ads with their
 * tracking events.
 */
@JsonDeserialize(builder = LiveAdTracking.Builder.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LiveAdTracking {
    /**
     * Null when the avails key is absent.
     */
    private final List<Avails> mAvails;

    private LiveAdTracking(final Builder builder) {
        mAvails = builder.mAvails;
    }

    /**
     * Callers must handle null.
     */
    @Nullable
    List<Avails> getAvails() {
        return mAvails;
    }

    /**
     * A builder class for the JSON object.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private List<Avails> mAvails;

        public Builder avails(@Nullable final List<Avails> avails) {
            mAvails = avails;
            return this;
        }

        public LiveAdTracking build() {
            return new LiveAdTracking(this);
        }
    }
}
