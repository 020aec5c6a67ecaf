package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Playback Event indicating that an ad was loaded.
 */
public class AdPlaybackLoadedEvent extends PlaybackEvent {
    public AdPlaybackLoadedEvent() {
        super(TimeSpan.ZERO);
    }
}
