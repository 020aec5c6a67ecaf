/*
 * Supplies one shared download config for background downloads, where only the maximum number of
 * concurrent requests comes from its own configuration value (default 5) and all other settings
 * come from WebLabDownloadConfig.
 */
package com.amazon.avod.dash.config.downloadtogo;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.dash.config.weblab.WebLabDownloadConfig;

public class BackgroundDownloadConfig extends WebLabDownloadConfig implements DownloadConfig {
    private final ConfigurationValue<Integer> mMaxConcurrentRequests;

    // Singleton
    private BackgroundDownloadConfig() {
        mMaxConcurrentRequests = newIntConfigValue("playback_dashBackgroundDownloadMaxConcurrentRequests", 5);
    }

    /**
     * The holder class is initialised only when getInstanceForBackgroundDownload first touches it,
     * so the instance is created lazily, and the JVM's class-initialisation locking makes that
     * first creation happen once.
     */
    private static class SingletonHolder {
        private static BackgroundDownloadConfig INSTANCE = new BackgroundDownloadConfig();
    }

    public static final BackgroundDownloadConfig getInstanceForBackgroundDownload() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public int getMaxConcurrentRequests() {
        return mMaxConcurrentRequests.getValue();
    }
}
