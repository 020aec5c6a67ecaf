package com.amazon.avod.media.drm;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Configuration values for MediaDrm-specific values.
 */
public class MediaDrmConfig  extends MediaConfigBase {

    private final TimeConfigurationValue mWidevineMaxRestoreKeysTime;
    private final ConfigurationValue<Boolean> mGenerateCryptoInfoForClearSamples;
    private final ConfigurationValue<Boolean> mPreLoadMediaDrmOnStartup;
    private final ConfigurationValue<Boolean> mIsMediaDrmMultiSessionEnabled;

    private MediaDrmConfig() {
        // Defaults to 1000 ms when no value is configured.
        mWidevineMaxRestoreKeysTime = newTimeConfigurationValue("widevine_maxRestoreKeysMillis",
                TimeSpan.fromMilliseconds(1_000L), TimeUnit.MILLISECONDS);

        // Off by default, so by default samples without encryption info get no CryptoInfo.
        mGenerateCryptoInfoForClearSamples = newBooleanConfigValue("mediadrm_generateCryptoInfoForClearSamples", false);

        // On by default.
        mPreLoadMediaDrmOnStartup = newBooleanConfigValue("mediadrm_preLoadMediaDrmOnStartup", true);

        // Multi-session support is off by default.
        mIsMediaDrmMultiSessionEnabled = newBooleanConfigValue("mediadrm_multiSessionEnabled_2", false);
    }

    /**
     * The holder class creates the instance on the first getInstance call, and the JVM's class
     * initialization makes that thread-safe.
     */
    private static final class SingletonHolder {
        public static final MediaDrmConfig INSTANCE = new MediaDrmConfig();
    }

    public static MediaDrmConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return The max amount of time Drm.restoreKeys is allowed to take before being considered a failure.
     */
    @Nonnull
    public TimeSpan getWidevineMaxRestoreKeysTime() {
        return mWidevineMaxRestoreKeysTime.getValue();
    }
    
    /**
     * @return true if MediaDrm is multi-session aware and false otherwise.
     */
    public boolean isMediaDrmMultiSessionEnabled() {
        return mIsMediaDrmMultiSessionEnabled.getValue();
    }
    
    
    /**
     * @return true if the crypto session should generate CryptoInfo for clear samples.
     */
    public boolean shouldGenerateCryptoInfoForClearSamples() {
        return mGenerateCryptoInfoForClearSamples.getValue();
    }

    /**
     * @return true if MediaDrm should be pre loaded on startup.
     */
    public boolean shouldPreLoadMediaDrmOnStartup() {
        return mPreLoadMediaDrmOnStartup.getValue();
    }

}
