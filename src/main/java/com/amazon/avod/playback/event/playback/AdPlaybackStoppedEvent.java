package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Playback Event indicating that an ad break stopped.
 */
public class AdPlaybackStoppedEvent extends PlaybackEvent {
    public AdPlaybackStoppedEvent() {
        super(TimeSpan.ZERO);
    }
}
