package com.amazon.avod.media.ads.internal.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.VideoQualityConfig;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;

/**
 * Ads configuration that inherits {@link VideoQualityConfig}. To make changes in config values
 * used by both, update {@link VideoQualityConfig}.
 */
public class AdQualityConfig extends VideoQualityConfig {

    /**
     * Passed to the parent so that shared VideoQualityConfig values are looked up under the ads
     * namespace.
     */
    protected static final String PREFIX = "ads";

    private static AdQualityConfig INSTANCE = null;


    /**
     * Increases the Ad CBR by some % (set in config) to "protect" against the variation in CBR stream.
     * Always use {@link AdQualityConfig#getBitratePaddingPercentage()} to fetch this value.
     */
    private final ConfigurationValue<Float> mBitratePaddingPercentage = newFloatConfigValue("ads_bitratePaddingPercentage", 0.20f);


    private AdQualityConfig(final DeviceConfiguration deviceConfig) {
        super(deviceConfig, PREFIX);
    }

    /**
     * Returns the singleton instance of AdQualityConfig.
     */
    public static AdQualityConfig getInstance(final DeviceConfiguration deviceConfig) {
        // Locking on the class means concurrent first calls build only one instance. The
        // deviceConfig passed on any later call is ignored.
        synchronized (AdQualityConfig.class) {
            if (INSTANCE == null) {
                INSTANCE = new AdQualityConfig(deviceConfig);
            }

            return INSTANCE;
        }
    }

    /**
     * Multiplication factor to be used for calculating a padded average CBR.
     * A value of 0.20f means to pad a bitrate by 20%.
     */
    public float getBitratePaddingPercentage() {
        // With the default 0.20, a 1,000 kbps CBR would be padded to 1,200 kbps.
        return mBitratePaddingPercentage.getValue();
    }

}
