/*
 * Runs the seeking phase of playback. On entry it pauses the renderer and resolves the target
 * time, passing it through resolveToTimeWindowBoundary for live streams. It then posts a seek
 * start event, queues the play or pause action that should follow, and may refresh the live
 * manifest. Finally it either performs the seek or posts a restart to switch audio adaptation
 * sets. handleSeekActionInternal does the actual seek and moves mToTime and mIsInCachedRegion to
 * the time the protocol actually landed on. Seek actions that arrive while already seeking reuse
 * that path, and onExit posts the seek end event unless a restart was requested.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.playback.LiveManifestRefreshEvent;
import com.amazon.avod.playback.event.playback.SeekEndEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.event.playback.SeekUpdateEvent;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.PauseAction;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.player.actions.SeekAction.SeekCause;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.qos.internal.DurationTimer;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SeekingState extends BufferingBaseState {

    /**
     * Target of the current seek, set in onEnter and replaced by each seek's landed time; it is
     * null before onEnter, and isContentReadyToWatch reads it without a null check.
     */
    private TimeSpan mToTime = null;
    /**
     * Whether the target can resume from already-buffered data; it is carried in the seek start,
     * update, end and manifest refresh events.
     */
    private boolean mIsInCachedRegion = false;
    /**
     * Cleared only when onEnter posts an audio adaptation set restart instead of seeking, which
     * stops onExit from posting SeekEndEvent.
     */
    private boolean mSendBufferStopOnExit = true;

    @Nonnull
    private MediaSystemSharedDependencies mMediaSystemSharedDependencies;

    public SeekingState(
            @Nonnull final PlaybackStateDependencies playbackStateDependencies,
            @Nonnull final PlaybackStateContext playbackStateContext) {
        this(playbackStateDependencies, playbackStateContext, Tickers.androidTicker());
    }

    @VisibleForTesting
    /*package */ SeekingState(
            @Nonnull final PlaybackStateDependencies playbackStateDependencies,
            @Nonnull final PlaybackStateContext playbackStateContext,
            @Nonnull final Ticker ticker) {
        super(playbackStateDependencies, playbackStateContext, ticker);

        // Shared singleton, read in onEnter to skip interaction reporting when running as the SDK
        // player.
        mMediaSystemSharedDependencies = MediaSystemSharedDependencies.getInstance();
    }

    /**
     * Pending seek-over exceptions are kept only when this seek is itself a STREAM_SEEK_OVER. The
     * time returned by seekTo, not the requested one, becomes the play position, the new mToTime
     * and the timeline override.
     */
    private void handleSeekActionInternal(@Nonnull final SeekAction action,
                                          final boolean triggeredMposRefresh) throws MediaException {
        final ContentSession contentSession = mPlaybackStateContext.getContentSession();
        Preconditions.checkNotNull(contentSession, "Content session should be initialized in LoadingState");
        if (action.getSeekCause() != SeekCause.STREAM_SEEK_OVER) {
            mPendingAudioStreamSeekOverException = null;
            mPendingVideoStreamSeekOverException = null;
        }
        final TimeSpan seekedTime = getPlaybackSessionProtocol().seekTo(action.getToTime(),
                                                                        action.getSeekCause() == SeekCause.STREAM_SEEK_OVER);

        // Both flushes run before the play position moves, so output queued for the old position
        // is dropped; the refresh flag lets subtitles know the manifest was reloaded.
        getRenderer().flush();
        getSubtitlesEngine().flush(triggeredMposRefresh);
        getPlaybackSessionProtocol().setPlayPositionInNanos(seekedTime.getTotalNanoSeconds());

        boolean isInCachedRegion = canResumeFromTimeInNanos(seekedTime.getTotalNanoSeconds());
        // The update event pairs the previous mToTime and cache flag with the new ones, so it must
        // be posted before the two fields are overwritten below.
        postEvent(new SeekUpdateEvent(new TimeSpan(getPlaybackTimeInNanoseconds()), mToTime, mIsInCachedRegion, seekedTime,
                isInCachedRegion));
        mToTime = seekedTime;
        mIsInCachedRegion = isInCachedRegion;

        // Keep the timeline reporting the seek target while the seek is in progress
        getTimeline().setOverrideTimeInNanos(mToTime.getTotalNanoSeconds());
    }

    @Nonnull
    @Override
    public PlaybackState getState() {
        return PlaybackState.Seeking;
    }

    @Nullable
    @Override
    protected PlaybackState handleSeekAction(@Nonnull final SeekAction seekAction,
                                             @Nullable final PlaybackState previousState) throws MediaException {
        // This SeekAction received when we're already in SeekingState is not necessarily an
        // Mpos-refreshing seek.
        handleSeekActionInternal(seekAction, /* triggeredMposRefresh */ false);
        return null;
    }

    @Override
    protected boolean isContentReadyToWatch() {
        // Readiness is judged on the seek target, not the current playback time, so onEnter must
        // have set mToTime first.
        return this.canResumeFromTimeInNanos(mToTime.getTotalNanoSeconds());
    }

    @Override
    protected void sendBufferStatusEvents(final float bufferStatus) {
        // Intentionally a no-op; SeekingState posts its own seek start and end events.
    }

    @Override
    public void onEnter(@Nonnull final Action incomingAction) throws MediaException {
        super.onEnter(incomingAction);

        ContentSession contentSession = mPlaybackStateContext.getContentSession();
        Preconditions.checkNotNull(contentSession, "Content session should be initialized in LoadingState");

        // Notify heuristics of the state change
        Heuristics heuristics = contentSession.getContext().getHeuristics();
        if (heuristics != null) {
            // Heuristics may be absent, in which case the state change goes unreported.
            heuristics.onPlaybackStateChange(HeuristicsPlaybackState.Seeking);
        }

        // Pause rendering while seeking.
        getRenderer().pause();

        // The cast below depends on this check, which runs after the renderer has already been
        // paused.
        Preconditions.checkState(incomingAction instanceof SeekAction, "Only a SeekAction should be used to enter the SeekingState.");
        final SeekAction seekAction = (SeekAction) incomingAction;

        if(contentSession.getContext().getSpecification().isLiveStream()) {
            mToTime = resolveToTimeWindowBoundary(seekAction.getToTime(), false);
        } else {
            mToTime = seekAction.getToTime();
        }
        // Current position in milliseconds; it is also the position given to the audio adaptation
        // set restart event.
        long currentTimeMillis = getPlaybackTimeInNanoseconds()/NANOSECONDS_IN_A_MILLISECOND;
        DLog.logf("Entering seeking state, seekto time (ms): %d, current time (ms): %d", mToTime.getTotalMilliseconds(), currentTimeMillis);

        // Computed from the requested target before any seek, so the start event reports the cache
        // state of the request itself.
        mIsInCachedRegion = canResumeFromTimeInNanos(mToTime.getTotalNanoSeconds());

        TimeSpan fromTime = new TimeSpan(getPlaybackTimeInNanoseconds());
        SeekCause seekCause = seekAction.getSeekCause();
        postEvent(new SeekStartEvent(fromTime, mToTime, mIsInCachedRegion));
        // Only manual seeks made outside the SDK player reach the interaction reporter.
        if (seekCause == SeekCause.MANUAL && !mMediaSystemSharedDependencies.isSDKPlayer()) {
            getInteractionReporter().reportSeekEvent(fromTime, mToTime);
        }
        PlaybackState outgoingState = seekAction.getOutgoingState();
        // Any outgoing state other than Playing or Paused leaves the outgoing action unset.
        if (outgoingState == PlaybackState.Playing) {
            setOutgoingAction(new PlayAction(getState()));
        } else if (outgoingState == PlaybackState.Paused) {
            setOutgoingAction(new PauseAction());
        }

        boolean containsAdsTrackingEndpoint = contentSession.getContentUrlSelector()
                .getCurrentContentUrl().getAdsTrackingEndpoint() != null;
        // For example, a MANUAL seek on a live stream whose current content URL has no ads
        // tracking endpoint refreshes the manifest. A STREAM_SEEK_OVER, a VOD seek, or any URL
        // with an endpoint does not.
        boolean shouldRefreshMpos = mPlaybackStateContext.getSpecification().isLiveStream() &&
                (seekCause == SeekCause.LIVE_OUT_OF_WINDOW || seekCause == SeekCause.MANUAL) &&
                !containsAdsTrackingEndpoint;

        if (shouldRefreshMpos) {
            DLog.logf("Triggering manifest refresh due to seek action, cause: " + seekCause);
            // Only refreshManifest is timed; the elapsed span goes into LiveManifestRefreshEvent.
            DurationTimer timer = new DurationTimer();
            TimeSpan timeBeforeRefreshMpos = TimeSpan.now();
            timer.setStartTime(timeBeforeRefreshMpos);
            contentSession.refreshManifest();
            TimeSpan timeAfterRefreshMpos = TimeSpan.now();
            TimeSpan elapsed = timer.elapsedUntil(timeAfterRefreshMpos);

            Heuristics heuristics1 = contentSession.getContext().getHeuristics();
            final boolean isDualRequestMode = (heuristics1 != null)
                    && (StreamBehavior.DUAL_REQUEST == heuristics1.getStreamBehavior());
            // After a refresh the data forwarder is re-initialized with the session protocol and
            // context state; dual request mode is false when heuristics are absent.
            mPlaybackStateDependencies.getDataForwarder().initialize(
                    contentSession.getProtocol(),
                    contentSession.getContext().getState(),
                    isDualRequestMode);
            postEvent(new LiveManifestRefreshEvent(fromTime, mToTime, seekAction, elapsed, mIsInCachedRegion));
        }

        // Actually do the seek.
        if (!mIsInCachedRegion && mPlaybackStateContext.getContentSession().shouldSwitchAudioAdaptationSet()) {
            // When the target is not cached and the session wants a different audio adaptation
            // set, no seek happens here; a restart event is posted instead and SeekEndEvent is
            // suppressed.
            mSendBufferStopOnExit = false;
            mPlaybackStateDependencies.getEventTransport().postEvent(
                PlaybackRestartEvent.newAudioAdaptationSetSeekRestartEvent(currentTimeMillis));
        } else {
            // shouldRefreshMpos tells the subtitles flush whether the manifest was just refreshed.
            handleSeekActionInternal(seekAction, shouldRefreshMpos);
        }
    }

    @Override
    public void onExit() throws MediaException {
        super.onExit();
        // Skipped after a restart was requested, so seeks with a restart end without SeekEndEvent.
        if (mSendBufferStopOnExit) {
            postEvent(new SeekEndEvent(new TimeSpan(getPlaybackTimeInNanoseconds()), mToTime, mIsInCachedRegion));
        }
    }

}
