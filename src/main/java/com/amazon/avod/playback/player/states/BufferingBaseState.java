package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A base class for buffering states. Includes logic for determining a buffering state condition
 * based on renderer and content state. While waiting, samples are forwarded to the renderer until
 * the renderer and content are ready to watch.
 */
public abstract class BufferingBaseState extends PlaybackEngineState {

    /** Duration to sleep in between successive pushes of samples from provider to renderer. */
    private static final int SLEEP_TIME_MILLISECONDS = 15;

    /**
     * Amount of time in between waiting log statements. Set to 10 seconds to avoid over-logging.
     */
    private static final int LOG_INTERVAL_MILLISECONDS = 10000;

    /**
     * {@link Action} to enqueue once the renderer and content are ready to watch.
     */
    private Action mOutgoingAction = null;

    /** True if an end-of-stream event with an insufficient buffer has been reported. */
    private boolean mIsEndOfStreamErrorReported;

    /** Used to log waiting conditions. */
    private final Stopwatch mLoggingStopwatch;

    /**
     * ctor for BufferingBaseState.
     *
     * @param deps    see {@link PlaybackEngineState}.
     * @param context see {@link PlaybackEngineState}.
     * @param ticker  see {@link PlaybackEngineState}.
     */
    protected BufferingBaseState(@Nonnull final PlaybackStateDependencies deps,
            @Nonnull final PlaybackStateContext context,
            @Nonnull final Ticker ticker) {
        super(deps, context, ticker);

        // Created unstarted, so elapsed time stays zero and no waiting log is written until
        // onEnter starts it.
        mLoggingStopwatch = Stopwatch.createUnstarted(ticker);
    }

    /**
     * Returns the number of milliseconds between the given nanoseconds.
     */
    private long getDurationMillis(final long startNanos, final long endNanos) {
        // Negative when the end time is before the start. The conversion truncates toward zero:
        // 1,999,999 ns gives 1 ms, and -1,999,999 ns gives -1 ms.
        final long durationNanos = endNanos - startNanos;
        return TimeUnit.MILLISECONDS.convert(durationNanos, TimeUnit.NANOSECONDS);
    }

    /** Indicates if the renderer and content are in a state in which we can continue playback. */
    private boolean isRendererAndContentReadyToWatch() {
        final boolean rendererNeedsMoreData = getRenderer().needsMoreSamplesToStartPlaying();
        final boolean contentIsReady = isContentReadyToWatch();

        // At most one waiting log every 10 seconds. The stopwatch restarts after each log, so the
        // interval counts from the last log, not from entry.
        if (mLoggingStopwatch.elapsed(TimeUnit.MILLISECONDS) >= LOG_INTERVAL_MILLISECONDS) {
            final String message = String.format("Still waiting in state %s (outgoing action %s, ); %s",
                                   this.getClass().getSimpleName(),
                                   mOutgoingAction != null ? mOutgoingAction.getActionType() : "none",
                                   getBufferingAnalysis());

            DLog.logf(message);

            mLoggingStopwatch.reset().start();
        }
        // Same as: the renderer needs no more samples AND the content is ready.
        return !(rendererNeedsMoreData || !contentIsReady);
    }

