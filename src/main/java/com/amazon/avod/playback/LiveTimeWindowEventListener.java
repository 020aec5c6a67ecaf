package com.amazon.avod.playback;

/**
 * Told when the seekable window of a live stream is restricted.
 */
public interface LiveTimeWindowEventListener {
    void onTimeWindowRestricted(long durationMillis);
}
