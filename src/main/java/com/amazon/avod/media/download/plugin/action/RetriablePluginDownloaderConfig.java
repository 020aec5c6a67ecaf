package com.amazon.avod.media.download.plugin.action;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Server settings for how a {@link RetriablePluginDownloader} retries a failed download and how
 * long it waits between tries.
 */
public class RetriablePluginDownloaderConfig extends MediaConfigBase {
    /**
     * The total number of downloads tried before giving up.
     */
    private final ConfigurationValue<Integer> mNumRetries = newIntConfigValue("plugin_downloadNumRetries", 3);

    private final TimeConfigurationValue mMinBackOff = newTimeConfigurationValue(
            "plugin_downloadMinBackOffMillis", TimeSpan.fromMilliseconds(1000), TimeUnit.MILLISECONDS);

    private final TimeConfigurationValue mMaxBackOff = newTimeConfigurationValue(
            "plugin_downloadMaxBackOffMillis", TimeSpan.fromMilliseconds(30000), TimeUnit.MILLISECONDS);

    /**
     * The factor each wait grows by over the one before.
     */
    private final ConfigurationValue<Float> mBackOffGrowthFactor =
            newFloatConfigValue("plugin_downloadBackOffGrowthFactor", 2.0f);

    private RetriablePluginDownloaderConfig() {
    }

    @Nonnull
    public static RetriablePluginDownloaderConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public int getNumRetries() {
        return mNumRetries.getValue();
    }

    @Nonnull
    public TimeSpan getMinBackOffMillis() {
        return mMinBackOff.getValue();
    }

    @Nonnull
    public TimeSpan getMaxBackOffMillis() {
        return mMaxBackOff.getValue();
    }

    public float getBackOffGrowthFactor() {
        return mBackOffGrowthFactor.getValue();
    }

    private static final class SingletonHolder {
        static final RetriablePluginDownloaderConfig INSTANCE = new RetriablePluginDownloaderConfig();
    }
}
