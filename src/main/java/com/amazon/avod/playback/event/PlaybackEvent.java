package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A base class for playback events.
 */
public class PlaybackEvent {
    /**
     * Playback-time stamp supplied by the caller.
     */
    private final TimeSpan mEventTimeStamp;
    /**
     * Wall-clock stamp taken inside the constructor, separate from the playback time.
     */
    private final TimeSpan mEpochTimeStamp;

    private final String mConsumptionId;

    public PlaybackEvent(@Nonnull final TimeSpan eventTimeStamp) {
        // Events built this way report a null consumption id unless a subclass overrides
        // getConsumptionId.
        this(eventTimeStamp, null);
    }

    public PlaybackEvent(@Nonnull final TimeSpan eventTimeStamp, @Nullable final String consumptionId) {
        mEventTimeStamp = Preconditions.checkNotNull(eventTimeStamp, "eventTimeStamp");
        // Captured when the object is built, not when the event is later handled.
        mEpochTimeStamp = TimeSpan.now();
        mConsumptionId = consumptionId;
    }

    /**
     * @return the unique identifier for the playback corresponding
     * to this event.
     */
    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }

    /**
     * @return the time stamp with reference to epoch at which this event was generated.
     */
    @Nonnull
    public TimeSpan getEpochTimeStamp() {
        return mEpochTimeStamp;
    }

    /**
     * @return the playback-time stamp at which this event was generated.
     */
    @Nonnull
    public TimeSpan getEventTimeStamp() {
        return mEventTimeStamp;
    }
}
