/*
 * Marks a pause and carries only the timestamp that the caller passes to PlaybackEvent; it adds no
 * fields.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

import javax.annotation.Nonnull;

/**
 * Playback Event indicating that playback was paused.
 */
public class PauseEvent extends PlaybackEvent {
    public PauseEvent(@Nonnull final TimeSpan eventTimeStamp) {
        super(eventTimeStamp);
    }
}
