/*
 * Maps the integer stored for the streaming connection setting to a constant, and each constant to
 * a non-null MediaQuality. Unknown integers fall back to GOOD.
 */
package com.amazon.avod.settings;

import com.amazon.avod.media.MediaQuality;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum StreamingConnectionSetting {
    BEST(MediaQuality.HIGH, 0),
    BETTER(MediaQuality.MEDIUM, 1),
    GOOD(MediaQuality.LOW, 2),
    DATA_SAVER(MediaQuality.LOWEST, 3);

    private final MediaQuality mMediaQuality;
    private final int mValue;

    StreamingConnectionSetting(final MediaQuality mediaQuality, final int value) {
        mMediaQuality = Preconditions.checkNotNull(mediaQuality, "mediaQuality");
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static StreamingConnectionSetting fromInt(final int value) {
        final StreamingConnectionSetting[] streamingConnectionSettings = StreamingConnectionSetting.values();
        for (final StreamingConnectionSetting setting : streamingConnectionSettings) {
            if (setting.getValue() == value) {
                return setting;
            }
        }
        // An unmatched value, e.g. 9, yields GOOD, so fromInt never returns null.
        return GOOD;
    }

    @Nonnull
    public MediaQuality getMediaQuality() {
        return mMediaQuality;
    }
}
