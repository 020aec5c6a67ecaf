/*
 * Hands the subtitles aggregator, which holds what the subtitle engine counted, to listeners at
 * shutdown, together with the event time.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.subtitles.SubtitlesAggregator;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Playback Event sent when the subtitle engine shuts down, with what it counted.
 */
public class SubtitleEngineShutdownEvent extends PlaybackEvent {
    private final SubtitlesAggregator mSubtitlesAggregator;

    public SubtitleEngineShutdownEvent(@Nonnull final TimeSpan eventTimeStamp,
                                       @Nonnull final SubtitlesAggregator subtitlesAggregator) {
        super(eventTimeStamp);
        // Checked non-null and stored by reference; this class makes no copy, so the getter
        // returns the same aggregator that was passed in.
        mSubtitlesAggregator = Preconditions.checkNotNull(subtitlesAggregator, "subtitlesAggregator");
    }

    @Nonnull
    public SubtitlesAggregator getSubtitlesAggregator() {
        return mSubtitlesAggregator;
    }
}
