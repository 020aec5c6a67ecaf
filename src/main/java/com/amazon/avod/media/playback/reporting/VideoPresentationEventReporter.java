package com.amazon.avod.media.playback.reporting;

import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.playback.PlaybackEventReporter;

import javax.annotation.Nonnull;

/**
 * Reports the events of one {@link VideoPresentation}. It is bound to its presentation by
 * {@link #initialize} before anything else is called.
 */
public interface VideoPresentationEventReporter {
    /**
     * @return the reporter that playback events of the presentation go to
     */
    @Nonnull
    PlaybackEventReporter getPlaybackReporter();

    /**
     * @return the id of the user's watch session the presentation belongs to
     */
    String getUserWatchSessionId();

    /**
     * Binds this reporter to a presentation.
     */
    void initialize(@Nonnull VideoPresentation presentation, @Nonnull String userWatchSessionId);
}
