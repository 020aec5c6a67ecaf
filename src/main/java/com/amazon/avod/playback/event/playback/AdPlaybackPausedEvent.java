package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Playback Event indicating that an ad was paused.
 */
public class AdPlaybackPausedEvent extends PlaybackEvent {
    public AdPlaybackPausedEvent() {
        super(TimeSpan.ZERO);
    }
}
