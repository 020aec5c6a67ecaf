/*
 * Receives the audio and video quality changes of a playback, along with switches into and out of
 * high dynamic range.
 */
package com.amazon.avod.playback;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;

/**
 * Told when the audio or video quality being played changes.
 */
public interface PlaybackQualityChangedEventListener {
    /**
     * Both quality callbacks pass an int constraint quality and a PlaybackEventContext, which
     * holds the playhead position in milliseconds and the player type at the moment of the change.
     */
    void onAudioQualityChanged(int constraintQuality, AudioFormat audioFormat, PlaybackEventContext context);

    void onVideoQualityChanged(int constraintQuality,
                               VideoResolution actualResolution,
                               VideoResolution[] possibleResolutions,
                               PlaybackEventContext context);

    void onDynamicRangeChange(boolean isUsingHighDynamicRange);
}
