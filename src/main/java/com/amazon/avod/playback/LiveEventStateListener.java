package com.amazon.avod.playback;

/**
 * Told when a live event ends.
 */
public interface LiveEventStateListener {
    void onEventEnd();
}
