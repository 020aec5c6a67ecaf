package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

/**
 * Playback Event indicating that the pre-roll ads finished and the main content may start.
 */
public class PrerollCompleteEvent extends PlaybackEvent {
    public PrerollCompleteEvent(@Nonnull final TimeSpan eventTimeStamp) {
        super(eventTimeStamp);
    }
}
