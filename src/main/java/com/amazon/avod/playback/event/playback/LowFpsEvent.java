/*
 * Reports a stretch where the rendered video covered less time than the real clock did, with both
 * durations and how many such intervals came in a row.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Playback Event indicating that fewer frames were rendered than real time passed, for some intervals in a row.
 */
public class LowFpsEvent extends PlaybackEvent {
    private final TimeSpan mRenderedDuration;
    private final TimeSpan mRealtimeDuration;
    private final int mConsecutiveCount;

    public LowFpsEvent(@Nonnull final TimeSpan eventTimeStamp,
                       @Nonnull final TimeSpan renderedDuration,
                       @Nonnull final TimeSpan realtimeDuration,
                       final int consecutiveCount) {
        super(eventTimeStamp);
        // Both durations are required; null throws NullPointerException naming the parameter.
        mRenderedDuration = Preconditions.checkNotNull(renderedDuration, "renderedDuration");
        mRealtimeDuration = Preconditions.checkNotNull(realtimeDuration, "realtimeDuration");
        mConsecutiveCount = consecutiveCount;
    }

    @Nonnull
    public TimeSpan getRenderedDuration() {
        return mRenderedDuration;
    }

    @Nonnull
    public TimeSpan getRealtimeDuration() {
        return mRealtimeDuration;
    }

    /**
     * Readers compare the two durations: 800 ms rendered over 1000 ms of real time means frames
     * covered only 80% of the elapsed time, and this count tells how many intervals in a row fell
     * short.
     */
    public int getConsecutiveCount() {
        return mConsecutiveCount;
    }
}
