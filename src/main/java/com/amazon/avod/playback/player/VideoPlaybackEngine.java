package com.amazon.avod.playback.player;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.drm.DecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.player.actions.LaunchAction;
import com.amazon.avod.playback.player.actions.LoadAction;
import com.amazon.avod.playback.player.actions.PauseAction;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The main contact point for issuing commands to and from elsewhere in the
 * android player pipeline. Contains the state machine underlying the playback
 * lifecycle, along with the models for time and renderer.
 *
 */
public class VideoPlaybackEngine {
    /**
     * Commands are queued on the state machine; renderer settings such as volume, HDR and video
     * region go straight to the renderer without the queue.
     */
    private final PlaybackStateMachine mStateMachine;
    private final RendererScheme mRendererScheme;
    private final VideoRenderer mRenderer;
    private final VideoPlaybackTimeline mTimeline;

    private SubtitlesEngine mSubtitlesEngine;

    public VideoPlaybackEngine(
            final PlaybackEventTransport eventTransport,
            final DecryptionContextFactory decryptionContextFactory,
            final PlaybackConfig config,
            final VideoRenderer renderer,
            final MediaProfiler mediaProfiler,
            final RendererScheme rendererScheme,
            final AloysiusPlaybackReporterInterface aloysiusPlaybackReporter,
            @Nonnull final AloysiusInteractionReporterInterface aloysiusInteractionReporter) {
        // The timeline is built on the same renderer, so the engine and the timeline read one
        // renderer.
        this(eventTransport, decryptionContextFactory, config, renderer, mediaProfiler,
                new VideoPlaybackTimeline(renderer), rendererScheme, aloysiusPlaybackReporter, aloysiusInteractionReporter);
    }

    @VisibleForTesting
    VideoPlaybackEngine(
            final PlaybackEventTransport eventTransport,
            final DecryptionContextFactory decryptionContextFactory,
            final PlaybackConfig config,
            final VideoRenderer renderer,
            final MediaProfiler mediaProfiler,
            final VideoPlaybackTimeline timeline,
            final RendererScheme rendererScheme,
            final AloysiusPlaybackReporterInterface aloysiusPlaybackReporter,
            @Nonnull final AloysiusInteractionReporterInterface aloysiusInteractionReporter) {
        // The same timeline instance goes to the state machine and is kept here, so position
        // queries share it.
        this(new PlaybackStateMachine(
                eventTransport,
                decryptionContextFactory,
                config,
                renderer,
                timeline,
                mediaProfiler,
                rendererScheme,
                aloysiusPlaybackReporter,
                aloysiusInteractionReporter),
                renderer,
                timeline,
                rendererScheme);
    }

    @VisibleForTesting
    VideoPlaybackEngine(
            @Nonnull final PlaybackStateMachine stateMachine,
            @Nonnull final VideoRenderer renderer,
            @Nonnull final VideoPlaybackTimeline timeline,
            @Nonnull final RendererScheme rendererScheme
    ) {
        mStateMachine = Preconditions.checkNotNull(stateMachine, "stateMachine");
        mRenderer = Preconditions.checkNotNull(renderer, "renderer");
        mTimeline = Preconditions.checkNotNull(timeline, "timeline");
        mRendererScheme = Preconditions.checkNotNull(rendererScheme, "rendererScheme");
    }

    /**
     * The state machine is shut down before subtitles. Passing closeSubtitles as true requires
     * setSubtitlesEngine to have run first.
     */
    public void close(final boolean releaseResources, final boolean closeSubtitles) {
        mStateMachine.shutdown(releaseResources);

        if (closeSubtitles) {
            mSubtitlesEngine.shutdown();
        }
    }

    public long getCurrentPositionInNanos() {
        return mTimeline.getCurrentPlayTimeInNanos();
    }

    public PlaybackState getPlaybackState() {
        return mStateMachine.getPlaybackState().getState();
    }

    @Nonnull
    public RendererPerformanceData getRendererPerformanceData() {
        return mRenderer.getRendererPerformanceData();
    }

    @Nonnull
    public RendererScheme getRendererScheme() {
        return mRendererScheme;
    }

    @Nonnull
    public SubtitlesEngine getSubtitlesEngine() {
        // Fails with IllegalStateException until setSubtitlesEngine has been called.
        Preconditions.checkState(mSubtitlesEngine != null, "Invoke setSubtitlesEngine() first!");
        return mSubtitlesEngine;
    }

