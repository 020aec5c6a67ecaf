package com.amazon.avod.media.playback.util;

import com.amazon.avod.media.TimeSpan;

/**
 * The window of a {@link SlidingWindowEventTracker}: how long it is, and how many events in it
 * are too many.
 */
public interface SlidingWindowConfig {
    TimeSpan getSlidingWindowLength();

    int getSlidingWindowThreshold();
}
