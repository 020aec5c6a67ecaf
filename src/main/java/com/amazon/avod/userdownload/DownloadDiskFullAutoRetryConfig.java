package com.amazon.avod.userdownload;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.support.annotation.VisibleForTesting;

/**
 * Config options for a Download disk full auto retry
 */
public class DownloadDiskFullAutoRetryConfig extends ConfigBase {

    /**
     * Default is 300 * 1000 * 1000 = 300,000,000 bytes, which is a decimal 300 MB and not MiB. The
     * server can override it. The trailing L makes the product a long.
     */
    private final ConfigurationValue<Long> mDownloadDiskFullRetryThresholdBytes = newLongConfigValue(
            "downloadDiskFullRetryThreshold", 300 * 1000 * 1000L, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mIsAutoRetryEnabled = newBooleanConfigValue(
            "downloadDiskFullRetryEnabled", true, ConfigType.SERVER);

    @VisibleForTesting
    DownloadDiskFullAutoRetryConfig() {
        super("aiv.downloadDiskFullRetryThreshold");
    }

    public static DownloadDiskFullAutoRetryConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance() call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final DownloadDiskFullAutoRetryConfig INSTANCE = new DownloadDiskFullAutoRetryConfig();
    }

    /**
     * The threshold set for Download disk space size before it will retry the pending download.
     *
     * @return The threshold in bytes for triggering download retry when the device has space greater
     *         than it.
     */
    public long getDiskFullRetryThresholdBytes() {
        return mDownloadDiskFullRetryThresholdBytes.getValue();
    }

    /**
     * Whether the Download auto-retry is enabled.
     *
     * @return True if the Download auto-retry is allowed to attempt.
     */
    public boolean isEnabled() {
        return mIsAutoRetryEnabled.getValue();
    }
}
