package com.amazon.avod.playback.sye.events;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

import javax.annotation.Nonnull;

/**
 * Posted once when the Sye player shows its first frame, at the playback position of that moment.
 */
public class SyePlaybackStartEvent extends PlaybackEvent {
    public SyePlaybackStartEvent(@Nonnull final TimeSpan eventTimeStamp) {
        super(eventTimeStamp);
    }
}
