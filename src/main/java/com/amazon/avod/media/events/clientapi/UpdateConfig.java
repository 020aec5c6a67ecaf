package com.amazon.avod.media.events.clientapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * This object encapsulates the configuration parameters that Aloysius provides in the Events response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = UpdateConfig.Builder.class)
public class UpdateConfig {

    // retry - the back-off strategy for failed requests.
    private final RetryConfig mRetry;
    // batching - the batching configuration. When to send events out
    private final BatchConfig mBatching;

    /**
     * As with BootstrapConfig, fields missing from the Events response stay null, so both getters
     * may return null.
     */
    private UpdateConfig(Builder builder) {
        mBatching = builder.mBatchConfig;
        mRetry = builder.mRetryConfig;
    }

    public BatchConfig getBatching() {
        return mBatching;
    }

    public RetryConfig getRetry() {
        return mRetry;
    }

    /**
     * Builder that Jackson uses when parsing the Events response. The "withPrefix" option is empty because the
     * setters carry no prefix.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private BatchConfig mBatchConfig;
        private RetryConfig mRetryConfig;

        /**
         * An explicit JSON null throws here and fails parsing of the whole Events response, unlike
         * an absent field, which leaves null.
         */
        public Builder batching(@Nonnull BatchConfig batchConfig) {
            mBatchConfig = Preconditions.checkNotNull(batchConfig, "batchConfig");
            return this;
        }

        public UpdateConfig build() {
            return new UpdateConfig(this);
        }


        public Builder retry(@Nonnull RetryConfig retryConfig) {
            mRetryConfig = Preconditions.checkNotNull(retryConfig, "retryConfig");
            return this;
        }
    }  // end Builder
}
