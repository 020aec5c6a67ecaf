/*
 * Wraps a PlaybackPerformanceReport in a playback event stamped with a time; the report is checked
 * non-null at construction and handed back unchanged by the getter.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Playback Event carrying a report on playback performance at a video frame.
 */
public class PlaybackPerformanceEvent extends PlaybackEvent {
    private final PlaybackPerformanceReport mPlaybackPerformanceReport;

    public PlaybackPerformanceEvent(@Nonnull final TimeSpan eventTimeStamp,
                                    @Nonnull final PlaybackPerformanceReport playbackPerformanceReport) {
        super(eventTimeStamp);
        // Fails fast with a NullPointerException naming the argument, so the getter's @Nonnull
        // promise holds for every instance.
        mPlaybackPerformanceReport = Preconditions.checkNotNull(playbackPerformanceReport, "playbackPerformanceReport");
    }

    @Nonnull
    public PlaybackPerformanceReport getPlaybackPerformanceReport() {
        return mPlaybackPerformanceReport;
    }
}
