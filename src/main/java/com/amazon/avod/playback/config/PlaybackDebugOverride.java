/*
 * Holds overrides in milliseconds for a live event's start time, duration and look-back duration.
 * Each defaults to -1 when its key has no value. One instance is created lazily through Holder and
 * returned by getInstance.
 */
package com.amazon.avod.playback.config;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * This configuration holds override values for the live event start time, duration and look-back duration.
 */
public class PlaybackDebugOverride extends MediaConfigBase {

    private final amazon.android.config.ConfigurationValue<Long> mLiveEventDurationMillis
            = newLongConfigValue("playback_liveEventDurationMillis", -1L);

    private final amazon.android.config.ConfigurationValue<Long> mLiveStartTimeMillis
            = newLongConfigValue("playback_liveEventStartTimeMillis", -1L);

    private final amazon.android.config.ConfigurationValue<Long> mLiveEventLookBackDurationMilliss
            = newLongConfigValue("playback_liveEventLookBackDurationMillis", -1L);

    public static PlaybackDebugOverride getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Unboxes the stored Long, so it returns -1 unless a value was configured.
     */
    public long getLiveEventDurationMillis() {
        return mLiveEventDurationMillis.getValue();
    }

    public long getLiveEventLookBackDurationMillis() {
        return mLiveEventLookBackDurationMilliss.getValue();
    }

    /**
     * Reads mLiveStartTimeMillis, whose key is playback_liveEventStartTimeMillis rather than the
     * field's name.
     */
    public long getLiveEventStartTimeMillis() {
        return mLiveStartTimeMillis.getValue();
    }

    private static class Holder {
        private static final PlaybackDebugOverride INSTANCE = new PlaybackDebugOverride();
    }
}
