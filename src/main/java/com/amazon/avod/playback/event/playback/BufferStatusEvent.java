/*
 * Carries a buffering progress value and two cached-region flags, one for before and one for now.
 * Comparing the flags tells a listener whether playback just crossed into or out of the cached
 * region.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

import javax.annotation.Nonnull;

/**
 * Playback Event telling how full the buffer is while buffering, and whether playback left or entered the cached region.
 */
public class BufferStatusEvent extends PlaybackEvent {
    private final float mProgressPercent;
    private final boolean mWasInCachedRegion;
    private final boolean mIsNowInCachedRegion;

    public BufferStatusEvent(@Nonnull final TimeSpan eventTimeStamp,
                             final float progressPercent,
                             final boolean wasInCachedRegion,
                             final boolean isNowInCachedRegion) {
        super(eventTimeStamp);
        mProgressPercent = progressPercent;
        mWasInCachedRegion = wasInCachedRegion;
        mIsNowInCachedRegion = isNowInCachedRegion;
    }

    public float getProgressPercent() {
        return mProgressPercent;
    }

    public boolean wasInCachedRegion() {
        return mWasInCachedRegion;
    }

    /**
     * Equal flags mean no crossing; false before and true now means playback entered the cached
     * region, and the reverse means it left.
     */
    public boolean isNowInCachedRegion() {
        return mIsNowInCachedRegion;
    }
}
