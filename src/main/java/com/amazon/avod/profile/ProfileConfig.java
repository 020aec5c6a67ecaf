/*
 * Holds the profile feature flag in a single lazily created config object obtained through
 * getInstance, along with fixed avatar width and height limits.
 */
package com.amazon.avod.profile;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

/**
 * Config entries specific to profiles
 */
public class ProfileConfig extends ConfigBase {

    public static final int AVATAR_URL_MAX_WIDTH = 140;
    public static final int AVATAR_URL_MAX_HEIGHT = 140;
    /**
     * The nested holder makes the JVM build the instance on the first getInstance call, once and
     * thread-safely, by class initialization rules.
     */
    private static final class SingletonHolder {
        public static final ProfileConfig INSTANCE = new ProfileConfig();
    }

    /**
     * Registered as an internal config value named profileEnabled, which reads false when nothing
     * has been stored.
     */
    private final ConfigurationValue<Boolean> mProfileEnabled = newBooleanConfigValue("profileEnabled", false, ConfigType.INTERNAL);

    /**
     * Private, so getInstance is the only way to reach the shared instance.
     */
    private ProfileConfig() {
        super("ProfileConfig");
    }

    public static ProfileConfig getInstance() {
        return ProfileConfig.SingletonHolder.INSTANCE;
    }

    public boolean isProfileFeatureEnabled() {
        return mProfileEnabled.getValue();
    }

    public void setProfileFeatureEnabled(final boolean enabled) {
        mProfileEnabled.updateValue(enabled);
    }
}
