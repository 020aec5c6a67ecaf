package com.amazon.avod.playback.config;

/**
 * Configuration values related to the playback client handling of live key rotation.
 */
public class LiveKeyRotationConfig extends amazon.android.config.ServerConfigBase {

    /**
     * Default upper bound is 7000 ms, that is 7 seconds, for the restart delay after a live key
     * rotation.
     */
    private final amazon.android.config.ConfigurationValue<Long> mMaxLiveKeyRotationRestartDelayMillis = newLongConfigValue(
            "liveKeyRotation_maxLiveKeyRotationRestartDelayMillis",
            7000L);

    //Prevent direct instantiation from external classes
    private LiveKeyRotationConfig() {
    }

    public static final LiveKeyRotationConfig getInstance() {
        // The instance is built on the first call through the holder class.
        return SingletonHolder.INSTANCE;
    }

    public long getMaxLiveKeyRotationRestartDelayMillis() {
        return mMaxLiveKeyRotationRestartDelayMillis.getValue();
    }

    private static final class SingletonHolder {
        private static final LiveKeyRotationConfig INSTANCE = new LiveKeyRotationConfig();
    }
}
