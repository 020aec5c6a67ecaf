/*
 * Records the start of a seek: the base time stamp is the position left, and this class adds the
 * target position and whether it lies in cached content, the same pair that SeekEndEvent carries.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Playback Event indicating that a seek started; its time stamp is the position seeked from.
 */
public class SeekStartEvent extends PlaybackEvent {
    private final TimeSpan mTargetTime;
    private final boolean mIsInCachedRegion;

    public SeekStartEvent(@Nonnull final TimeSpan eventTimeStamp,
                          @Nonnull final TimeSpan targetTime,
                          final boolean isInCachedRegion) {
        super(eventTimeStamp);
        // Rejects a null target at construction, so getTargetTime never returns null.
        mTargetTime = Preconditions.checkNotNull(targetTime, "targetTime");
        mIsInCachedRegion = isInCachedRegion;
    }

    @Nonnull
    public TimeSpan getTargetTime() {
        return mTargetTime;
    }

    public boolean isInCachedRegion() {
        return mIsInCachedRegion;
    }
}
