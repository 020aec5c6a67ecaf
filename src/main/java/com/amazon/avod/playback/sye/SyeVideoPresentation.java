/*
 * Ties one Sye playback's specification, player, reporter, event handler, diagnostics controller
 * and executor together, and forwards presentation calls to them. prepareAsync,
 * setRenderingSettings and terminate go to the player; the listener goes to the event handler; and
 * rendering settings also go to diagnostics.
 */
package com.amazon.avod.playback.sye;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;

import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

class SyeVideoPresentation implements VideoPresentation {
    private final VideoSpecification mVideoSpecification;
    private final VideoPlayer mVideoPlayer;
    private final PlaybackEventReporter mReporter;
    private final VideoPlayerLifecyleEventHandler mEventProxy;
    private final DiagnosticsController mDiagnosticsController;
    private final ScheduledExecutorService mExecutor;

    SyeVideoPresentation(@Nonnull final VideoSpecification videoSpecification,
                         @Nonnull final VideoPlayer videoPlayer,
                         @Nonnull final PlaybackEventReporter reporter,
                         @Nonnull final VideoPlayerLifecyleEventHandler eventProxy,
                         @Nonnull final DiagnosticsController diagnosticsController,
                         @Nonnull final ScheduledExecutorService scheduledExecutorService) {
        mVideoSpecification = checkNotNull(videoSpecification, "videoSpecification");
        mVideoPlayer = checkNotNull(videoPlayer, "videoPlayer");
        mReporter = checkNotNull(reporter, "reporter");
        mEventProxy = checkNotNull(eventProxy, "eventProxy");
        mDiagnosticsController = checkNotNull(diagnosticsController, "diagnosticsController");
        mExecutor = checkNotNull(scheduledExecutorService, "scheduledExecutorService");
    }

    @Nonnull
    @Override
    public DiagnosticsController getDiagnosticsController() {
        return mDiagnosticsController;
    }

    @Nonnull
    @Override
    public VideoPlayer getPlayer() {
        return mVideoPlayer;
    }

    @Nullable
    @Override
    public PlaybackEventReporter getReporter() {
        return mReporter;
    }

    @Nonnull
    @Override
    public VideoSpecification getSpecification() {
        return mVideoSpecification;
    }

    @Override
    public void prepareAsync() throws MediaException {
        // The compiled CDM file argument is null. SyeVideoPlayer's prepareAsync does not read that
        // parameter.
        mVideoPlayer.prepareAsync(mVideoSpecification, null);
    }

    @Override
    public void setListener(@Nonnull VideoPresentationEventListener videoPresentationEventListener) {
        // Listeners are added, not replaced, so calling this twice registers both listeners.
        mEventProxy.addConcreteListener(videoPresentationEventListener);
    }

    @Override
    public void setRenderingSettings(@Nonnull VideoRenderingSettings videoRenderingSettings) {
        // The player's view work is only posted to the UI thread here, so diagnostics receives the
        // settings before the views exist.
        mVideoPlayer.setRenderingSettings(videoRenderingSettings);
        mDiagnosticsController.setRenderingSettings(videoRenderingSettings);
    }

    @Override
    public void terminate(final boolean terminatedByException) {
        // shutdown lets tasks that were already submitted finish but accepts no new ones, and it
        // does not wait for them before the player is terminated.
        mExecutor.shutdown();
        // The player is terminated with false and no MediaException. The terminatedByException
        // flag is not passed on.
        mVideoPlayer.terminate(false, null);
    }
}
