package com.amazon.avod.playback.player.states;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.BufferStatusEvent;
import com.amazon.avod.playback.event.playback.BufferStopEvent;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;

import javax.annotation.Nonnull;

/**
 * The Buffering state represents a state in which playback can't proceed at the time of entering
 * this state.
 */
public final class BufferingState extends BufferingBaseState {
    /** The state of cached regions from before state entry. */
    private boolean mOldInCachedRegion = false;

    /** Do we still need to send a buffer stop on exit? */
    private boolean mSendBufferStopOnExit = true;

    /** Used to get details about the connection. */
    private final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * ctor for BufferingState.
     *
     * @param deps    see {@link PlaybackEngineState}.
     * @param context see {@link PlaybackEngineState}.
     */
    public BufferingState(@Nonnull final PlaybackStateDependencies deps,
            @Nonnull final PlaybackStateContext context) {
        // Uses the Android ticker and the shared network connection manager instance.
        this(deps, context, Tickers.androidTicker(), NetworkConnectionManager.getInstance());
    }

    /** Constructor for BufferingState with injectable ticker and connection manager. */
    @VisibleForTesting BufferingState(@Nonnull final PlaybackStateDependencies deps,
                                      @Nonnull final PlaybackStateContext context,
                                      @Nonnull final Ticker ticker,
                                      @Nonnull final NetworkConnectionManager connectionManager) {
        super(deps, context, ticker);

        mNetworkConnectionManager = Preconditions.checkNotNull(connectionManager, "connectionManager");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PlaybackState handleSeekAction(final SeekAction seekAction, final PlaybackState nextState) {
        // Relies on onEnter having stored a PlayAction, so the held action is non-null. A held
        // Play resumes playing after the seek; any other held action leaves playback paused.
        if (this.getOutgoingAction().getActionType() == ActionType.Play) {
            seekAction.setOutgoingState(PlaybackState.Playing);
        } else {
            seekAction.setOutgoingState(PlaybackState.Paused);
        }

        // The base class's next state passes through unchanged; only the seek's outgoing state is
        // rewritten.
        return nextState;
    }

    /**
     * Sends events describing the current buffer level to interested clients.
     */
    @Override
    protected void sendBufferStatusEvents(final float bufferPercentage) {
        final boolean newInCachedRegion = isContentReadyToWatch();
        // Carries both the previous and the current cached-region flag, so clients can see the
        // transition between events.
        final BufferStatusEvent watchingPercentageEvent = new BufferStatusEvent(
                new TimeSpan(getPlaybackTimeInNanoseconds()),
                bufferPercentage,
                mOldInCachedRegion,
                newInCachedRegion);

        postEvent(watchingPercentageEvent);
        // Updated after posting, so the next event's old value is this event's new value.
        mOldInCachedRegion = newInCachedRegion;
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Buffering;
    }

    /**
     * Helper method to indicate whether the {@code BufferingState} can transition back to
     * playing based on the position being buffered to.
     *
     * @return {@code true} if there is enough buffered data to resume from the current playback time
     */
    @Override
    protected boolean isContentReadyToWatch() {
        return canResumeFromTimeInNanos(getPlaybackTimeInNanoseconds());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnter(final Action witness) throws MediaException {
        // Must run first: it resets the waiting-log stopwatch and the end-of-stream report flag.
        super.onEnter(witness);

        final Heuristics heuristics = mPlaybackStateContext.getContentSession().getContext().getHeuristics();
        if (heuristics != null) {
            heuristics.onPlaybackStateChange(HeuristicsPlaybackState.Buffering);
        }
        // The renderer stays paused while buffering; resuming is left to the held action.
        getRenderer().pause();
        // Logs whole milliseconds, e.g. 5,000,000,000 ns logs as 5000.
        DLog.logf("Entering buffering state current time (ms): %d", getPlaybackTimeInNanoseconds() / NANOSECONDS_IN_A_MILLISECOND);
        // Captured before the start event, so the start event and the first status event begin
        // from the same flag.
        mOldInCachedRegion = isContentReadyToWatch();
        getPlaybackSessionProtocol().onBufferingStart();

        final String bufferingAnalysis = getBufferingAnalysis();
        DLog.logf("Buffering-Analysis: %s", bufferingAnalysis);

        postEvent(new BufferStartEvent(new TimeSpan(getPlaybackTimeInNanoseconds()), mOldInCachedRegion, bufferingAnalysis));

        reportNetworkStatus();
        // Default held action: once ready, a Play for this state is enqueued, unless a later
        // action replaces it.
        setOutgoingAction(new PlayAction(this.getState()));

        /* Don't send a buffer stop if we switch audio adaptation sets; post a restart event instead. */
        mSendBufferStopOnExit = true;
        if (mPlaybackStateContext.getContentSession().shouldSwitchAudioAdaptationSet()) {
            // Once cleared, onExit skips both onBufferingStop and the BufferStopEvent.
            mSendBufferStopOnExit = false;
            mPlaybackStateDependencies.getEventTransport().postEvent(PlaybackRestartEvent.newAudioAdaptationSetBufferRestartEvent());
        }
    }

    @Override
    public void onExit() throws MediaException {
        super.onExit();

        if (mSendBufferStopOnExit) {
            getPlaybackSessionProtocol().onBufferingStop();
            postEvent(new BufferStopEvent(new TimeSpan(getPlaybackTimeInNanoseconds()), mOldInCachedRegion));
        }
    }

    @VisibleForTesting
    public void reportNetworkStatus() {
        PlaybackEventReporter reporter = null;
        // No metric is reported when the content session has no context or no event reporter.
        if (mPlaybackStateContext.getContentSession().getContext() != null) {
            reporter = mPlaybackStateContext.getContentSession().getContext().getPlaybackEventReporter();
        }

        if (reporter != null) {
            reporter.reportMetric(QOSEventName.Information.toString(),
                    null,
                    TimeSpan.ZERO,
                    "NetworkConnectionStatus: " + mNetworkConnectionManager.getNetworkInfo().getNetworkState(),
                    null);
        }
    }
}
