package com.amazon.avod.playback.sye.events;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

import javax.annotation.Nonnull;

/**
 * Posted when the live player has started playing, stamped with the playback position it started at.
 */
public class SyePlaybackStartEvent extends PlaybackEvent {
    public SyePlaybackStartEvent(@Nonnull final TimeSpan eventTimeStamp) {
        super(eventTimeStamp);
    }
}
