package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

import javax.annotation.Nonnull;

/**
 * Playback Event asking for the ad tracking URI to be refreshed at its time stamp.
 */
public class TrackingUriRefreshEvent extends PlaybackEvent {
    public TrackingUriRefreshEvent(@Nonnull final TimeSpan eventTimeStamp) {
        super(eventTimeStamp);
    }
}
