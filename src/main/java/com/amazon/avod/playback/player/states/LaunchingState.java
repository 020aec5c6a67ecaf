package com.amazon.avod.playback.player.states;

import com.amazon.avod.drm.DecryptionContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.player.RendererSampleReceiver.ForwardSampleReturnCode;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.actions.LaunchAction;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Launching state: sets up decryption for the content, configures the renderer's output and codecs, then feeds
 * samples until the renderer has enough to start, and asks to play, unless a pause was asked for meanwhile (an ad
 * break pauses the primary content while it launches): the launched content then waits for a play.
 */
public class LaunchingState extends PlaybackEngineState {
    /**
     * {@link MediaProfiler} block tags required by this class.
     */
    private static class ProfilerTags {
        public static final String INITIALIZE_DECRYPTION = "DecryptionContext.initialize";
        public static final String CONFIGURE_RENDERER = "VideoRenderer.configure";
    }

    /** Duration to sleep in between successive pushes of samples from provider to renderer. */
    private static final int SLEEP_TIME_MILLISECONDS = 15;

    /** The play action this state asked for since it was entered, once the renderer had enough. */
    private PlayAction mLaunchedPlayAction = null;
    /** Whether a pause was asked for since the state was entered, and no play since. */
    private boolean mIsPauseRequested = false;

    /**
     * @param deps    see {@link PlaybackEngineState}.
     * @param context see {@link PlaybackEngineState}.
     */
    public LaunchingState(@Nonnull final PlaybackStateDependencies deps, @Nonnull final PlaybackStateContext context) {
        super(deps, context, Tickers.androidTicker());
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Launching;
    }

    @Override
    public void onEnter(final Action action) throws MediaException {
        Preconditions.checkArgument(action instanceof LaunchAction, "Can only accept LaunchAction in LaunchingState!");
        final LaunchAction launchAction = (LaunchAction) action;
        final PlaybackSessionProtocol protocol =
                Preconditions.checkNotNull(getPlaybackSessionProtocol(), "protocol: content must be loaded first");
        mLaunchedPlayAction = null;
        mIsPauseRequested = false;

        final MediaProfiler profiler = getProfiler();
        profiler.start(ProfilerTags.INITIALIZE_DECRYPTION);
        final DecryptionContext decryptionContext = mPlaybackStateDependencies.getDecryptionContextFactory()
                .newDecryptionContext(mPlaybackStateContext.getSpecification(),
                        protocol.isDownload(),
                        protocol.isEncryptedContent() ? protocol.getEncodedEncryptionHeader() : null,
                        launchAction.getOfflineKeyId(),
                        launchAction.isDash(),
                        launchAction.getDrmScheme(),
                        launchAction.getRendererSchemeType(),
                        mPlaybackStateContext.getContentSession());
        mPlaybackStateContext.setDecryptionContext(decryptionContext);
        try {
            decryptionContext.initialize();
        } catch (final MediaException e) {
            DLog.exceptionf(e, "Initializing decryption failed, trying to repair");
            decryptionContext.repairDecryptionInitializationFailure(e);
        }
        profiler.stop(ProfilerTags.INITIALIZE_DECRYPTION);

        profiler.start(ProfilerTags.CONFIGURE_RENDERER);
        getRenderer().configureOutputDisplay(launchAction.getDisplaySettings());
        getRenderer().configureCodecs(protocol.getVideoConfig(), protocol.getAudioConfig(), false);
        profiler.stop(ProfilerTags.CONFIGURE_RENDERER);

        // The content's streams start reading at the title's start time, where the timeline starts too.
        final TimeSpan startTime = protocol.start(mPlaybackStateContext.getSpecification().getStartTime());
        getTimeline().setOverrideTimeInNanos(startTime.getTotalNanoSeconds());
    }

    @Override
    public void onExecute() throws MediaException {
        if (mLaunchedPlayAction != null) {
            waitForNextAction();
            return;
        }
        final ForwardSampleReturnCode resultCode = forwardSampleToRenderer();
        // A stream's end reaches the renderer with its last sample, after which it needs no more of that stream; a
        // stream with no sample to give now (ended, or none fetched yet) is waited for, as buffering does.
        if (!getRenderer().needsMoreSamplesToStartPlaying()) {
            mLaunchedPlayAction = new PlayAction(getState());
            enqueueAction(mLaunchedPlayAction);
        } else if (resultCode != ForwardSampleReturnCode.SUCCESS) {
            // Nothing could be pushed this pass; avoid spinning.
            sleep(SLEEP_TIME_MILLISECONDS);
        }
    }

    /**
     * A pause is kept (the table has no way out of launching for it), and drops this state's own play; a player's
     * play clears it, and plays at once only once the renderer has enough: before, the state plays when it has.
     */
    @Override
    public PlaybackState getNextState(final Action action) throws MediaException {
        if (action.getActionType() == ActionType.Pause) {
            mIsPauseRequested = true;
            return null;
        }
        if (action.getActionType() == ActionType.Play) {
            if (action == mLaunchedPlayAction && mIsPauseRequested) {
                return null;
            }
            if (action != mLaunchedPlayAction) {
                mIsPauseRequested = false;
                if (mLaunchedPlayAction == null) {
                    return null;
                }
            }
        }
        return super.getNextState(action);
    }

    @Override
    public void onExit() {
    }
}
