/*
 * An abstract base for playback error events, holding the causing MediaException, an optional note
 * and an HTTP error code; subclasses decide whether the error is retriable. equals and hashCode
 * use these three plus the consumption id and ignore both timestamps. Two events for the same
 * error at different times are therefore equal.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Objects;

import javax.annotation.Nullable;

/**
 * Base class for playback failure events.
 */
public abstract class PlaybackErrorEvent extends PlaybackEvent {
    private final MediaException mPlaybackException;
    /**
     * Package-private, so classes in this package can read the note directly.
     */
    final String mNote;
    private final int mHttpErrorCode;

    PlaybackErrorEvent(final TimeSpan eventTimeStamp, final MediaException playbackException,
            @Nullable final String note, final int httpErrorCode) {
        // The four-argument form leaves the consumption id null.
        this(eventTimeStamp, playbackException, note, httpErrorCode, null);
    }

    PlaybackErrorEvent(final TimeSpan eventTimeStamp, final MediaException playbackException,
                        @Nullable final String note, final int httpErrorCode,
                        @Nullable final String consumptionId) {
        super(eventTimeStamp, consumptionId);

        // Stored without a null check; equals calls mPlaybackException.equals, so it relies on
        // this being non-null.
        mPlaybackException = playbackException;
        mNote = note;
        mHttpErrorCode = httpErrorCode;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PlaybackErrorEvent)) {
            return false;
        }

        final PlaybackErrorEvent event = (PlaybackErrorEvent)obj;
        return mHttpErrorCode == event.mHttpErrorCode
                && mPlaybackException.equals(event.mPlaybackException)
                && Objects.equal(mNote, event.mNote)
                && Objects.equal(getConsumptionId(), event.getConsumptionId());
    }

    /**
     * HTTP Error Code.
     */
    public int getHttpErrorCode() {
        // 0 when a subclass constructor did not supply a code.
        return mHttpErrorCode;
    }

    /**
     * Additional information sent by the source.
     */
    @Nullable
    public String getNote() {
        return mNote;
    }

    /**
     * Playback Error cause.
     */
    public MediaException getPlaybackException() {
        return mPlaybackException;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal events get equal hash codes.
        return Objects.hashCode(mPlaybackException, mNote, mHttpErrorCode, getConsumptionId());
    }

    public abstract boolean isRetriable();
}
