package com.amazon.avod.playback;

/**
 * Told of the position being played.
 */
public interface PlaybackTimeDataEventListener {
    /**
     * @param nowPlayingTime the position being played, in milliseconds
     */
    void onTimeDataChange(long nowPlayingTime);
}
