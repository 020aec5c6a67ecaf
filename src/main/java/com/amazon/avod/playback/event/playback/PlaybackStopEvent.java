/*
 * Marks that playback stopped; it carries nothing beyond the time stamp it passes to the base
 * event.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

import javax.annotation.Nonnull;

/**
 * Playback Event indicating that playback stopped.
 */
public class PlaybackStopEvent extends PlaybackEvent {
    public PlaybackStopEvent(@Nonnull final TimeSpan eventTimeStamp) {
        super(eventTimeStamp);
    }
}
