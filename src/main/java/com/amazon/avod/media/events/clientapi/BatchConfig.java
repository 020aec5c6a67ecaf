package com.amazon.avod.media.events.clientapi;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import javax.annotation.Nullable;

/**
 * This object encapsulates Aloysius's batch configuration parameters.
 */
@JsonDeserialize(builder = BatchConfig.Builder.class)
public class BatchConfig {
    /**
     * Both values may be null, because the builder setters accept null and build() checks nothing.
     * Callers must handle a response that leaves out either field.
     */
    private final Long mPeriod;
    private final Integer mDepth;

    private BatchConfig(final Builder builder) {
        mPeriod = builder.mPeriod;
        mDepth = builder.mDepth;
    }

    public Integer getDepth() {
        return mDepth;
    }

    public Long getPeriod() {
        return mPeriod;
    }

    /**
     * Builder that Jackson uses when parsing the server response. The "withPrefix" option is empty because the
     * setters carry no prefix.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private Integer mDepth;
        private Long mPeriod;

        public BatchConfig build() {
            return new BatchConfig(this);
        }


        /**
         * With the empty prefix, Jackson maps a JSON "depth" field onto this setter, and a
         * "period" field onto period().
         */
        public Builder depth(@Nullable final Integer depth) {
            mDepth = depth;
            return this;
        }

        public Builder period(@Nullable final Long period) {
            mPeriod = period;
            return this;
        }
    }  // end Builder
}
