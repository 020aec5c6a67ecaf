/*
 * Wraps the MediaException that makes playback stop, stamped with TimeSpan.now() when the event is
 * built. A null cause throws NullPointerException, so getCause never returns null.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Playback Event asking that the playback be terminated because of its cause.
 */
public class PlaybackNeedsTerminationEvent extends PlaybackEvent {
    private final MediaException mCause;

    public PlaybackNeedsTerminationEvent(@Nonnull final MediaException cause) {
        super(TimeSpan.now());
        mCause = Preconditions.checkNotNull(cause, "cause");
    }

    @Nonnull
    public MediaException getCause() {
        return mCause;
    }
}