    /** This method returns a stringified JSON of playback metrics helpful for analyzing buffering */
    @Nonnull
    public String getBufferingAnalysis() {
        final PlaybackSessionProtocol psp = getPlaybackSessionProtocol();
        // Without a session protocol both watermarks fall back to 0, so the available buffer reads
        // as the negative of the last enqueued time.
        final long videoWatermarkNanos = (psp == null) ? 0 : psp.getLastAvailablePositionInNanos(StreamType.VIDEO);
        final long audioWatermarkNanos = (psp == null) ? 0 : psp.getLastAvailablePositionInNanos(StreamType.AUDIO);

        final long lastEnqueuedVideoTime = getRenderer().getLastTimeStampPassedToRendererInNanos(SampleType.VIDEO_SAMPLE);
        final long lastEnqueuedAudioTime = getRenderer().getLastTimeStampPassedToRendererInNanos(SampleType.AUDIO_SAMPLE);

        // Returned as is if building the JSON fails, so callers get an empty string rather than an
        // exception.
        String stringifiedAnalysisJSON = "";
        try {
            final JSONObject analysis = new JSONObject();

            analysis.put("playHeadNanos", getPlaybackTimeInNanoseconds());
            analysis.put("rendererStall", getRenderer().needsMoreSamplesToStartPlaying());
            analysis.put("contentReady", isContentReadyToWatch());

            JSONObject availBufferMillis = new JSONObject();
            // Available buffer is the content watermark minus the last enqueued timestamp. For
            // example, a watermark of 12,000,000,000 ns and a last enqueued time of 10,500,000,000
            // ns give 1500 ms.
            availBufferMillis.put("video", getDurationMillis(lastEnqueuedVideoTime, videoWatermarkNanos));
            availBufferMillis.put("audio", getDurationMillis(lastEnqueuedAudioTime, audioWatermarkNanos));

            analysis.put("availBufferMillis", availBufferMillis);

            JSONObject videoTimeNanos = new JSONObject();
            videoTimeNanos.put("content", videoWatermarkNanos);
            videoTimeNanos.put("player", lastEnqueuedVideoTime);
            analysis.put("videoTimeNanos", videoTimeNanos);

            JSONObject audioTimeNanos = new JSONObject();
            audioTimeNanos.put("content", audioWatermarkNanos);
            audioTimeNanos.put("player", lastEnqueuedAudioTime);
            analysis.put("audioTimeNanos", audioTimeNanos);

            stringifiedAnalysisJSON = analysis.toString();
        } catch (JSONException jsonEx) {
            DLog.exceptionf(jsonEx, "unable to format buffering analysis information");
        }

        return stringifiedAnalysisJSON;
    }

    /** Determines the next {@link PlaybackState} given the supplied current action.
     * If the incoming action is a seek, delegate all further decisions to sub-classes of buffering. If the incoming action is not a seek,
     * then determine whether the renderer and content are ready to watch; if not, stay in buffering and remember the action.
     *
     * @param currentAction  the action to handle
     * @throws MediaException
     */
    @Override
    public PlaybackState getNextState(final Action currentAction) throws MediaException {
        // If the action passed in is anything but a seek, override the result with the local state conditions.
        final PlaybackState nextState = super.getNextState(currentAction);
        // Seeks go to the subclass before any readiness check, so a seek is never held back while
        // buffering.
        if (currentAction.getActionType() == ActionType.Seek) {
            Preconditions.checkState(currentAction instanceof SeekAction,
                    "Only SeekAction should have an ActionType of Seek.");
            final Action localOutgoingAction = this.getOutgoingAction();
            DLog.logf("Seek within seek/buffer, outgoing action is %s",
                      localOutgoingAction != null ? localOutgoingAction.getActionType() : "(null)");
            return handleSeekAction((SeekAction) currentAction, nextState);
        } else if (nextState != null && nextState != PlaybackState.Shutdown && !isRendererAndContentReadyToWatch()) {
            // Can't leave this state yet, so return null.
            DLog.logf("Not ready to leave %s yet - Updating outgoing action to %s",
                      this.getClass().getSimpleName(),
                      currentAction.getActionType());

            // Overwrites any earlier held action, so only the latest non-seek action is enqueued
            // once ready. Returning null keeps the engine in this state. Null and Shutdown next
            // states are never held back.
            setOutgoingAction(currentAction);
            return null;
        } else {
            return nextState;
        }
    }

    /** Returns the {@link Action} to enqueue once ready to watch. */
    protected Action getOutgoingAction() {
        return mOutgoingAction;
    }

    /**
     * Invoked when there is enough data available to leave buffering. The
     * outgoing {@link Action}, if any, is enqueued as the next action to
     * execute.
     */
    protected void handleReadyToWatch() {
        // Reports 100% before the held action is enqueued.
        sendBufferStatusEvents(1.0f);

        final Action localOutgoingAction = getOutgoingAction();
        // Nothing is enqueued when no action is held.
        if (localOutgoingAction != null) {
            enqueueAction(localOutgoingAction);
        }
    }

    /**
     * Sub classes of buffering state have to provide handling behavior for seek actions.
     */
    protected abstract PlaybackState handleSeekAction(SeekAction seekAction, PlaybackState nextState) throws MediaException;

    /**
     * Invoked while waiting for enough data to be buffered. The
     * default behavior is to sleep a small time to avoid spinning the CPU.
     */
    protected void handleWaiting() {
        // Reports 0% on every waiting pass, then sleeps 15 ms so the loop does not spin the CPU.
        sendBufferStatusEvents(0.0f);

        sleep(SLEEP_TIME_MILLISECONDS);
    }

