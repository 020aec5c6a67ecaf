package com.amazon.avod.clickstream.config;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.util.DataUnit;

import java.util.concurrent.TimeUnit;

/**
 * Server configuration of clickstream logging: whether events are logged, and how they are
 * batched, expired and retried.
 */
public class ClickstreamConfig extends ServerConfigBase {
    private final ConfigurationValue<Boolean> mIsEnabled = newBooleanConfigValue("clickstream_isEnabled", true);
    private final ConfigurationValue<Boolean> mIsEnabledOffline = newBooleanConfigValue("clickstream_isEnabledOffline", true);
    private final ConfigurationValue<Boolean> mShouldFlushOnInactive = newBooleanConfigValue("clickstream_flushOnInactive", true);
    private final ConfigurationValue<Long> mEventExpiryAgeMillis =
            newLongConfigValue("clickstream_eventExpiryAgeMillis", TimeUnit.DAYS.toMillis(7));
    private final ConfigurationValue<Long> mMaxBatchAgeMillis =
            newLongConfigValue("clickstream_maxBatchAgeMillis", TimeUnit.MINUTES.toMillis(15));
    private final ConfigurationValue<Float> mMaxBatchDataSizeKb =
            newFloatConfigValue("clickstream_maxBatchDataSizeKb", DataUnit.MEGABYTES.toKiloBytes(1.0F));
    private final ConfigurationValue<Integer> mMaxBatchSize = newIntConfigValue("clickstream_maxBatchSize", 20);
    private final ConfigurationValue<Integer> mMaxRetries = newIntConfigValue("clickstream_maxRetries", 3);
    private final ConfigurationValue<Long> mBackButtonMaxAgeMillis =
            newLongConfigValue("clickstream_backButtonMaxAgeMillis", TimeUnit.SECONDS.toMillis(2));

    private ClickstreamConfig() {
    }

    public static ClickstreamConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return true if clickstream events are logged at all
     */
    public boolean isEnabled() {
        return mIsEnabled.getValue();
    }

    /**
     * @return true if events are logged (and queued) while there is no data connection
     */
    public boolean isEnabledOffline() {
        return mIsEnabledOffline.getValue();
    }

    /**
     * @return true if queued events are sent when the app becomes inactive
     */
    public boolean shouldFlushOnInactive() {
        return mShouldFlushOnInactive.getValue();
    }

    /**
     * @return the age at which an event that was not sent yet is dropped
     */
    public long getEventExpiryAgeMillis() {
        return mEventExpiryAgeMillis.getValue();
    }

    /**
     * @return the age at which a batch is sent whatever its size
     */
    public long getMaxBatchAgeMillis() {
        return mMaxBatchAgeMillis.getValue();
    }

    public float getMaxBatchDataSizeKb() {
        return mMaxBatchDataSizeKb.getValue();
    }

    /**
     * @return the number of events at which a batch is sent
     */
    public int getMaxBatchSize() {
        return mMaxBatchSize.getValue();
    }

    /**
     * @return the number of times a failed batch is sent again
     */
    public int getMaxRetries() {
        return mMaxRetries.getValue();
    }

    /**
     * @return the age beyond which a ref marker mailed for the back button is no longer used
     */
    public long getBackButtonMaxAgeMillis() {
        return mBackButtonMaxAgeMillis.getValue();
    }

    private static final class SingletonHolder {
        private static final ClickstreamConfig INSTANCE = new ClickstreamConfig();
    }
}
