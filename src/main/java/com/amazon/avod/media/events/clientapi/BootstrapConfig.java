package com.amazon.avod.media.events.clientapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * This object encapsulates the configuration parameters that Aloysius provides in the /bootstrap response.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonDeserialize(builder = BootstrapConfig.Builder.class)
public class BootstrapConfig {
    // the app instance ID sent along with each media report
    private final String mAppInstanceId;
    // batching - the batching configuration. When to send events out
    private final BatchConfig mBatching;
    // retry - the back-off strategy for failed requests.
    private final RetryConfig mRetry;

    /**
     * A field whose setter Jackson never calls stays null. Any of the three getters may return
     * null when the /bootstrap response omits that field.
     */
    private BootstrapConfig(Builder builder) {
        mAppInstanceId = builder.mAppInstanceId;
        mBatching = builder.mBatchConfig;
        mRetry = builder.mRetryConfig;
    }

    public String getAppInstanceId() {
        return mAppInstanceId;
    }

    public BatchConfig getBatching() {
        return mBatching;
    }

    public RetryConfig getRetry() {
        return mRetry;
    }

    /**
     * Builder that Jackson uses when parsing the /bootstrap response. The "withPrefix" option is empty because the
     * setters carry no prefix.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private String mAppInstanceId;
        /**
         * Unknown fields are ignored at this level by the class annotation. The nested BatchConfig
         * and RetryConfig classes carry no such annotation.
         */
        private BatchConfig mBatchConfig;
        private RetryConfig mRetryConfig;

        /**
         * An explicit JSON null throws here and fails the whole parse. A missing field only leaves
         * the value null.
         */
        public Builder appInstanceId(@Nonnull String appInstanceId) {
            mAppInstanceId = Preconditions.checkNotNull(appInstanceId, "appInstanceId");
            return this;
        }
        public Builder batching(@Nonnull BatchConfig batchConfig) {
            mBatchConfig = Preconditions.checkNotNull(batchConfig, "batchConfig");
            return this;
        }


        public BootstrapConfig build() {
            return new BootstrapConfig(this);
        }

        public Builder retry(@Nonnull RetryConfig retryConfig) {
            mRetryConfig = Preconditions.checkNotNull(retryConfig, "retryConfig");
            return this;
        }
    }  // end Builder
}
