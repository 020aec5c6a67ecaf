/*
 * Records the end of a seek: the base event holds the event time, and this class adds the position
 * the seek aimed for and whether that position lay in cached content.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Playback Event indicating that a seek ended.
 */
public class SeekEndEvent extends PlaybackEvent {
    private final TimeSpan mTargetSeekTime;
    private final boolean mIsInCachedRegion;

    public SeekEndEvent(@Nonnull final TimeSpan eventTimeStamp,
                        @Nonnull final TimeSpan targetSeekTime,
                        final boolean isInCachedRegion) {
        super(eventTimeStamp);
        // A null target throws here, naming the argument, rather than surfacing later in
        // getTargetSeekTime.
        mTargetSeekTime = Preconditions.checkNotNull(targetSeekTime, "targetSeekTime");
        mIsInCachedRegion = isInCachedRegion;
    }

    @Nonnull
    public TimeSpan getTargetSeekTime() {
        return mTargetSeekTime;
    }

    public boolean isInCachedRegion() {
        return mIsInCachedRegion;
    }
}
