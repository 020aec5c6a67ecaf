/*
 * Exposes whether Ultra HD offers are enabled as a boolean setting under its own namespace,
 * through one lazily created shared instance.
 */
package com.amazon.avod.uhd;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;

/**
 * Configuration for Ultra HD offer settings.
 */
public class UltraHdConfig extends ConfigBase {
    private static final String LOCAL_NAMESPACE = "com.amazon.avod.uhd";

    /**
     * Resolved through the third-party configuration profile from the named key, with the given
     * per-profile default string read by the boolean result parser. asConfigValue adapts it to the
     * ConfigurationValue that the getter reads.
     */
    private final ConfigurationValue<Boolean> mUhdOffersEnabled = new WhitelistBlacklistAvailabilityProfileConfig<>(
            "ultra_hd_config_offers_enabled",
            ThirdPartyConfigurationProfile.getInstance(),
            "HD:true;HDR:true;UHD_HDR:true",
            false,
            ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
            false).asConfigValue();

    private UltraHdConfig() {
        super(LOCAL_NAMESPACE);
    }

    /**
     * @return whether ultra hd offers are enabled or not.
     */
    public boolean getUhdOffersEnabled() { return mUhdOffersEnabled.getValue(); }

    public static final UltraHdConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization ensures only one is created.
     */
    private static final class SingletonHolder {
        private static final UltraHdConfig INSTANCE = new UltraHdConfig();

        private SingletonHolder() {}
    }
}