    /**
     * Helper method to indicate whether the buffering state can transition back to
     * playing based on the position being buffered to.
     *
     * @return whether it's safe to transition back to playing
     */
    protected abstract boolean isContentReadyToWatch();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnter(final Action action) throws MediaException {
        // Reset on every entry, so waiting logs restart their 10-second interval and the
        // end-of-stream error can be reported again.
        mLoggingStopwatch.reset().start();
        mIsEndOfStreamErrorReported = false;
    }

    /**
     * Forwards samples to the renderer and leaves buffering once the renderer and content are ready.
     */
    @Override
    public void onExecute() throws MediaException {
        // If both audio and video hit a "stream seek-over", try to handle it before forwarding more samples.
        if (mPendingAudioStreamSeekOverException != null && mPendingVideoStreamSeekOverException != null) {
            // Runs only when both audio and video have a pending seek-over. If handling fails,
            // buffering ends as if ready, so the held action still runs. No samples are forwarded
            // on this pass either way.
            if (!attemptToHandleStreamSeekOver()) {
                handleReadyToWatch();
            }
            return;
        }

        final RendererSampleReceiver.ForwardSampleReturnCode sampleReturnCode = forwardSampleToRenderer();
        if (sampleReturnCode == RendererSampleReceiver.ForwardSampleReturnCode.STREAM_SEEK_OVER_EXCEPTION) {
            // A seek-over result skips the readiness check and the wait for this pass.
            return;
        }

        // Readiness is checked even after a failed forward, so a buffer that is already sufficient
        // still leaves buffering. A SUCCESS result while not ready returns without sleeping, so
        // the next pass forwards again at once.
        if (isRendererAndContentReadyToWatch()) {
            handleReadyToWatch();
        } else if (sampleReturnCode != RendererSampleReceiver.ForwardSampleReturnCode.SUCCESS) {
            // Reported at most once per entry into the state; later end-of-stream results only
            // wait.
            if ((!mIsEndOfStreamErrorReported) && (sampleReturnCode == RendererSampleReceiver.ForwardSampleReturnCode.NO_SAMPLES_AVAILABLE)) {
                final String detailMessage = "Reached end-of-stream without content being ready to watch!  This may be indicative of an infinite spinner state";
                DLog.warnf(detailMessage);
                postEvent(new RetriablePlaybackErrorEvent(TimeSpan.now(), new PlaybackException(detailMessage)));
                mIsEndOfStreamErrorReported = true;
            }
            /*
             * Ensure the data connection while content is buffering and not ready, if playback is
             * restricted to buffered content, content view updates aren't awaited, or there are
             * download errors.
             */
            if (sampleReturnCode == RendererSampleReceiver.ForwardSampleReturnCode.CONTENT_BUFFERING
                    && !isContentReadyToWatch() && (mPlaybackStateContext.getContentSession().getContext().getState()
                    .isPlaybackRestrictedToBufferedContent() || !waitForContentViewUpdates() || hasDownloadErrors())) {
                ensureDataConnection();
            }

            handleWaiting();
        }
    }

    @Override
    public void onExit() throws MediaException {
        mLoggingStopwatch.stop();
    }

    /**
     * Resolves given time span to nearest time span of current time window.
     */
    protected TimeSpan resolveToTimeWindowBoundary(@Nonnull final TimeSpan span, final boolean isForward)
            throws ContentException {
        final ContentSession contentSession = mPlaybackStateContext.getContentSession();
        // Both lookups fail fast with a NullPointerException naming the missing value, rather than
        // failing inside the resolution call.
        Preconditions.checkNotNull(contentSession, "mPlaybackStateContext.getContentSession()");
        final ContentSessionContext contentSessionContext = contentSession.getContext();
        Preconditions.checkNotNull(contentSessionContext, "contentSession.getContext()");
        return new TimeSpan(contentSessionContext.getState().resolveToMediaTimeWindowBoundary(span.getTotalNanoSeconds(), isForward));
    }

    /** Sends events describing the current buffer level to interested clients. */
    protected abstract void sendBufferStatusEvents(float bufferPercentage);

    /**
     * Sets the {@link Action} to enqueue once ready to watch.
     *
     * @param outgoingAction the action to enqueue.
     */
    protected void setOutgoingAction(final Action outgoingAction) {
        // Passing null clears the held action, and handleReadyToWatch then enqueues nothing.
        mOutgoingAction = outgoingAction;
    }
}
