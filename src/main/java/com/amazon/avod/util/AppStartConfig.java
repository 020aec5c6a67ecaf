package com.amazon.avod.util;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

/**
 * A class to store data across app starts.
 */
public class AppStartConfig extends ConfigBase {

    /**
     * One flag per signed-in state, both starting true and stored per account.
     */
    private final ConfigurationValue<Boolean> mFirstAppStartWithUser = newBooleanConfigValue("firstAppStartWithUser", true, ConfigType.ACCOUNT);
    private final ConfigurationValue<Boolean> mFirstAppStartWithoutUser = newBooleanConfigValue("firstAppStartWithoutUser", true, ConfigType.ACCOUNT);

    /**
     * Protected so it can be subclassed; getInstance always returns the holder's instance.
     */
    protected AppStartConfig() {
        super("AppStartConfig");
    }

    /**
     * @return SingleTon instance of AppStartConfig
     */
    public static AppStartConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ConfigurationValue<Boolean> whichConfig(final boolean hasUser) {
        return hasUser ? mFirstAppStartWithUser : mFirstAppStartWithoutUser;
    }

    /**
     * @return True when the given users value is true, in this signed status.
     */
    public boolean isFirstAppStartForSignedStatus(final boolean hasUser) {
        return whichConfig(hasUser).getValue();
    }

    /**
     * @return True when the initial user values are true.
     */
    public boolean isFirstStart() {
        // True only while neither signed-in state has been marked.
        return mFirstAppStartWithUser.getValue() && mFirstAppStartWithoutUser.getValue();
    }

    /**
     * Mark the given users value false for this signed state.
     * @param hasUser The signed state
     */
    public void markFirstAppStartForSignedStatus(final boolean hasUser) {
        // One-way: nothing in this class sets either flag back to true.
        whichConfig(hasUser).updateValue(false);
    }

    /**
     * Singleton holder. Initialization-on-demand of the holder on first
     * access is the idiom for lazy-loading Singletons that is threadsafe
     * and doesn't force locks on the getInstance() call.
     */
    private static class SingletonHolder {
        private static final AppStartConfig INSTANCE = new AppStartConfig();
    }

}
