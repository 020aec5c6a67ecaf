package com.amazon.avod.playback.player.states;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.DecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.player.PlaybackActionQueue;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Holds one {@link PlaybackEngineState} instance per {@link PlaybackState}, all sharing the same
 * dependencies and state context. Use {@link #getState(PlaybackState)} to obtain a state instance and
 * {@link #getStateContext()} to retrieve the shared context. {@link #initializeStates} allows for primitive
 * state data to be updated at any time.
 */
public class PlaybackStateFactory {
    /**
     * One instance per state is built eagerly and reused on every transition. Per-instance fields,
     * such as pending seek-over exceptions, the cached proximity threshold and the content-view
     * timer, therefore survive leaving and re-entering a state.
     */
    private final ImmutableMap<PlaybackState, PlaybackEngineState> mStates;
    private final PlaybackStateContext mStateContext;

    /**
     * Creates the factory for {@link PlaybackEngineState}s.
     *
     * @param actionQueue The action queue utilized to transition between player states.
     * @param renderer The playback renderer for rendering audio and video.
     * @param eventTransport The event transport to post events down stream.
     * @param timeline The timeline model that contains playback information.
     * @param profiler Used to track profile metrics
     * @param networkConnectionManager Detects network connection state.
     * @param decryptionContextFactory Creates decryption contexts.
     * @param playbackConfig Configures the player.
     * @param rendererScheme The scheme for how renderers should be created and inject.
     * @param playbackReporter Reports playback events to the client app.
     * @param interactionReporter Reports client app interactions.
     */
    public PlaybackStateFactory(
            final PlaybackActionQueue actionQueue,
            final VideoRenderer renderer,
            final PlaybackEventTransport eventTransport,
            final VideoPlaybackTimeline timeline,
            final MediaProfiler profiler,
            final NetworkConnectionManager networkConnectionManager,
            final DecryptionContextFactory decryptionContextFactory,
            final PlaybackConfig playbackConfig,
            final RendererScheme rendererScheme,
            final AloysiusPlaybackReporterInterface playbackReporter,
            @Nonnull final AloysiusInteractionReporterInterface interactionReporter) {
        // The sample receiver is built here from the renderer and config rather than injected. A
        // null action queue or reporter is rejected by the PlaybackStateDependencies constructor
        // with a NullPointerException.
        this(new PlaybackStateDependencies(actionQueue,
                renderer,
                eventTransport,
                new RendererSampleReceiver(renderer, playbackConfig),
                timeline,
                profiler,
                networkConnectionManager,
                playbackConfig,
                decryptionContextFactory,
                rendererScheme,
                playbackReporter,
                interactionReporter
                ),
             new PlaybackStateContext());
    }

    @VisibleForTesting
    PlaybackStateFactory(
            @Nonnull final PlaybackStateDependencies stateDependencies,
            @Nonnull final PlaybackStateContext stateContext) {
        // The context is checked before any state is built. The dependencies are not checked here.
        mStateContext = Preconditions.checkNotNull(stateContext, "context");

        // Every state receives the same dependencies and context objects.
        // ImmutableMap.Builder.build throws if a PlaybackState key is added twice.
        mStates = new ImmutableMap.Builder<PlaybackState, PlaybackEngineState>()
                .put(PlaybackState.Uninitialized, new UninitializedState(stateDependencies, stateContext))
                .put(PlaybackState.Initializing, new InitializingState(stateDependencies, stateContext))
                .put(PlaybackState.Loading, new LoadingState(stateDependencies, stateContext))
                .put(PlaybackState.Launching, new LaunchingState(stateDependencies, stateContext))
                .put(PlaybackState.Paused, new PauseState(stateDependencies, stateContext))
                .put(PlaybackState.Playing, new PlayingState(stateDependencies, stateContext))
                .put(PlaybackState.Buffering, new BufferingState(stateDependencies, stateContext))
                .put(PlaybackState.Seeking, new SeekingState(stateDependencies, stateContext))
                .put(PlaybackState.Shutdown, new ShutdownState(stateDependencies, stateContext))
                .put(PlaybackState.Error, new ErrorState(stateDependencies, stateContext))
                .build();
    }

    /**
     * Get a handle for the specified {@link PlaybackEngineState}.
     *
     * @param playbackState The desired state to provide.
     * @return The established {@link PlaybackEngineState} of the specified type.
     */
    public PlaybackEngineState getState(final PlaybackState playbackState) {
        // A state that is not in the map makes this throw IllegalArgumentException instead of
        // returning null.
        final PlaybackEngineState state = mStates.get(playbackState);
        Preconditions.checkArgument(state != null, "Playback state: ", playbackState.name(),
                                    " missing from the PlaybackStateFactory.");
        return state;
    }

    /**
     * Access to the shared playback state context.
     *
     * @return The current context data.
     */
    @Nonnull
    public PlaybackStateContext getStateContext() {
        return mStateContext;
    }

    /**
     * Initialize primitive player context data.
     * These are state variables that do not require mutation of a {@link PlaybackEngineState} itself.
     *
     * @param videoSpec VideoSpecification of the asset being played.
     * @param protocol PlaybackSessionProtocol used to retrieve data for this playback session.
     */
    public void initializeStates(final VideoSpecification videoSpec, final PlaybackSessionProtocol protocol) {
        // Only the specification and protocol are replaced; no state instance is touched, and the
        // other context fields keep their values. Calling this again overwrites both values, and
        // null is accepted for either.
        mStateContext.setSpecification(videoSpec);
        mStateContext.setProtocol(protocol);
    }
}