    @Nonnull
    public VideoRegion getVideoRegion() {
        return mRenderer.getVideoRegion();
    }

    /**
     * Starts processing on the state machine with the given audio format.
     */
    public void initialize(final AudioFormat audioFormat) {
        mStateMachine.startProcessing(audioFormat);
    }

    /**
     * This is an interface to request that a video be started to render.
     */
    public void launchPlayback(final VideoRenderingSettings videoRenderingSettings,
                               @Nullable final String drmSessionId,
                               @Nonnull final DrmScheme drmScheme,
                               @Nonnull final RendererSchemeType rendererSchemeType,
                               final boolean useMultiRenderer) {
        // Only queues the launch; the state changes later, so getPlaybackState right after may
        // still show the old state.
        mStateMachine.enqueueAction(new LaunchAction(videoRenderingSettings, drmSessionId, drmScheme, rendererSchemeType,
                useMultiRenderer));
    }

    /**
     * This is an interface to attempt to pause the state machine
     *
     */
    public void pause() {
        mStateMachine.enqueueAction(new PauseAction());
    }

    /**
     * This is an interface to request that a video be prepared to play (but not actually playing yet).
     */
    public void prepareContent(
            final VideoSpecification videoSpec,
            final ContentSession contentSession) {
        mStateMachine.enqueueAction(new LoadAction(videoSpec, contentSession));
    }

    /**
     * Attempt to resume the state machine.
     */
    public void resume() {
        // The state is captured when the action is queued and may differ by the time the action
        // runs.
        mStateMachine.enqueueAction(new PlayAction(getPlaybackState()));
    }

    /**
     *
     * This is an interface to seek a video to a certain point.
     */
    public void seekTo(final TimeSpan position) {
        final PlaybackState currentPlaybackState = mStateMachine.getPlaybackState().getState();
        // The current state is captured at enqueue time and the seek is marked as manual.
        final SeekAction seekAction = new SeekAction(position, currentPlaybackState, SeekAction.SeekCause.MANUAL);
        mStateMachine.enqueueAction(seekAction);
    }

    public void setHdrStatus(final boolean hdrState) {
        mRenderer.setHdrStatus(hdrState);
    }

    public void setLifecycleProfiler(@Nonnull final LifecycleProfiler lifecycleProfiler) {
        Preconditions.checkNotNull(lifecycleProfiler, "lifecycleProfiler");
        // Stored in the state context shared by the states, not on this engine.
        mStateMachine.getStateFactory().getStateContext().setLifecycleProfiler(lifecycleProfiler);
    }

    public void setSubtitlesEngine(@Nonnull final SubtitlesEngine subtitlesEngine) {
        // Kept both here and in the state context; calling again replaces both.
        mSubtitlesEngine = Preconditions.checkNotNull(subtitlesEngine, "subtitlesEngine");
        mStateMachine.getStateFactory().getStateContext().setSubtitlesEngine(subtitlesEngine);
    }

    public void setVideoRegion(final VideoRegion videoRegion) {
        mRenderer.setVideoRegion(videoRegion);
    }

    /**
     * Set the volume to the playing content.
     *
     * @param volume The volume to pass to the renderer; negative values are rejected.
     */
    public void setVolume(final float volume) {
        // NaN also fails this check, because any comparison with NaN is false. No upper bound is
        // enforced here.
        Preconditions.checkArgument(volume >= 0.0f, "volume cannot be negative.");

        mRenderer.setVolume(volume);
    }

    /**
     * Sets the desired zoom level for the view center Video and specifies if animation to the desired level is required.
     *
     * @param zoomLevel Desired PlaybackZoomLevel.
     * @param animate   Indicates whether the video should animate from current level to the level specified by the param zoomLevel.
     * @throws PlaybackException Can be thrown during playback for a number of different reasons.
     */
    public void setZoomLevel(final PlaybackZoomLevel zoomLevel, final boolean animate) throws PlaybackException {
        // Only pass the zoom level to the renderer once playback has started
        final PlaybackState playbackState = this.getPlaybackState();
        // In any other state the request is dropped, not deferred, so it must be repeated once
        // playback has started.
        if (playbackState == PlaybackState.Playing
                || playbackState == PlaybackState.Buffering
                || playbackState == PlaybackState.Seeking
                || playbackState == PlaybackState.Paused) {
            mRenderer.setZoomLevel(zoomLevel, animate);
        }
    }
}
