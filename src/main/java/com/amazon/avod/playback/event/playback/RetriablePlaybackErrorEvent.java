package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;

/**
 * A playback error that a retry of the playback may get past.
 */
public class RetriablePlaybackErrorEvent extends PlaybackErrorEvent {
    public RetriablePlaybackErrorEvent(final TimeSpan eventTimeStamp, final MediaException playbackException) {
        super(eventTimeStamp, playbackException, null, 0);
    }

    @Override
    public boolean isRetriable() {
        return true;
    }
}
