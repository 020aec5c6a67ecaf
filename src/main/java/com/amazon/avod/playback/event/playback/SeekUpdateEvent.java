/*
 * Records a change of seek target: the previous and the new seek position, each paired with a flag
 * telling whether that position lay in a cached region. Only the event time goes to the
 * PlaybackEvent superclass, with no session id.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * This event is sent when a seek target is updated.
 */
public class SeekUpdateEvent extends PlaybackEvent {
    private final TimeSpan mOldSeekTime;
    private final boolean  mOldInCachedRegion;
    private final TimeSpan mNewSeekTime;
    private final boolean  mNewInCachedRegion;
    
    /**
     * Constructs the event; the old and new seek times must not be null.
     */
    public SeekUpdateEvent(final TimeSpan eventTime,
                           @Nonnull final TimeSpan oldSeekTime,
                           final boolean oldInCachedRegion,
                           @Nonnull final TimeSpan newSeekTime,
                           final boolean newInCachedRegion) {
        super(eventTime);
        
        // Both seek times are checked for null; the cached-region flags are primitives and need no
        // check.
        mOldSeekTime = Preconditions.checkNotNull(oldSeekTime);
        mOldInCachedRegion = oldInCachedRegion;
        mNewSeekTime = Preconditions.checkNotNull(newSeekTime);
        mNewInCachedRegion = newInCachedRegion;
    }

    @Nonnull
    public TimeSpan getNewSeekTime() {
        return mNewSeekTime;
    }

    
    @Nonnull
    public TimeSpan getOldSeekTime() {
        return mOldSeekTime;
    }

    /**
     * Returns the cached-region flag of the new seek time, the counterpart of getNewSeekTime.
     */
    public boolean isNowInCachedRegion() {
        return mNewInCachedRegion;
    }

    public boolean wasInCachedRegion() {
        return mOldInCachedRegion;
    }
}
