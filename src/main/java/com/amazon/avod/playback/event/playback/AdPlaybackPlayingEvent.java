package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Playback Event indicating that an ad is playing (again).
 */
public class AdPlaybackPlayingEvent extends PlaybackEvent {
    public AdPlaybackPlayingEvent() {
        super(TimeSpan.ZERO);
    }
}
