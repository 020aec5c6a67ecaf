/*
 * Supplies the Arcus remote-configuration settings from server config in the "aiv.ArcusConfig"
 * namespace: the config id and how often, in minutes, to refresh. A single instance is created
 * lazily through the holder class, while the package-private constructor lets tests build their
 * own.
 */
package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Configs for the RemoteConfigurationManager
 *
 */
public class RemoteConfigurationManagerConfig extends ConfigBase {
    /**
     * Field initializers run after the super constructor call, so the namespace is already set;
     * the default is 7 days, which is 10080 minutes.
     */
    private final ConfigurationValue<Long> mArcusRefreshTimeInMinutes = newLongConfigValue("ArcusTTL", TimeUnit.DAYS.toMinutes(7), ConfigType.SERVER);
    /**
     * The default is null, so getArcusConfigId returns null until the server supplies an id.
     */
    private final ConfigurationValue<String> mConfigId = newStringConfigValue("ArcusConfigId", null, ConfigType.SERVER);

    @VisibleForTesting
    RemoteConfigurationManagerConfig() {
        super("aiv.ArcusConfig");
    }

    /**
     * Note - this is instantiated with SingletonHolder to ensure lazy initialization
     */
    public static RemoteConfigurationManagerConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return The ConfigId for arcus
     */
    @Nullable
    public String getArcusConfigId() {
        return mConfigId.getValue();
    }

    /**
     * @return Refresh time for Arcus Config in Minutes
     */
    public long getArcusRefreshTimeInMinutes() {
        return mArcusRefreshTimeInMinutes.getValue();
    }

    private static class SingletonHolder {
        private static final RemoteConfigurationManagerConfig INSTANCE = new RemoteConfigurationManagerConfig();
    }
}
