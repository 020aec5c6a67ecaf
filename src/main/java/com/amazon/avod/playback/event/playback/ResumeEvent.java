package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

import javax.annotation.Nonnull;

/**
 * Playback Event indicating that playback resumed after a pause, a seek or buffering.
 */
public class ResumeEvent extends PlaybackEvent {
    public ResumeEvent(@Nonnull final TimeSpan eventTimeStamp) {
        super(eventTimeStamp);
    }
}
