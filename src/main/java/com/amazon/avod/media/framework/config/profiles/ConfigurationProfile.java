package com.amazon.avod.media.framework.config.profiles;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The device profile whose configuration values apply to this device, and the values recorded
 * from it.
 */
public interface ConfigurationProfile {
    /**
     * @return the name of the profile the device is in, or null if it is in none
     */
    @Nullable
    String getDeviceProfileName();

    /**
     * Records the profile's value of a configuration key.
     */
    void record(@Nonnull String configKey, @Nonnull String profileValue);

    /**
     * @return whether a value was recorded for the key
     */
    boolean containsKey(@Nonnull String configKey);

    /**
     * @return the recorded value of the key, or null if none was recorded
     */
    @Nullable
    String getConfigValue(@Nonnull String configKey);
}
