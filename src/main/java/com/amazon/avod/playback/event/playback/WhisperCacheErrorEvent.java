package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Whisper Cache Errors
 */
public class WhisperCacheErrorEvent extends PlaybackErrorEvent {

    /**
     * @param eventTime the time the event was sent
     * @param exception the Media Exception
     * @param assetId the Asset ID
     * @param bitRate the bitrate
     * @param errorName the error name
     */
    @VisibleForTesting
    public WhisperCacheErrorEvent(
                @Nonnull final TimeSpan eventTime,
                @Nonnull final MediaException exception,
                @Nullable final String assetId,
                final int bitRate,
                final String errorName) {
        // All arguments are forwarded unchanged.
        super(eventTime, exception, assetId, bitRate, errorName);
    }

    /**
     * Always retriable, whatever the wrapped exception is.
     */
    @Override
    public boolean isRetriable() {
        return true;
    }

    /**
     * Always true; every error of this type is reported as a pre-cache error.
     */
    public boolean isPreCache() {
        return true;
    }
}
