/*
 * A playback error event that always reports itself as not retriable. Its constructors chain down
 * to the five-argument base constructor.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;

import javax.annotation.Nullable;

/**
 * NonRetriable playback error.
 */
public class FatalPlaybackErrorEvent extends PlaybackErrorEvent {
    public FatalPlaybackErrorEvent(final TimeSpan eventTimeStamp, final MediaException playbackException,
                                    @Nullable final String consumptionId) {
        // Passes a null note, and the four-argument form then supplies 0 as the HTTP code. A
        // three-argument build therefore has note null and code 0.
        this(eventTimeStamp, playbackException, null, consumptionId);
    }

    public FatalPlaybackErrorEvent(final TimeSpan eventTimeStamp, final MediaException playbackException,
                                    final String note, final int httpErrorCode, @Nullable final String consumptionId) {
        super(eventTimeStamp, playbackException, note, httpErrorCode, consumptionId);
    }

    public FatalPlaybackErrorEvent(final TimeSpan eventTimeStamp, final MediaException playbackException,
                                    final String note, @Nullable final String consumptionId) {
        this(eventTimeStamp, playbackException, note, 0, consumptionId);
    }

    @Override
    public boolean isRetriable() {
        // Fixed false for every instance, whatever the exception or HTTP code.
        return false;
    }
}
