package com.amazon.avod.media.playback;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackEventReporter;

import javax.annotation.Nonnull;

/**
 * The playback of one {@link VideoSpecification}: the player that plays it, with its reporting
 * and diagnostics.
 */
public interface VideoPresentation {
    @Nonnull
    DiagnosticsController getDiagnosticsController();

    @Nonnull
    VideoPlayer getPlayer();

    /**
     * @return the reporter of this presentation's playback events
     */
    PlaybackEventReporter getReporter();

    @Nonnull
    VideoSpecification getSpecification();

    /**
     * Starts preparing the playback; the listener is told when it is prepared or has failed.
     */
    void prepareAsync() throws MediaException;

    /**
     * Sets the listener that receives the events of this presentation.
     */
    void setListener(@Nonnull VideoPresentationEventListener listener);

    void setRenderingSettings(@Nonnull VideoRenderingSettings renderingSettings);

    /**
     * Stops the playback.
     *
     * @param releaseResources whether to release the resources the playback holds
     */
    void terminate(boolean releaseResources);
}
