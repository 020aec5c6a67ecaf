package com.amazon.avod.playback.player.states;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.exceptions.StreamSeekOverException;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.player.PlaybackStateTransitionTable;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.userdownload.DownloadWanConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class abstracts out the general decision-making logic that is common across various
 * {@link PlaybackState}s. Each state can choose to override the default behavior and provide
 * special handling. For instance, certain states need video to be available to the
 * {@link #onExecute()} method they are in whereas the other states may be fine to take action based
 * on any data.
 */
public abstract class PlaybackEngineState {

    /** Number of nanos in a millisecond for converting from milliseconds to nanos. */
    public static final long NANOSECONDS_IN_A_MILLISECOND = TimeUnit.MILLISECONDS.toNanos(1);

    /**
     * Milliseconds used by the no-argument sleep(). This is much longer than the 15 ms poll used
     * while waiting for a seek-over boundary.
     */
    private static final int DEFAULT_SLEEP_DURATION = 500;

    /*
     * Sleep duration while waiting for the play head to reach the seek over position.
     */
    private static final int SLEEP_TIME_MILLISECONDS = 15;
    
    /*
     * Time out in milliseconds for waiting for status updates from
     * the Content View periodically.
     */
    private static final int UPDATE_CONTENT_VIEW_RETRY_TIMEOUT_MILLISECONDS = 3000;

    /**
     * Every state built by one PlaybackStateFactory gets the same dependencies and context
     * instances, so a change made through the context is seen by all states.
     */
    protected final PlaybackStateDependencies mPlaybackStateDependencies;
    protected final PlaybackStateContext mPlaybackStateContext;
    
    /*
     * We maintain track of these exceptions in case we need to handle as we cannot handle
     * them immediately if it's in the middle of submitting sources, resetting buffers, etc.
     */
    protected StreamSeekOverException mPendingAudioStreamSeekOverException = null;
    /**
     * These are passed back into submitSample on every forward. attemptToHandleStreamSeekOver
     * needs both set, and clears both only after it has enqueued the seek.
     */
    protected StreamSeekOverException mPendingVideoStreamSeekOverException = null;
    /**
     * Created unstarted and started lazily by waitForContentViewUpdates. It keeps running across
     * calls until an update resets it.
     */
    private final Stopwatch mWaitTimerOnContentViewUpdates;

    /**
     * Proximity threshold for registering playback exception as a seek over exception. This is to prevent playback
     * exceptions related to seeking that happen at the current playback position to trigger seek over.
     */
    private Long seekTriggerProximityThresholdInNanoseconds = null;

    /**
     * Default constructor.
     *
     * @param playbackStateDependencies Contains references to all major components of the player
     *            controller.
     */
    protected PlaybackEngineState(final PlaybackStateDependencies playbackStateDependencies,
                                  final PlaybackStateContext playbackStateContext,
                                  final Ticker ticker) {
        this.mPlaybackStateDependencies = playbackStateDependencies;
        this.mPlaybackStateContext = playbackStateContext;
        this.mWaitTimerOnContentViewUpdates = Stopwatch.createUnstarted(ticker);
    }

    /**
     * Retrieves debug information regrading the content for the purpose of debug information.
     */
    @Nonnull
    private final String getContentDebugInfo() {
        return getPlaybackSessionProtocol().getContentDebugInfo();
    }

    /**
     * Reads the configured threshold once and caches it; a null field means it has not been read
     * yet. Later config changes are not picked up by this instance.
     */
    private long getSeekTriggerProximityThresholdInNanoseconds() {
        if (this.seekTriggerProximityThresholdInNanoseconds == null) {
            this.seekTriggerProximityThresholdInNanoseconds = mPlaybackStateDependencies.getConfig()
                .getSeekTriggerProximityThreshold().getTotalNanoSeconds();
        }

        return this.seekTriggerProximityThresholdInNanoseconds;
    }

    public static int getUpdateContentViewRetryTimeoutMilliseconds() {
        return UPDATE_CONTENT_VIEW_RETRY_TIMEOUT_MILLISECONDS;
    }

    /**
     * Both pending exceptions must be non-null here. The earlier of the two seek-from positions is
     * used, so seek-over triggers as soon as either stream's boundary is near. Example: threshold
     * 100 ms, video seek-from 10.0 s, audio 10.2 s, play head 9.95 s gives a delta of 50 ms, so
     * the result is true.
     */
    private boolean hasPlayheadReachedSeekFromPosition() {
        final long minSeekFromPositionInNanoseconds =
                Math.min(mPendingVideoStreamSeekOverException.getSeekFromPositionInNanoseconds(),
                mPendingAudioStreamSeekOverException.getSeekFromPositionInNanoseconds());

        final long currentPlayHeadInNanoseconds = getPlaybackTimeInNanoseconds();

        final long deltaInNanoseconds = Math.abs(currentPlayHeadInNanoseconds - minSeekFromPositionInNanoseconds);
        // Any one condition is enough: within the threshold on either side, already past the
        // boundary, or the renderer starving. The renderer check stops the wait from lasting
        // forever when the play head cannot advance to the boundary.
        boolean seekOverRequired = (deltaInNanoseconds <= getSeekTriggerProximityThresholdInNanoseconds())                    // Play head is in close proximity of seek from position
                || (currentPlayHeadInNanoseconds >= minSeekFromPositionInNanoseconds)
                || getRenderer().needsMoreSamplesToContinuePlaying();  // Play head and other renderer(s) cannot progress

        if (seekOverRequired) {
            DLog.warnf("Reached seek-over position: currentPlayHeadInNanoseconds: %s minSeekFromPositionInNanoseconds: %s deltaInNanoseconds: %s",
                    currentPlayHeadInNanoseconds, minSeekFromPositionInNanoseconds, deltaInNanoseconds);
        }
        return seekOverRequired;
    }

    /**
     * Handles pending stream seek over exceptions that occur during playback.
     * @return True if this method handled the seek over exception.
     */
    protected final boolean attemptToHandleStreamSeekOver() {
        boolean handledSeekOver = false;

        // A non-immediate exception fills only one stream's field, so this throws
        // IllegalStateException if called before both streams have reported.
        Preconditions.checkState(mPendingAudioStreamSeekOverException != null && mPendingVideoStreamSeekOverException != null,
                "Pending audio and video exceptions cannot be null when this method is called.");

        // Not at the boundary yet, so sleep 15 ms and return false; the caller is expected to poll
        // again on its next pass.
        if (!hasPlayheadReachedSeekFromPosition()) {
            sleep(SLEEP_TIME_MILLISECONDS);
        } else {
            // Create a stream position based on maximum of audio and video seek to positions
            // to seek beyond stream boundary
            final long seekToPositionInNanoseconds =
                    Math.max(mPendingAudioStreamSeekOverException.getSeekToPositionInNanoseconds(),
                    mPendingVideoStreamSeekOverException.getSeekToPositionInNanoseconds());

            // The event always carries the video exception, even if the audio one caused the seek.
            postEvent(new RetriablePlaybackErrorEvent(new TimeSpan(getPlaybackTimeInNanoseconds()),
                    mPendingVideoStreamSeekOverException));
            DLog.warnf(String.format("Seeking triggered because of: %s",
                    mPendingVideoStreamSeekOverException.getMessage()));

            // The seek target is the later of the two seek-to positions, so both streams land past
            // their boundary. Example: audio 12.0 s and video 12.4 s seek to 12.4 s. The seek goes
            // to the tail of the queue, unlike the audio-track recreation seek.
            enqueueAction(new SeekAction(new TimeSpan(seekToPositionInNanoseconds), getState(),
                    SeekAction.SeekCause.STREAM_SEEK_OVER));

            // Clear pending exceptions
            mPendingAudioStreamSeekOverException = null;
            mPendingVideoStreamSeekOverException = null;
            handledSeekOver = true;
        }
        return handledSeekOver;
    }

    /**
     * Checks if the protocol can satisfy a seek using download data to the passed in time.
     *
     * @param timeInNanos The time in nanos to check for downloaded data.
     * @return True if the protocol can be resumed from the passed in time. False otherwise.
     */
    protected final boolean canResumeFromTimeInNanos(long timeInNanos) {
        return getPlaybackSessionProtocol().canResumeFromTimeInNanos(timeInNanos);
    }

    /**
     * Checks if the protocol can satisfy a seek to the passed in time.
     *
     * @param timeInNanos The time to check in nanos.
     * @return True if a seek to the passed in time is possible. False otherwise.
     */
    protected final boolean canStartFromTimeInNanos(long timeInNanos) {
        return getPlaybackSessionProtocol().canStartWatchingFromTimeInNanos(timeInNanos);
    }

    /**
     * Enqueues the action to the action queue.
     *
     * @param action Action to queue.
     */
    protected final void enqueueAction(final Action action) {
        DLog.enterf("enqueueAction: %s", action);
        mPlaybackStateDependencies.getActionQueue().enqueueAction(action);
    }

    /**
     * Enqueues the action to the head of the action queue.
     *
     * @param action Action to enqueue to the head of the queue.
     */
    protected final void enqueueActionToHead(final Action action) {
        DLog.enterf("enqueueAction to head: %s", action);
        mPlaybackStateDependencies.getActionQueue().enqueueActionToHead(action);
    }

    /**
     * This method is used to verify if a network connection exists, and if it does it makes sure the connection
     * does not break one of the allowed protection boundaries in which it allows playback.
     *
     * @throws MediaException Thrown when no data connection exists at all, or one that isn't allowed.
     */
    protected final void ensureDataConnection() throws MediaException {

        final NetworkConnectionManager connectionManager = mPlaybackStateDependencies.getNetworkConnectionManager();

        // No data connection always throws. A connection that is not WAN returns without
        // consulting any setting.
        if (!connectionManager.hasDataConnection()) {
            String errorMessage = String.format("Not able to continue playback due to lack of network connection - %s", getContentDebugInfo());
            throw new PlaybackException(PlaybackException.PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION, errorMessage);
        } else if (connectionManager.hasWANConnection()) {
            // If the user has negative settings for the WAN connection, we can not continue streaming.
            ContentSessionType contentSessionType = mPlaybackStateContext.getContentSession().getContext().getSessionType();

            boolean allowPlaybackOrDownloadingOverWAN;
            // STREAMING follows the playback WAN setting, and both download-backed types follow
            // the user's WAN download setting. Any other session type throws
            // IllegalStateException, even when WAN is allowed.
            switch (contentSessionType) {
                case STREAMING:
                    allowPlaybackOrDownloadingOverWAN = PlaybackConfig.getInstance().isWANMobileVideoEnabled();
                    break;
                case PROGRESSIVE_PLAYBACK:
                case DOWNLOAD:
                    allowPlaybackOrDownloadingOverWAN = DownloadWanConfig.getInstance().isWANDownloadingEnabledByUser();
                    break;
                default:
                    throw new IllegalStateException(String.format("Should not be in PlaybackEngineState with content session type %s", contentSessionType));
            }

            if (!allowPlaybackOrDownloadingOverWAN) {
                String errorMessage = String.format("Not able to continue playback since we are restricted to playing buffered content and we have reached the end of the buffer - content info - %s", getContentDebugInfo());
                PlaybackException.PlaybackError error;
                // The error code separates streaming from the two download-backed session types.
                if (contentSessionType == ContentSessionType.STREAMING) {
                    error = PlaybackException.PlaybackError.PLAYBACK_CONTENT_BUFFERING_CONNECTION_RESTRICTED;
                } else {
                    error = PlaybackException.PlaybackError.DOWNLOAD_CONTENT_BUFFERING_CONNECTION_RESTRICTED;
                }
                throw new PlaybackException(error, errorMessage);
            }
        }
    }

    /**
     * Forwards sample to the renderer submission engine and gets the sample for the renderer.
     * Also, handles seek over
     *
     * @return Return code for submission to the renderer.
     * @throws MediaException If unable to submit sample to the renderer.
     */
    protected final RendererSampleReceiver.ForwardSampleReturnCode forwardSampleToRenderer() throws MediaException {
        RendererSampleReceiver.ForwardSampleReturnCode forwardSampleToRendererReturnCode;

        try {
            forwardSampleToRendererReturnCode = mPlaybackStateDependencies
                    .getDataForwarder().submitSample(getState(),
                            mPendingAudioStreamSeekOverException, mPendingVideoStreamSeekOverException);

            // The seek goes to the head of the queue so it runs before any action already queued.
            // The return code still reaches the caller unchanged.
            if (forwardSampleToRendererReturnCode == RendererSampleReceiver.ForwardSampleReturnCode.AUDIO_TRACK_IS_DEAD_ERROR) {
                // Seek to the audio track recreation time ahead of any other queued action
                enqueueActionToHead(new SeekAction(mPlaybackStateDependencies.getDataForwarder().getAudioTrackRecreationTime(),
                        getState(), SeekAction.SeekCause.AUDIO_TRACK_RECREATION));
            }
        } catch(final StreamSeekOverException ste) {
            // An immediate exception fills both fields with the same instance, which meets the
            // precondition of attemptToHandleStreamSeekOver at once. Otherwise only the matching
            // stream is recorded, and any type other than AUDIO is treated as video.
            if (ste.shouldHandleImmediately()) {
                // The exception must be handled immediately, so both buffers need to take care of it
                mPendingVideoStreamSeekOverException = ste;
                mPendingAudioStreamSeekOverException = ste;
            } else {
                if (ste.getStreamType() == StreamType.AUDIO) {
                    mPendingAudioStreamSeekOverException = ste;
                } else {
                    mPendingVideoStreamSeekOverException = ste;
                }
            }

            // Callers see a seek-over as this return code rather than as a thrown exception.
            forwardSampleToRendererReturnCode = RendererSampleReceiver.ForwardSampleReturnCode.STREAM_SEEK_OVER_EXCEPTION;
        }

        return forwardSampleToRendererReturnCode;
    }

    /**
     * Forwards sample to subtitle engine.
     * 
     * @param sampleTimeInNanos Sample time to use
     * @throws MediaException If failed to submit data sample
     */
    protected final void forwardSubtitlesToSubtitleEngine(final long sampleTimeInNanos) throws MediaException {
        // Only a subtitle seek-over is dropped; any other MediaException from the subtitles engine
        // still propagates.
        try {
            mPlaybackStateContext.getSubtitlesEngine().trySubmitSample(sampleTimeInNanos);
        } catch (final StreamSeekOverException e) {
            // Do not let subtitle exception break video playback. Also, we don't have to handle this for subtitles
            DLog.warnf("VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE in subtitles. Seek over not required for subtitles. " +
                       "Dropping the exception and moving to next subtitle sample");
        }
    }

    /**
     * Gets the consumption ID of the current content session. May be {@code null} if there is no content session.
     * @return the consumption ID for the session or {@code null} if none exists
     */
    @Nullable
    public String getConsumptionId() {
        ContentSession contentSession = mPlaybackStateContext.getContentSession();
        return contentSession == null ? null : contentSession.getConsumptionId();
    }

    @Nonnull
    protected final AloysiusInteractionReporterInterface getInteractionReporter() {
        return mPlaybackStateDependencies.getInteractionReporter();
    }

    /**
     * Gets the current NetworkConnectionManager instance.
     * @return the current NetworkConnectionManager instance.
     */
    protected final NetworkConnectionManager getNetworkConnectionManager() {
        return mPlaybackStateDependencies.getNetworkConnectionManager();
    }

    /**
     * Gets the next state given the action.
     *
     * @param action Action to transition state.
     * @return Next state.
     * @throws MediaException Thrown by {@link PlaybackStateTransitionTable#getNextState} when an invalid state
     *   transition is found.
     */
    public PlaybackState getNextState(final Action action) throws MediaException {
        // The transition depends only on the subclass's getState() and the action type. An invalid
        // pair throws.
        return PlaybackStateTransitionTable.getNextState(getState(), action.getActionType());
    }

    @Nonnull
    protected final AloysiusPlaybackReporterInterface getPlaybackEventReporter() {
        return mPlaybackStateDependencies.getPlaybackReporter();
    }

    /**
     * Gets the protocol for playback/data retrieval.
     *
     * @return The {@link PlaybackSessionProtocol} instance.
     */
    protected final PlaybackSessionProtocol getPlaybackSessionProtocol() {
        return mPlaybackStateContext.getProtocol();
    }

    /**
     * Returns the current position being played back in nanoseconds.
     */
    public final long getPlaybackTimeInNanoseconds() {
        return getTimeline().getCurrentPlayTimeInNanos();
    }

    /**
     * Gets the profiler instance.
     * @return Profiler instance.
     */
    protected final MediaProfiler getProfiler() {
        return mPlaybackStateDependencies.getProfiler();
    }
    
    /**
     * Gets the video renderer instance being used for playback.
     * @return Video renderer instance.
     */
    protected final VideoRenderer getRenderer() {
        return mPlaybackStateDependencies.getRenderer();
    }

    public abstract PlaybackState getState();

    protected final SubtitlesEngine getSubtitlesEngine() {
        return mPlaybackStateContext.getSubtitlesEngine();
    }

    /**
     * Accesses the playback timeline that provides information about the buffered
     * and playing stream.
     *
     * @return Current playback timeline instance.
     */
    protected final VideoPlaybackTimeline getTimeline() {
        return mPlaybackStateDependencies.getTimeline();
    }

    /**
     * Determines whether the download has errors reported.
     *
     * @return True if there are download errors. False otherwise.
     */
    protected final boolean hasDownloadErrors() {
        return getPlaybackSessionProtocol().hasDownloadErrors();
    }

    /**
     * Determines whether there are updates for the content view.
     *
     * @return True if there are updates for the content view. False otherwise.
     */
    protected final boolean hasUpdatesForContentView() {
        return getPlaybackSessionProtocol().hasUpdatesForContentView();
    }

    /**
     * Implements the entry steps for a playback engine state.
     *
     * @param action Action associated with entering this playback state.
     */
    public abstract void onEnter(Action action) throws MediaException;

    /**
     * This is the main execution method that is invoked when in a particular playback state.
     * Typically, it'll just run one atomic set of tasks. Hence, it is expected to complete within a small
     * fraction of a second. In case, it needs to guarantee the execution of certain tasks, it can
     * enqueue actions to the action queue.
     */
    public abstract void onExecute() throws MediaException;

    /**
     * Implements the exit steps for a playback engine state, invoked when transitioning out of
     * a PlaybackEngineState.
     */
    public abstract void onExit() throws MediaException;

    /**
     * Posts transport event.
     *
     * @param playbackEvent Event to post
     */
    protected final void postEvent(final PlaybackEvent playbackEvent) {
        mPlaybackStateDependencies.getEventTransport().postEvent(playbackEvent);
    }

    /**
     * Puts the current thread to sleep for some time.
     */
    protected final void sleep() {
        sleep(DEFAULT_SLEEP_DURATION);
    }

    /**
     * Puts the current thread to sleep for a given number of milliseconds.
     * 
     * @param timeInMs Number of milliseconds to sleep.
     */
    protected final void sleep(final int timeInMs) {
        // An interrupt ends the sleep early and is only logged. Thread.sleep clears the thread's
        // interrupted status before throwing, so that status stays cleared.
        try {
            Thread.sleep(timeInMs);
        } catch (final InterruptedException e) {
            DLog.exceptionf(e);
        }
    }

    /**
     * This method waits for the content view to either provide an update on the download session OR
     * determine if there has been no update for a certain timeout and therefore there is an issue on
     * the Content View side.
     *
     * @return False if the call timed out while waiting for the content view to update or true otherwise.
     */
    protected final boolean waitForContentViewUpdates() {
        // Returns true while updates keep arriving, or while less than 3000 ms has passed since
        // the first wait or the last update. Example with no updates, calls at 0, 1000 and 3100 ms
        // return true, true, false. The result stays false until an update arrives.
        if (!mWaitTimerOnContentViewUpdates.isRunning()) {
            mWaitTimerOnContentViewUpdates.start();
        }

        final boolean updatesAreAvailable = hasUpdatesForContentView();
        final boolean waitingForUpdates = updatesAreAvailable ||
                (mWaitTimerOnContentViewUpdates.elapsed(TimeUnit.MILLISECONDS) < getUpdateContentViewRetryTimeoutMilliseconds());

        // Reset stops and zeroes the stopwatch, so the next call starts a fresh 3000 ms window.
        if (updatesAreAvailable) {
            // Reset the timer
            mWaitTimerOnContentViewUpdates.reset();
        }

        return waitingForUpdates;
    }

    /**
     * Wait until the next action is available to process state.
     */
    protected final void waitForNextAction() {
        mPlaybackStateDependencies.getActionQueue().waitForNextAction();
    }
}
