package com.amazon.avod.playback;

import javax.annotation.Nullable;

/**
 * Told when a playback session starts and stops buffering.
 */
public interface PlaybackSessionBufferEventListener {
    void onBufferEnd(PlaybackBufferEventType bufferEventType, PlaybackEventContext playbackEventContext);

    void onBufferProgress(float percentComplete);

    void onBufferStart(PlaybackBufferEventType bufferEventType, PlaybackEventContext playbackEventContext, @Nullable String message);
}
