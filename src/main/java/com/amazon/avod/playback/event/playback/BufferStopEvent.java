/*
 * Marks the end of a buffering period with the caller's timestamp and whether the play head is in
 * the cached region at that moment.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

import javax.annotation.Nonnull;

/**
 * Playback Event indicating buffer stop.
 */
public class BufferStopEvent extends PlaybackEvent {
    private final boolean mIsInCachedRegion;

    public BufferStopEvent(@Nonnull final TimeSpan eventTimeStamp,
                           final boolean isInCachedRegion) {
        super(eventTimeStamp);
        mIsInCachedRegion = isInCachedRegion;
    }

    public boolean isInCachedRegion() {
        return mIsInCachedRegion;
    }
}
