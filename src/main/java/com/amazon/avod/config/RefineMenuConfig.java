package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import javax.annotation.Nonnull;

/**
 * Provides configuration for the refine menu
 */
public class RefineMenuConfig extends ConfigBase {
    private final ConfigurationValue<String> mRefineMenuCCLanguage;

    /**
     * Note - this is instantiated with SingletonHolder to ensure lazy initialization
     */
    private RefineMenuConfig() {
        // The namespace is the fully qualified class name.
        super("com.amazon.avod.config.RefineMenuConfig");
        // When the server supplies no value, the caption language falls back to "en-US".
        mRefineMenuCCLanguage = newStringConfigValue("refineMenuCCLanguage", "en-US", ConfigType.SERVER);
    }

    /**
     * Access to the instance of this singleton
     */
    public static final RefineMenuConfig getInstance() { return SingletonHolder.INSTANCE; }

    /**
     * Returns the closed caption setting to apply for the customer.
     * @return A language tag string, e.g. en-US
     */
    @Nonnull
    public String getClosedCaptionLanguage() {
        // Returns the server value if one is set, otherwise the "en-US" default.
        return mRefineMenuCCLanguage.getValue();
    }

    /**
     * Handles lazy initialization of this singleton
     */
    private static class SingletonHolder {
        private static final RefineMenuConfig INSTANCE = new RefineMenuConfig();
    }
}
