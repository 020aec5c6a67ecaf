package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Playback Event indicating that the player has loaded the content and is ready to start.
 */
public class PlaybackLoadedEvent extends PlaybackEvent {
    public PlaybackLoadedEvent(@Nonnull final TimeSpan eventTimeStamp, @Nullable final String consumptionId) {
        super(eventTimeStamp, consumptionId);
    }

    public PlaybackLoadedEvent(@Nonnull final TimeSpan eventTimeStamp) {
        super(eventTimeStamp);
    }
}
