package com.amazon.avod.playback.event.playback;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

import javax.annotation.Nullable;

/**
 * Event sent when playback completes.
 */
public class PlaybackCompletedEvent extends PlaybackEvent {

    private final boolean mIsPlayerCloseDriven;

    @Nullable
    private final ContentSessionContext mContentSessionContext;

    public PlaybackCompletedEvent(TimeSpan eventTimeStamp) {
        // Defaults to not close driven and no context.
        this(eventTimeStamp, false, null);
    }

    public PlaybackCompletedEvent(TimeSpan eventTimeStamp,
            final boolean playerCloseDriven, @Nullable final ContentSessionContext context) {
        // No consumption id is passed, so getConsumptionId returns null.
        super(eventTimeStamp);

        mIsPlayerCloseDriven = playerCloseDriven;
        // May be null when the caller supplies no context.
        mContentSessionContext = context;
    }

    /**
     * Returns the {@link ContentSessionContext} associated with this playback event.
     * The {@link ContentSessionContext} could be null if the implementation did not provide one,
     * so please exercise caution before reading any values on the object returned by this method.
     */
    @Nullable
    public ContentSessionContext getContext() {
        return mContentSessionContext;
    }

    /**
     * Returns whether this playback event was initiated by closing the player.
     */
    public boolean isPlayerCloseDriven() {
        return mIsPlayerCloseDriven;
    }
}
