/*
 * Bundles the long-lived player components that every playback state uses. The factory builds one
 * instance and passes it to each state, so all states share one action queue, renderer, sample
 * forwarder, timeline, event transport and reporters. Every field is final and set once in the
 * constructor, and the getters return the stored reference. Only the action queue and the two
 * reporters are checked for null, so any other missing component shows up only when a state uses
 * it.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.DecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.player.PlaybackActionQueue;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * This is a container class for references to all the major components that a {@link PlaybackEngineState}
 * uses. This class is intended to provide a convenient way of passing around the references to
 * all these components rather than overloading each method of {@link PlaybackEngineState} with
 * those individual references.
 */
@Immutable
class PlaybackStateDependencies {
    /**
     * A single queue shared by all states; enqueueAction, enqueueActionToHead and
     * waitForNextAction in the engine state all go through it, so the order of queued state
     * transitions is set here.
     */
    private final PlaybackActionQueue mActionQueue;
    private final VideoRenderer mVideoRenderer;
    private final PlaybackEventTransport mEventTransport;
    /**
     * The factory builds this from the same renderer and config. States pass their pending audio
     * and video seek-over exceptions to its submitSample, and read the audio-track recreation time
     * from it.
     */
    private final RendererSampleReceiver mDataForwarder;
    private final VideoPlaybackTimeline mTimeline;
    private final MediaProfiler mMediaProfiler;
    private final DecryptionContextFactory mContextFactory;
    private final NetworkConnectionManager mNetworkConnectionManager;
    /**
     * This is the player-package PlaybackConfig, not the client config singleton read in
     * ensureDataConnection; the engine state reads its seek-trigger proximity threshold once and
     * caches it.
     */
    private final PlaybackConfig mPlaybackConfig;
    private final RendererScheme mRendererScheme;
    @Nonnull
    private final AloysiusPlaybackReporterInterface mPlaybackReporter;
    @Nonnull
    private final AloysiusInteractionReporterInterface mInteractionReporter;

    /**
     * Creates a {@link PlaybackStateDependencies} instance with initialized references to all the
     * main player components. Provides user with a way to access these dependencies.
     */
    public PlaybackStateDependencies(
            @Nonnull final PlaybackActionQueue playbackActionQueue,
            final VideoRenderer videoRenderer,
            final PlaybackEventTransport playbackEventTransport,
            final RendererSampleReceiver dataForwarder,
            final VideoPlaybackTimeline playbackTimeline,
            final MediaProfiler mediaProfiler,
            final NetworkConnectionManager networkConnectionManager,
            final PlaybackConfig playbackConfig,
            final DecryptionContextFactory contextFactory,
            final RendererScheme rendererScheme,
            @Nonnull final AloysiusPlaybackReporterInterface playbackReporter,
            @Nonnull final AloysiusInteractionReporterInterface interactionReporter) {
        // A null here fails construction at once with a NullPointerException whose message names
        // the argument.
        this.mActionQueue = Preconditions.checkNotNull(playbackActionQueue, "actionQueue");
        // Stored unchecked; a null renderer would fail only when a state calls it, for example
        // when asking whether it needs more samples to continue playing.
        this.mVideoRenderer = videoRenderer;
        this.mEventTransport = playbackEventTransport;
        this.mDataForwarder = dataForwarder;
        this.mTimeline = playbackTimeline;
        this.mMediaProfiler = mediaProfiler;
        this.mNetworkConnectionManager = networkConnectionManager;
        this.mPlaybackConfig = playbackConfig;
        this.mContextFactory = contextFactory;
        this.mRendererScheme = rendererScheme;
        this.mPlaybackReporter = Preconditions.checkNotNull(playbackReporter, "playbackReporter");
        this.mInteractionReporter = Preconditions.checkNotNull(interactionReporter, "interactionReporter");
    }

    @Nonnull
    public PlaybackActionQueue getActionQueue() {
        return mActionQueue;
    }

    public PlaybackConfig getConfig() {
        return mPlaybackConfig;
    }
    
    public RendererSampleReceiver getDataForwarder() {
        return mDataForwarder;
    }

    public DecryptionContextFactory getDecryptionContextFactory() {
        return mContextFactory;
    }

    public PlaybackEventTransport getEventTransport() {
        return mEventTransport;
    }

    @Nonnull
    public AloysiusInteractionReporterInterface getInteractionReporter() {
        return mInteractionReporter;
    }

    public NetworkConnectionManager getNetworkConnectionManager() {
        return mNetworkConnectionManager;
    }

    @Nonnull
    public AloysiusPlaybackReporterInterface getPlaybackReporter() {
        return mPlaybackReporter;
    }

    public MediaProfiler getProfiler() {
        return mMediaProfiler;
    }

    /**
     * The seek-over check uses this renderer to decide whether playback has stalled at a stream
     * boundary.
     */
    public VideoRenderer getRenderer() {
        return mVideoRenderer;
    }
    
    public RendererScheme getRendererScheme() {
        return mRendererScheme;
    }
    
    public VideoPlaybackTimeline getTimeline() {
        return mTimeline;
    }
}
