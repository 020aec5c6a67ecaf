package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

/**
 * Config related to enabling/disabling legacy service endpoints.
 *
 */
public class LegacyServiceClientConfig extends ConfigBase {

    private final ConfigurationValue<Boolean> mAreLegacyServiceCallsSupported;

    private LegacyServiceClientConfig() {
        super("LegacyServiceClientConfig");
        // Defaults to true, so legacy calls stay supported unless the server sends false.
        mAreLegacyServiceCallsSupported = newBooleanConfigValue("areLegacyServiceCallsSupported", true, ConfigType.SERVER);
    }

    /**
     * Note - this is instantiated with SingletonHolder to ensure lazy initialization
     */
    public static LegacyServiceClientConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return true if legacy service calls are supported
     */
    public boolean areLegacyServiceCallsSupported() {
        return mAreLegacyServiceCallsSupported.getValue();
    }

    /**
     * Holder idiom: the instance is created on the first getInstance() call, with thread-safe
     * initialization by the JVM.
     */
    private static class SingletonHolder {
        private static final LegacyServiceClientConfig INSTANCE = new LegacyServiceClientConfig();
    }
}
