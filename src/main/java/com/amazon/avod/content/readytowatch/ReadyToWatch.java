package com.amazon.avod.content.readytowatch;

/**
 * Tells whether enough content is at hand to start or resume watching from a point in time.
 */
public interface ReadyToWatch {
    ReadyToWatchResult canResumeFromTimeInNanos(long timeInNanos);

    ReadyToWatchResult canStartWatchingFromTimeInNanos(long timeInNanos);
}
