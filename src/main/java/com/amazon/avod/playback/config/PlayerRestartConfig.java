/*
 * Exposes two server-side boolean switches for player restart, both on by default, through one
 * lazily created instance.
 */
package com.amazon.avod.playback.config;

public class PlayerRestartConfig extends amazon.android.config.ServerConfigBase {

    private final amazon.android.config.ConfigurationValue<Boolean> mIsUTCBasedLiveRestartEnabled
            = newBooleanConfigValue("player_utcBasedRestart", true);

    private final amazon.android.config.ConfigurationValue<Boolean> mIsPlayerRestartPmetReportingPivotsEnabled
            = newBooleanConfigValue("playback_playerRestartPmetReportingPivotsEnabled", true);

    /**
     * With the constructor private, SingletonHolder is the only creator, so getInstance always
     * returns the same object.
     */
    private PlayerRestartConfig() {}

    public static PlayerRestartConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean isPlayerRestartPmetReportingPivotsEnabled() {
        return mIsPlayerRestartPmetReportingPivotsEnabled.getValue();
    }

    public boolean isUTCBasedRestartEnabled() {
        return mIsUTCBasedLiveRestartEnabled.getValue();
    }

    /**
     * The JVM initializes this on the first getInstance call, which defers registering the two
     * values until then.
     */
    private static final class SingletonHolder {
        private static final PlayerRestartConfig INSTANCE = new PlayerRestartConfig();
    }
}
