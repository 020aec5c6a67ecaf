/*
 * Holds three optional integer retry settings read from server JSON through its builder, unchanged
 * once built; any setting absent from the input stays null.
 */
package com.amazon.avod.media.events.clientapi;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import javax.annotation.Nullable;

/**
 * This object encapsulates Aloysius's retry configuration parameters.
 */
@JsonDeserialize(builder = RetryConfig.Builder.class)
public class RetryConfig {
    private final Integer mModifier;
    private final Integer mMax;
    private final Integer mJitter;

    /**
     * Copies the builder's values, so later builder calls do not alter an instance already built.
     */
    private RetryConfig(final Builder builder) {
        mModifier = builder.mModifier;
        mMax = builder.mMax;
        mJitter = builder.mJitter;
    }

    /**
     * May return null, as may the other two getters, when the field was missing or explicitly null
     * in the response; callers must check before unboxing.
     */
    public Integer getJitter() {
        return mJitter;
    }

    public Integer getMax() {
        return mMax;
    }

    public Integer getModifier() {
        return mModifier;
    }


    /**
     * Builder that Jackson uses when parsing the server response. The "withPrefix" option is empty because the
     * setters carry no prefix.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        /**
         * All three start as null, so build() succeeds even when no setter was called.
         */
        private Integer mJitter;
        private Integer mMax;
        private Integer mModifier;

        public RetryConfig build() {
            return new RetryConfig(this);
        }

        public Builder jitter(@Nullable final Integer jitter) {
            mJitter = jitter;
            return this;
        }

        public Builder max(@Nullable final Integer max) {
            mMax = max;
            return this;
        }

        public Builder modifier(@Nullable final Integer modifier) {
            mModifier = modifier;
            return this;
        }
    }  // end Builder

}
