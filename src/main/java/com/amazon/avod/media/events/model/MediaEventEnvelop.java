package com.amazon.avod.media.events.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Used to wrap media events with additional metadata.
 */
public class MediaEventEnvelop {
    /**
     * Indicates the ordering of events within the stream at time of creation.
     */
    private final long mSequence;

    /**
     * The system clock time when this object was created.
     */
    private final long mTimestamp;

    /**
     * The system time milliseconds from the relative time source (`System.nanoTime`) when this object was created.
     */
    private final long mRelativeTimeInMillis;

    /**
     * Contains the main event data and body.
     */
    private final MediaEvent mMediaEvent;

    /**
     * The wall-clock timestamp comes from the caller, but the relative time is always captured
     * here at construction. Negative sequence or timestamp values throw IllegalArgumentException
     * before any field is set.
     */
    public MediaEventEnvelop(@Nonnegative final long sequence, @Nonnegative final long timestamp, @Nonnull final MediaEvent mediaEvent) {
        Preconditions.checkArgument(sequence >= 0, "sequence must be non-negative");
        Preconditions.checkArgument(timestamp >= 0, "timestamp must be non-negative");

        mSequence = sequence;
        mTimestamp = timestamp;
        // System.nanoTime() has an arbitrary origin, so reltime can only be compared with other
        // reltime values from the same process. The conversion truncates, so 5,999,999 ns becomes
        // 5 ms.
        mRelativeTimeInMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        mMediaEvent = Preconditions.checkNotNull(mediaEvent, "mediaEvent");
    }

    public MediaEventEnvelop(@Nonnegative final long sequence, @Nonnull final MediaEvent mediaEvent) {
        // Stamps the envelope with the current wall clock.
        this(sequence, System.currentTimeMillis(), mediaEvent);
    }

    /**
     * @return the contained media {@link com.amazon.avod.media.events.model.MediaEvent}
     */
    @JsonProperty("body")
    @Nonnull
    public MediaEvent getMediaEvent() {
        return mMediaEvent;
    }

    /**
     * @return System.nanoTime() converted to milliseconds
     */
    @JsonProperty("reltime")
    public long getRelativeTimeInMillis() {
        return mRelativeTimeInMillis;
    }

    @Nonnegative
    public long getSequence() {
        return mSequence;
    }

    @Nonnegative
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Include the event type on the envelope as well, for easier access.
     *
     * @return The type of the contained event
     */
    @JsonProperty("_type")
    @Nonnull
    public MediaEvent.MediaEventType getType() {
        // Delegates to the event so "_type" serializes next to "body". The constructor rejects
        // null events, so this cannot see one.
        return mMediaEvent.getMediaEventType();
    }
}
