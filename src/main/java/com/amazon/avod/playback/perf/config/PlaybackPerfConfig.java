/*
 * Exposes one server-configured boolean that switches the playback perf utilities on or off,
 * through a single lazily created shared instance.
 */
package com.amazon.avod.playback.perf.config;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import javax.annotation.Nonnull;

/**
 * PlaybackPerfConfig contains knobs to disable/enable the perf utilities.
 */
public class PlaybackPerfConfig extends ServerConfigBase {

    /**
     * Defaults to false, so perf stays off unless the configuration supplies
     * playback_isPerfEnabled.
     */
    private final ConfigurationValue<Boolean> mIsPlaybackPerfEnabled =
            newBooleanConfigValue("playback_isPerfEnabled", false);

    private PlaybackPerfConfig() { }

    /** Singleton bill pugh method thread safe with no synchronization. */
    @Nonnull
    public static PlaybackPerfConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static final class SingletonHolder {
        /**
         * Built once, on the first getInstance call, when the JVM initializes this holder class.
         */
        private static final PlaybackPerfConfig INSTANCE = new PlaybackPerfConfig();

        private SingletonHolder() {
        }
    }

    public boolean isPlaybackPerfEnabled() {
        return mIsPlaybackPerfEnabled.getValue();
    }
}
