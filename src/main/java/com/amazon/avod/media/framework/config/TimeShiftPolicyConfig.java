/*
 * Exposes eight server-config boolean switches for player controls, all defaulting to true,
 * through one lazily created shared instance. They come in pairs for player control, play/pause,
 * seek forward and seek backward, with one default flag and one override flag in each pair.
 * Getters only read the matching value on each call. This class does not combine a default with
 * its override, so that choice is left to callers.
 */
package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import android.support.annotation.VisibleForTesting;

public class TimeShiftPolicyConfig extends ServerConfigBase {

    /**
     * Holder idiom: the single instance is created when getInstance first touches this class.
     */
    private static final class SingletonHolder {
        private static final TimeShiftPolicyConfig INSTANCE = new TimeShiftPolicyConfig();

        private SingletonHolder() {}
    }

    /**
     * Default flags are keyed without 'Override' and are returned by the getters whose names lack
     * 'OverrideKey'.
     */
    private final ConfigurationValue<Boolean> mIsPlayerControlDefaultKeyEnabled =
            newBooleanConfigValue("playback_isPlayerControlEnabled", true);
    private final ConfigurationValue<Boolean> mIsPlayPauseDefaultKeyEnabled =
            newBooleanConfigValue("playback_isPlayPauseEnabled", true);
    private final ConfigurationValue<Boolean> mIsSeekForwardDefaultKeyEnabled =
            newBooleanConfigValue("playback_isSeekForwardEnabled", true);
    private final ConfigurationValue<Boolean> mIsSeekBackwardDefaultKeyEnabled =
            newBooleanConfigValue("playback_isSeekBackwardEnabled", true);

    /**
     * Override flags are kept under separate keys, so each can be set on the server apart from its
     * default counterpart.
     */
    private final ConfigurationValue<Boolean> mIsPlayerControlOverrideKeyEnabled =
            newBooleanConfigValue("playback_isPlayerControlOverrideEnabled", true);
    private final ConfigurationValue<Boolean> mIsPlayPauseOverrideKeyEnabled =
            newBooleanConfigValue("playback_isPlayPauseOverrideEnabled", true);
    private final ConfigurationValue<Boolean> mIsSeekForwardOverrideKeyEnabled =
            newBooleanConfigValue("playback_isSeekForwardOverrideEnabled", true);
    private final ConfigurationValue<Boolean> mIsSeekBackwardOverrideKeyEnabled =
            newBooleanConfigValue("playback_isSeekBackwardOverrideEnabled", true);

    /**
     * Package-private so tests can build their own instance instead of the shared one.
     */
    @VisibleForTesting
    TimeShiftPolicyConfig() {
    }

    public static TimeShiftPolicyConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean isPlayPauseEnabled() {
        return mIsPlayPauseDefaultKeyEnabled.getValue();
    }

    public boolean isPlayPauseOverrideKeyEnabled() {
        return mIsPlayPauseOverrideKeyEnabled.getValue();
    }

    public boolean isPlayerControlEnabled() {
        return mIsPlayerControlDefaultKeyEnabled.getValue();
    }

    public boolean isPlayerControlOverrideKeyEnabled() {
        return mIsPlayerControlOverrideKeyEnabled.getValue();
    }

    public boolean isSeekBackwardEnabled() {
        return mIsSeekBackwardDefaultKeyEnabled.getValue();
    }

    public boolean isSeekBackwardOverrideKeyEnabled() {
        return mIsSeekBackwardOverrideKeyEnabled.getValue();
    }

    public boolean isSeekForwardEnabled() {
        return mIsSeekForwardDefaultKeyEnabled.getValue();
    }

    public boolean isSeekForwardOverrideKeyEnabled() {
        return mIsSeekForwardOverrideKeyEnabled.getValue();
    }
}
