package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;

/**
 * Told when playback starts, stops, pauses, resumes and seeks.
 */
public interface PlaybackStateEventListener {
    void onStart(PlaybackEventContext context);

    void onStop(PlaybackEventContext context);

    void onPause(PlaybackEventContext context);

    void onResume(PlaybackEventContext context);

    /**
     * @param position the position being seeked to
     */
    void onSeekStart(TimeSpan position, PlaybackEventContext context);

    void onSeekEnd(PlaybackEventContext context);
}
