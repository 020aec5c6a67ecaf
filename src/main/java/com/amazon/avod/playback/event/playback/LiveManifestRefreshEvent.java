/*
 * A playback event reporting a finished live manifest refresh. It holds the absolute target time,
 * the seek action to apply, how long the refresh took and whether the position is in a cached
 * region.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Event sent when a live manifest refresh is done.
 */
public class LiveManifestRefreshEvent extends PlaybackEvent {

    private final TimeSpan mTargetTimeStamp;
    private final SeekAction mSeekAction;
    private final TimeSpan mManifestRefreshDuration;
    private final boolean mIsInCachedRegion;

    public LiveManifestRefreshEvent(@Nonnull final TimeSpan eventTimeStamp,
            @Nonnull final TimeSpan absoluteTargetTime, @Nonnull final SeekAction seekAction,
            @Nonnull final TimeSpan manifestRefreshDuration, final boolean isInCachedRegion) {
        // A null timestamp fails here, before the base constructor runs.
        super(Preconditions.checkNotNull(eventTimeStamp, "eventTimeStamp"));
        // A null target fails with the message "targetTimeStamp", not the parameter name
        // absoluteTargetTime.
        mTargetTimeStamp = Preconditions.checkNotNull(absoluteTargetTime, "targetTimeStamp");
        mSeekAction = Preconditions.checkNotNull(seekAction, "seekAction");
        mManifestRefreshDuration = Preconditions.checkNotNull(manifestRefreshDuration, "manifestRefreshDuration");
        // No consumption id is passed to the base, so getConsumptionId returns null for this
        // event.
        mIsInCachedRegion = isInCachedRegion;
    }

    @Nonnull
    public TimeSpan getManifestRefreshDuration() {
        return mManifestRefreshDuration;
    }

    @Nonnull
    public SeekAction getSeekAction() {
        return mSeekAction;
    }

    @Nonnull
    public TimeSpan getTargetTime() {
        return mTargetTimeStamp;
    }

    public boolean isInCachedRegion() {
        return mIsInCachedRegion;
    }
}
