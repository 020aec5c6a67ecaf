/*
 * Records when the initial loading of a title began, along with two optional identifiers, the
 * title id and a unique identifier; both may be null and are stored as given.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

import javax.annotation.Nullable;
import javax.annotation.Nonnull;

/**
 * Playback Event indicating that the initial loading of a title started.
 */
public class InitialLoadingEvent extends PlaybackEvent {
    private final String mTitleId;
    private final String mUniqueIdentifier;

    public InitialLoadingEvent(@Nonnull final TimeSpan startTime,
                               @Nullable final String titleId,
                               @Nullable final String uniqueIdentifier) {
        // The start time passed in becomes the event's timestamp.
        super(startTime);
        mTitleId = titleId;
        mUniqueIdentifier = uniqueIdentifier;
    }

    @Nullable
    public String getTitleId() {
        return mTitleId;
    }

    @Nullable
    public String getUniqueIdentifier() {
        return mUniqueIdentifier;
    }
}
