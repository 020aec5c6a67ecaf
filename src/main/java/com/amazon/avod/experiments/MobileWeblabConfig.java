package com.amazon.avod.experiments;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

/**
 * Config class to hold server config flags to control whether Weblabs are running or not.
 */
public class MobileWeblabConfig extends ServerConfigBase {

    /**
     * The JVM creates the holder's instance on the first getInstance call, which makes creation
     * lazy and thread-safe without locking.
     */
    private static class SingletonHolder {
        private static final MobileWeblabConfig INSTANCE = new MobileWeblabConfig();
    }

    MobileWeblabConfig() {
    }

    /**
     * @return the instance of MobileWeblabConfig.
     */
    public static MobileWeblabConfig getInstance() {
        return MobileWeblabConfig.SingletonHolder.INSTANCE;
    }
    
    /**
     * Defaults to true, so Weblabs run unless server config turns this kill switch off.
     */
    private final ConfigurationValue<Boolean> mEnableMobileWeblab = newBooleanConfigValue("experiment_enableMobileWeblab", true);

    /** Enables or disables Weblabs functionality.
     *  Set to false for a kill switch.
     *
     * @return true to enable Weblabs or false to disable Weblabs
     */
    public boolean getEnableMobileWeblab() {
        return mEnableMobileWeblab.getValue();
    }
}
