package com.amazon.avod.playback;

/**
 * Told when an ad loads, plays, pauses and completes.
 */
public interface PlaybackAdStateChangeListener {
    void onAdPlaybackLoaded();

    void onAdPlaybackPlaying();

    void onAdPlaybackPaused();

    void onAdPlaybackCompleted();
}
