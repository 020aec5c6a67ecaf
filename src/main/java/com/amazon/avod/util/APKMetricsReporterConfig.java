package com.amazon.avod.util;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

/**
 * Various flags helping us control the behavior of {@link APKMetricsReporter}.
 */
@VisibleForTesting
public class APKMetricsReporterConfig extends ConfigBase {
    /**
     * Returns "configNotSet" until the server supplies a value; use isDeviceTypeConfigSet to tell
     * the two apart.
     */
    private final ConfigurationValue<String> mDeviceTypeDescription =
        newStringConfigValue("deviceTypeDescription", "configNotSet", ConfigType.SERVER);

    /**
     * Internal flag that only setServerConfigsDownloaded changes; nothing here sets it back to
     * false.
     */
    private final ConfigurationValue<Boolean> mHasDownloadedServerConfigs =
        newBooleanConfigValue("hasDownloadedServerConfigs", false, ConfigType.INTERNAL);

    private APKMetricsReporterConfig() {
        super("APKMetricsReporterConfig");
    }

    public static APKMetricsReporterConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Determine whether the server configs have been marked as downloaded.
     *
     * @return true if the server configs were marked as downloaded, false otherwise
     */
    boolean areServerConfigsAvailable() {
        return mHasDownloadedServerConfigs.getValue();
    }


    @Nonnull
    public String getDeviceTypeDescription() {
        return mDeviceTypeDescription.getValue();
    }

    /** Whether there is a value for {@link #getDeviceTypeDescription()}. */
    boolean isDeviceTypeConfigSet() {
        // Reports whether a value has been stored, not whether the value differs from the default
        // string.
        return mDeviceTypeDescription.hasConfiguration();
    }

    public void setServerConfigsDownloaded() {
        mHasDownloadedServerConfigs.updateValue(true);
    }

    /**
     * Holder to implement lazy initialization for singleton
     */
    private static final class SingletonHolder {
        private static final APKMetricsReporterConfig INSTANCE = new APKMetricsReporterConfig();
    }
}
