package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Playback Event indicating that an ad finished playing.
 */
public class AdPlaybackCompletedEvent extends PlaybackEvent {
    public AdPlaybackCompletedEvent() {
        super(TimeSpan.ZERO);
    }
}
