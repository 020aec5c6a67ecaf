/*
 * Runs the step of the playback engine that initializes the renderer. On entry it requires an
 * InitializeAction, picks an audio FourCC from the action's audio format, and initializes the
 * renderer with a fixed video FourCC. It then stores the returned status flags in the shared
 * playback state context. The initialize call is bracketed by a profiler block, and afterwards the
 * state only waits for the next action.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.InitializeAction;
import com.amazon.avod.playback.threading.Tickers;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Initializing state represents a state in which the renderer is getting initialized.
 */
public class InitializingState extends PlaybackEngineState {

    /**
     * Video FourCC passed to the renderer on every initialization, whatever the action carries.
     */
    @VisibleForTesting static final String AVC_FOUR_CC = "AVC1";
    
    /**
     * {@link MediaProfiler} block tags required by this class.
     */
    private static class ProfilerTags {
        public static final String INITIALIZE_RENDERER = "VideoRenderer.initialize";
    }
    
    /**
     * ctor for InitializingState.
     *
     * @param deps    see {@link PlaybackEngineState}.
     * @param context see {@link PlaybackEngineState}.
     */
    public InitializingState(@Nonnull final PlaybackStateDependencies deps, @Nonnull final PlaybackStateContext context) {
        super(deps, context, Tickers.androidTicker());
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Initializing;
    }

    /**
     * Initializes the renderer with the video and audio formats of the given {@link InitializeAction}.
     */
    @Override
    public void onEnter(final Action action) throws MediaException {
        // Any other action type throws IllegalArgumentException before the profiler or renderer is
        // touched.
        Preconditions.checkArgument(action instanceof InitializeAction, "Can only accept InitializeAction in InitializingState!");
        final InitializeAction initializeAction = (InitializeAction) action;

        final MediaProfiler profiler = getProfiler();
        profiler.start(ProfilerTags.INITIALIZE_RENDERER);
        String audioFourCC;
        // Only AC_3_5_1 selects the DDP FourCC; every other audio format falls back to AACL.
        if (initializeAction.getAudioFormat() == AudioFormat.AC_3_5_1) {
            audioFourCC = AudioStreamType.DDP.getFourCC();
        } else {
            audioFourCC = AudioStreamType.AACL.getFourCC();
        }

        // The returned flags go into the context so later states can read them.
        final int rendererStatusFlags = getRenderer().initialize(AVC_FOUR_CC, audioFourCC, true);
        mPlaybackStateContext.setRendererStatusFlags(rendererStatusFlags);
        profiler.stop(ProfilerTags.INITIALIZE_RENDERER);
    }

    @Override
    public void onExecute() throws MediaException {
        // No periodic work is done here; execution just waits for the next action.
        waitForNextAction();
    }

    @Override
    public void onExit() throws MediaException {
    }
}
