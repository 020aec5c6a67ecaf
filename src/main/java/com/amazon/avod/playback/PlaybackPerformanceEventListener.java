package com.amazon.avod.playback;

/**
 * Told when playback performs poorly, e.g. drops frames.
 */
public interface PlaybackPerformanceEventListener {
    void onLowPerformance(PlaybackPerformanceReport report);
}
