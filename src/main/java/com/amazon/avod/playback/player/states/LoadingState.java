package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.actions.LoadAction;
import com.amazon.avod.playback.player.actions.PauseAction;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Loading state: takes the content to play from the {@link LoadAction} into the shared state context (the video
 * specification, the content session and its protocol), starts the subtitles engine on it and tells listeners that
 * playback is loaded, then waits for the launch. A pause asked for meanwhile is handed on to the launch.
 */
public class LoadingState extends PlaybackEngineState {
    /** Whether the loaded event went out since the state was entered. */
    private boolean mLoadedEventSent = false;
    /** Whether a pause was asked for since the state was entered, and no play since. */
    private boolean mIsPauseRequested = false;

    /**
     * @param deps    see {@link PlaybackEngineState}.
     * @param context see {@link PlaybackEngineState}.
     */
    public LoadingState(@Nonnull final PlaybackStateDependencies deps, @Nonnull final PlaybackStateContext context) {
        super(deps, context, Tickers.androidTicker());
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Loading;
    }

    @Override
    public void onEnter(final Action action) {
        Preconditions.checkArgument(action instanceof LoadAction, "Can only accept LoadAction in LoadingState!");
        final LoadAction loadAction = (LoadAction) action;
        final ContentSession contentSession = loadAction.getContentSession();

        mPlaybackStateContext.setSpecification(loadAction.getVideoSpecification());
        mPlaybackStateContext.setContentSession(contentSession);
        mPlaybackStateContext.setProtocol(contentSession.getProtocol());
        // The subtitles of the loaded content follow its timeline; the engine closes them.
        getSubtitlesEngine().initialize(mPlaybackStateDependencies.getEventTransport(),
                mPlaybackStateDependencies.getTimeline(), contentSession.getProtocol(),
                contentSession.getContext().getStreamSelections());
        // The data forwarder reads its samples from the loaded content, as SeekingState re-initializes it.
        final Heuristics heuristics = contentSession.getContext().getHeuristics();
        mPlaybackStateDependencies.getDataForwarder().initialize(contentSession.getProtocol(),
                contentSession.getContext().getState(),
                heuristics != null && StreamBehavior.DUAL_REQUEST == heuristics.getStreamBehavior());
        mLoadedEventSent = false;
        mIsPauseRequested = false;
    }

    @Override
    public void onExecute() {
        if (!mLoadedEventSent) {
            mLoadedEventSent = true;
            DLog.logf("Playback loaded, consumption id %s", getConsumptionId());
            postEvent(new PlaybackLoadedEvent(new TimeSpan(getPlaybackTimeInNanoseconds()), getConsumptionId()));
        }
        waitForNextAction();
    }

    /**
     * A pause (an ad break pausing the primary content before its launch) is kept, and goes first to the launching
     * state, which would otherwise play on its own; a play clears it.
     */
    @Override
    public PlaybackState getNextState(final Action action) throws MediaException {
        if (action.getActionType() == ActionType.Pause) {
            mIsPauseRequested = true;
            return null;
        }
        if (action.getActionType() == ActionType.Play) {
            mIsPauseRequested = false;
        }
        final PlaybackState nextState = super.getNextState(action);
        if (nextState == PlaybackState.Launching && mIsPauseRequested) {
            enqueueActionToHead(new PauseAction());
        }
        return nextState;
    }

    @Override
    public void onExit() {
    }
}
