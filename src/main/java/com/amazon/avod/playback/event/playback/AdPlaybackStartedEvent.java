package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Playback Event indicating that an ad break started.
 */
public class AdPlaybackStartedEvent extends PlaybackEvent {
    public AdPlaybackStartedEvent() {
        super(TimeSpan.ZERO);
    }
}
