package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import javax.annotation.Nonnull;

/**
 * Config class for managing shared preferences.
 */
public class SharedPreferencesConfig extends ConfigBase {
    /**
     * Server-controlled and off by default, so this behaviour changes only when the server sends
     * true.
     */
    private final ConfigurationValue<Boolean> mClearQueuedWorkOnSharedPreferencesApply =
            newBooleanConfigValue("clearQueuedWorkOnSharedPreferencesApply", false, ConfigType.SERVER);

    /**
     * Default constructor.
     */
    private SharedPreferencesConfig() {
        // The namespace is a fixed literal, so renaming or moving the class does not change the
        // keys it reads.
        super("com.amazon.avod.config.SharedPreferencesConfig");
    }

    /**
     * Singleton getter.
     *
     * @return The singleton instance for SharedPreferencesConfig.
     */
    public static final SharedPreferencesConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Whether queued work should be cleared when shared preferences changes are applied.
     *
     * @return true if queued work should be cleared on apply, false otherwise.
     */
    @Nonnull
    public boolean getClearQueuedWorkOnSharedPreferencesApply() {
        return mClearQueuedWorkOnSharedPreferencesApply.getValue();
    }

    /**
     * Singleton holder.
     */
    private static class SingletonHolder {
        /**
         * Created lazily on first getInstance() through class initialization.
         */
        private static final SharedPreferencesConfig INSTANCE = new SharedPreferencesConfig();
    }

}
