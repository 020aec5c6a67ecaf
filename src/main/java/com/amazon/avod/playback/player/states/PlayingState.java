package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.PlayerBindState;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.event.playback.BitrateChangeEvent;
import com.amazon.avod.playback.event.playback.PlaybackCompletedEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.playback.player.LowFpsChecker;
import com.amazon.avod.playback.player.PlaybackLiveTimeWindowTracker;
import com.amazon.avod.playback.player.PlaybackPerformanceReporter;
import com.amazon.avod.playback.player.RendererActivityWatchdog;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.BufferAction;
import com.amazon.avod.playback.player.actions.PauseAction;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticEvent;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * While in playing state, the player should submit output samples in the queue to the renderer as
 * they become available to be played out according to configuration. When these
 * are submitted, the renderer will do the actual rendering work asynchronously. If in the
 * course of forwarding these samples to the renderer, an underrun occurs, we will
 * pause playback, move to buffering state, and wait for the content management
 * strategy to start sending more samples.
 * This state is also responsible for raising some relevant events to reporters who track
 * various factoids about the current playback.
 */
public final class PlayingState extends PlaybackEngineState {
    /**
     * With this default, a status event is posted about once per second of playback time.
     */
    private static final TimeSpan STATUS_EVENT_DEFAULT_INTERVAL = TimeSpan.fromSeconds(1.0);
    /**
     * For how long we should sleep when the renderer isn't accepting samples or when our content
     * layer isn't accepting samples. This is not particularly customizable because of its low
     * importance, but its value will affect latency of playback resuming in the event the content
     * queues are starved for selected content.
     */
    private static final int SLEEP_TIME_MILLISECONDS = 15;
    /**
     * The same type string labels both the QoS metric and the diagnostic event.
     */
    private static final String STREAM_META_DATA_QOS_TYPE = "StreamMetaData";
    private static final String LIVE_WINDOW_START_TIME_THRESHOLD_QOS_TYPE = "LiveWindowStartTimeThreshold";

    /**
     * Checker to make sure we keep rendering at the right rate.
     */
    private final LowFpsChecker mFpsChecker;

    /**
     * Keeps track of the last time the renderer updated its rendering clock, and takes an action
     * when this watchdog determines the stream has frozen.
     */
    private final RendererActivityWatchdog mRendererActivityWatchdog;

    /**
     * The amount of time that should pass after rendering resumes in {@link ResumeEvent} reported by the renderer
     * before the {@link ResumeEvent} will be posted into the {@link
     * com.amazon.avod.playback.PlaybackExperience}.
     */
    private final long mTimeToRenderedBeforePostingResumeInNanoseconds;

    /**
     * Interval (in nanoseconds) at which to post a status event.
     */
    private final long mStatusEventIntervalInNanoseconds;

    /**
     * Long.MAX_VALUE stands for "no status event yet". onEnter replaces it with the resume time,
     * so all status and resume timing counts from the moment the renderer resumed.
     */
    private long mTimeOfLastStatusEventInNanoseconds = Long.MAX_VALUE;

    private final PlaybackLiveTimeWindowTracker mPlaybackLiveTimeWindowTracker;

    // Keeps track of the last bitrate seen for each sample type because we only want to
    // report bitrate change when it is actually changing. Init this with SampleType -1
    private final Map<SampleType, Integer> mLastBitrates;

    private boolean mSentPlaybackCompletedEvent = false;

    private boolean mSentPlaybackStartEvent = false;

    private boolean mSentResumeEvent = false;

    private final boolean mShouldReportMetaData;

    @SuppressWarnings("PMD.ImmutableField")
    private static class ProfilerTags {
        public static final String RESUME_RENDERER = "ResumeRenderer";
    }

    /**
     * To accommodate any configuration requirements, this public constructor will be used to
     * construct this object. In order to get finer-grained control over this state's dependencies,
     * use @{@link PlayingState#PlayingState(PlaybackStateDependencies, PlaybackStateContext,
     * LowFpsChecker, RendererActivityWatchdog, TimeSpan, boolean, TimeSpan,
     * PlaybackPerformanceReporter, Ticker, PlaybackLiveTimeWindowTracker)}
     */
    public PlayingState(final PlaybackStateDependencies dependencies,
            final PlaybackStateContext context) {
        // The public constructor builds the default collaborators from the config and uses the
        // Android ticker.
        this(dependencies, context,
                new LowFpsChecker(dependencies.getConfig(), dependencies.getEventTransport()),
                new RendererActivityWatchdog(dependencies.getConfig(), dependencies.getRendererScheme()),
                dependencies.getConfig().getTimeToRenderBeforePostingResume(),
                dependencies.getConfig().getShouldReportStreamMetaData(),
                STATUS_EVENT_DEFAULT_INTERVAL,
                new PlaybackPerformanceReporter(dependencies.getEventTransport()),
                Tickers.androidTicker(),
                new PlaybackLiveTimeWindowTracker(dependencies.getConfig()));
    }

    @VisibleForTesting
    PlayingState(
            final PlaybackStateDependencies dependencies,
            final PlaybackStateContext context,
            final LowFpsChecker fpsChecker,
            @Nonnull final RendererActivityWatchdog rendererActivityWatchdog,
            final TimeSpan timeToRenderBeforePostingResume,
            final boolean shouldReportMetaData,
            final TimeSpan statusEventInterval,
            final PlaybackPerformanceReporter performanceReporter,
            final Ticker ticker,
            @Nonnull final PlaybackLiveTimeWindowTracker playbackLiveTimeWindowTracker) {
        super(dependencies, context, ticker);
        mFpsChecker = fpsChecker;
        // The watchdog and tracker are rejected when null. The FPS checker is not checked.
        mRendererActivityWatchdog = Preconditions.checkNotNull(rendererActivityWatchdog, "rendererActivityWatchdog");
        mTimeToRenderedBeforePostingResumeInNanoseconds = timeToRenderBeforePostingResume.getTotalNanoSeconds();
        mStatusEventIntervalInNanoseconds = statusEventInterval.getTotalNanoSeconds();
        mPlaybackLiveTimeWindowTracker = Preconditions.checkNotNull(playbackLiveTimeWindowTracker, "playbackLiveTimeWindowTracker");
        mShouldReportMetaData = shouldReportMetaData;

        // Seeded with -1 so the first real bitrate for each type counts as a change.
        mLastBitrates = Maps.newEnumMap(SampleType.class);
        mLastBitrates.put(SampleType.AUDIO_SAMPLE, -1);
        mLastBitrates.put(SampleType.VIDEO_SAMPLE, -1);

        VideoRenderer renderer = getRenderer();
        // The performance reporter listens to the renderer from construction on, not just while
        // playing.
        renderer.addListener(performanceReporter);
    }

    private void sendBitrateChangeEvent(final long currentTimeInNanoseconds, final SampleType sampleType) {
        // The map holds only AUDIO_SAMPLE and VIDEO_SAMPLE. Any other type returns null and fails
        // on unboxing.
        int lastBitrate = mLastBitrates.get(sampleType);
        int bitrate = getRenderer().getBitrate(sampleType);
        // Non-positive bitrates are ignored and leave the last value unchanged. The first positive
        // bitrate always differs from the initial -1, so it is reported with -1 as the previous
        // value.
        if (bitrate > 0 && bitrate != lastBitrate) {
            postEvent(new BitrateChangeEvent(new TimeSpan(currentTimeInNanoseconds), bitrate, lastBitrate, sampleType));
            mLastBitrates.put(sampleType, bitrate);
        }
    }

    /**
     * Various code paths report events in case anything has changed. Call this in one place to do
     * that work. The exception to this is when the renderer reports an error, in which case
     * we immediately respond to the event by putting the engine into the proper state (done through
     * a different code path).
     */
    private void sendEventsOnExecute(final long currentTimeInNanoseconds) {
        VideoRenderer renderer = getRenderer();
        // Math.abs keeps the elapsed time non-negative even if the current time is behind the
        // stored base.
        final long timeSinceLastStatusEventInNanoseconds = Math.abs(currentTimeInNanoseconds - mTimeOfLastStatusEventInNanoseconds);

        // Only notify ResumeEvent if we exceed the time to render before resuming threshold
        if (!mSentResumeEvent && timeSinceLastStatusEventInNanoseconds > mTimeToRenderedBeforePostingResumeInNanoseconds) {
            postEvent(new ResumeEvent(new TimeSpan(currentTimeInNanoseconds)));
            mSentResumeEvent = true;
        }

        // Poll for the latest rendered time. If the renderer has no valid timestamp yet,
        // the rendered time is reported as 0.
        long lastRenderedTimeStampInNanos = 0;
        // If the renderer has no valid timestamp yet, the exception is swallowed and the status
        // event carries 0.
        try {
             lastRenderedTimeStampInNanos = renderer.getLastRenderedTimeStampInNanos();
        } catch (final InvalidRendererTimestampException e) { }

        // Send status event if it's time to do this
        if (timeSinceLastStatusEventInNanoseconds > mStatusEventIntervalInNanoseconds) {
            // For live streaming, the playback pos is different from renderer pos
            postEvent(new StatusEvent(currentTimeInNanoseconds,
                    lastRenderedTimeStampInNanos,
                    renderer.getLastTimeStampPassedToRendererInNanos(SampleType.VIDEO_SAMPLE),
                    renderer.getLastTimeStampPassedToRendererInNanos(SampleType.AUDIO_SAMPLE),
                    renderer.getRendererPerformanceData()));
            // remember when the status event was last sent
            mTimeOfLastStatusEventInNanoseconds = currentTimeInNanoseconds;
        }
        sendBitrateChangeEvent(currentTimeInNanoseconds, SampleType.AUDIO_SAMPLE);
        sendBitrateChangeEvent(currentTimeInNanoseconds, SampleType.VIDEO_SAMPLE);
    }

    /*
     * Captures the playbackType - Primary/Secondary audioTrack.
     */
    @Nullable
    public String getAudioTrackId() {
        final String primaryAudioTrackId;
        if (mPlaybackStateContext.getSpecification() != null) {
            primaryAudioTrackId = mPlaybackStateContext.getSpecification().getPrimaryAudioTrackId();
        } else {
            DLog.devf("AudioTrackId for the current title is not available");
            primaryAudioTrackId = null;
        }

        return primaryAudioTrackId;
    }

    @Override
    @Nullable
    public String getConsumptionId() {
        final String consumptionId;
        if (mPlaybackStateContext.getContentSession() != null) {
            consumptionId = mPlaybackStateContext.getContentSession().getConsumptionId();
        } else {
            DLog.devf("ConsumptionId for the current title is not available");
            consumptionId = null;
        }

        return consumptionId;
    }

    /*
     * Captures the languageCode for the current playback
     */
    @Nullable
    public String getLanguageCode() {
        String languageCode = null;
        final VideoSpecification videoSpecification = mPlaybackStateContext.getSpecification();
        // Unlike getAudioTrackId, this throws IllegalStateException when there is no
        // specification.
        Preconditions.checkState(videoSpecification != null, "videoSpecification must be nonnull here as we are in Playing State");
        if (videoSpecification.isLiveStream()) {
            languageCode = videoSpecification.getAudioLanguage();
        } else {
            final ContentSession contentSession = mPlaybackStateContext.getContentSession();
            final ImmutableList<AudioTrackMetadata> audioTrackMetadataList = contentSession.getAudioTrackMetadataList();
            // A single track is used whatever its ID. With several tracks the primary ID picks
            // one. An empty list or no match returns null after a warning.
            if (audioTrackMetadataList.size() == 1) {
                languageCode = audioTrackMetadataList.get(0).getLanguageCode();
            } else {
                final String audioTrackId = videoSpecification.getPrimaryAudioTrackId();
                for (final AudioTrackMetadata audioTrackMetadata : audioTrackMetadataList) {
                    // equals is called on the metadata's ID, so a null primary ID simply never
                    // matches.
                    if (audioTrackMetadata.getAudioTrackId().equals(audioTrackId)) { //NOPMD - Don't use short circuit if its a method call
                        return audioTrackMetadata.getLanguageCode();
                    }
                }
                DLog.warnf("languageCode is not available in the audioTrackMetadataList");
            }
        }

        return languageCode;
    }


    @Override
    public PlaybackState getState() {
        return PlaybackState.Playing;
    }

    @Override
    public void onEnter(final Action action) throws MediaException {
        // A non-PlayAction throws IllegalArgumentException. A null action fails earlier, while the
        // message is being built.
        Preconditions.checkArgument(action instanceof PlayAction,
                                    String.format("Unhandled action of type %s sent to PlayingState", action.getClass().getSimpleName()));
        // This needs a content session. Heuristics may be absent.
        final Heuristics heuristics = mPlaybackStateContext.getContentSession().getContext().getHeuristics();
        if (heuristics != null) {
            heuristics.onPlaybackStateChange(HeuristicsPlaybackState.Playing);
        }

        final PlayAction playAction = (PlayAction) action;

        // Playback time is in nanoseconds and is converted to milliseconds to match the window
        // offsets, e.g. 5,000,000,000 ns gives 5,000 ms.
        final long currentTime = getPlaybackTimeInNanoseconds() / NANOSECONDS_IN_A_MILLISECOND;
        DLog.logf("Entering playing state current time (ms): %d", currentTime);
        // The live-window check runs only on re-entry after the start event, never on the first
        // entry. All values are milliseconds relative to the manifest availability start. For
        // example, with availability start 1,000,000, window 1,060,000 to 1,120,000 and current
        // time 130,000, the offsets are 60,000 and 120,000, so the player seeks back to 120,000.
        if (mSentPlaybackStartEvent && mPlaybackStateContext.getSpecification().isLiveStream()) {
            final ContentSession contentSession = mPlaybackStateContext.getContentSession();
            Preconditions.checkNotNull(contentSession, "Content session should be initialized in LoadingState");
            final long availabilityStartTimeMillis = contentSession.getContext().getManifest().getAvailabilityStartTimeMillis();
            final long timeWindowStartTimeMillis = contentSession.getTimeWindowStartMillis();
            final long timeWindowEndTimeMillis = contentSession.getTimeWindowEndMillis();
            final long timeWindowStartOffsetInMs = timeWindowStartTimeMillis - availabilityStartTimeMillis;
            final long timeWindowEndOffsetInMs = timeWindowEndTimeMillis - availabilityStartTimeMillis;

            // The cause records whether playback re-entered from Buffering, so the two
            // out-of-window cases are reported apart.
            final SeekAction.SeekCause seekCause = playAction.getOutgoingState() == PlaybackState.Buffering
                    ? SeekAction.SeekCause.LIVE_OUT_OF_WINDOW_BUFFER
                    : SeekAction.SeekCause.LIVE_OUT_OF_WINDOW;
            if (currentTime > timeWindowEndOffsetInMs) {
                // Returning here leaves the renderer paused, with bind state and timers untouched.
                // The enqueued seek takes over.
                enqueueAction(new SeekAction(TimeSpan.fromMilliseconds(timeWindowEndOffsetInMs), getState(), seekCause));
                return;
            } else if (currentTime < timeWindowStartOffsetInMs) {
               // Behind the window the target is the start offset plus the tracker threshold. For
               // example, with offset 60,000 and threshold 5,000, the seek goes to 65,000 ms.
               final long timeWindowStartThresholdInMs = mPlaybackLiveTimeWindowTracker.getTimeWindowStartThreshold();
               // If playback time is behind the live time window,
               // we add a timeWindowStartThresholdInMs for the seek action
               enqueueAction(new SeekAction(
                       TimeSpan.fromMilliseconds(timeWindowStartOffsetInMs + timeWindowStartThresholdInMs), getState(), seekCause));
               DLog.logf("SeekAction enqueued with TimeWindowStartThresholdInMs: %s", timeWindowStartThresholdInMs);
               return;
            } else {
                // Playback is inside the window. The current threshold is reported first and then
                // disabled, so it applies only until playback first lands in the window this
                // session.
                mPlaybackStateDependencies.getEventTransport().postEvent(new AloysiusDiagnosticEvent(
                        LIVE_WINDOW_START_TIME_THRESHOLD_QOS_TYPE,
                        String.format("TimeWindowStartThresholdInMs: %s ",
                                mPlaybackLiveTimeWindowTracker.getCurrentLiveWindowStartThreshold()),
                        AloysiusDiagnosticsState.Discrete));
                mPlaybackStateContext.getContentSession().getContext().getPlaybackEventReporter().reportMetric(
                        QOSEventName.Information.toString(),
                        LIVE_WINDOW_START_TIME_THRESHOLD_QOS_TYPE,
                        null,
                        String.format("TimeWindowStartThresholdInMs: %s ",
                                mPlaybackLiveTimeWindowTracker.getCurrentLiveWindowStartThreshold()),
                        null);
                mPlaybackLiveTimeWindowTracker.disableCurrentSessionTimeWindowStartThreshold();
            }
        }

        mPlaybackStateContext.getContentSession().notifyPlayerBindStateChange(PlayerBindState.ATTACHED_LOADED);

        MediaProfiler profiler = getProfiler();
        profiler.start(ProfilerTags.RESUME_RENDERER);
        // The renderer is resumed before the timestamp is taken, and the time spent resuming is
        // profiled separately.
        getRenderer().resume();
        profiler.stop(ProfilerTags.RESUME_RENDERER);
        // The status base, FPS checker and watchdog all restart from the same instant, taken after
        // the renderer resumed.
        mTimeOfLastStatusEventInNanoseconds = getPlaybackTimeInNanoseconds();
        mFpsChecker.reset(mTimeOfLastStatusEventInNanoseconds);
        mRendererActivityWatchdog.reset(mTimeOfLastStatusEventInNanoseconds);

        // The start event and metadata are sent once per state instance. Later entries only
        // resume.
        if (!mSentPlaybackStartEvent) {
            mPlaybackStateContext.getLifecycleProfiler().reportMetric();

            final int rendererFlags = mPlaybackStateContext.getRendererStatusFlags();
            final ContentSessionContext contentSessionContext = mPlaybackStateContext.getContentSession().getContext();
            // With no heuristics, a fixed settings ID is reported in their place.
            final String heuristicsSettingsId = heuristics == null ? "HeuristicsSettingsIdG2S2" : heuristics.getSettingsId();
            final StreamSelections streamSelections = contentSessionContext.getStreamSelections();

            final AudioAdaptationSetSwitchContext audioSwitchContext = new AudioAdaptationSetSwitchContext(
                    streamSelections.getAudioStream().getFourCC(),
                    streamSelections.getStartAudioQualityLevel().getBitrate(),
                    "AudioAdaptationSetChange-Streamstart",
                    streamSelections.getSelectionParams());
            DLog.devf(
                    "posting PlaybackStartEvent, event bus instance: %s", mPlaybackStateDependencies.getEventTransport());
            postEvent(
                new PlaybackStartEvent(
                    new TimeSpan(mTimeOfLastStatusEventInNanoseconds),
                    mPlaybackStateDependencies.getRendererScheme().getCapabilityDetector().getDeviceCapability(),
                    null,
                    rendererFlags,
                    mPlaybackStateDependencies.getRendererScheme().getSchemeType().name(),
                    mPlaybackStateContext.getDecryptionContext().getDrmScheme().name(),
                    getRenderer().getCodecInfo(),
                    heuristicsSettingsId, audioSwitchContext,
                    streamSelections,
                    contentSessionContext.getManifest().isHdr(),
                    getConsumptionId(),
                    getAudioTrackId(),
                    getLanguageCode()));
            QALog.newQALog(VideoRenderer.RendererStatusFlags.getQAEvent(rendererFlags));
            mSentPlaybackStartEvent = true;

            if (mShouldReportMetaData) {
                final String streamingData = String.format("isPatternTemplateManifest:%s, is_live:%s, is_dynamic:%s, title:%s",
                        contentSessionContext.getManifest().isPatternTemplateManifest(),
                        mPlaybackStateContext.getSpecification().isLiveStream(),
                        contentSessionContext.getManifest().isDynamic(),
                        mPlaybackStateContext.getSpecification().getTitleId());
                contentSessionContext.getPlaybackEventReporter().reportMetric(
                        QOSEventName.PlaybackSession.toString(),
                        STREAM_META_DATA_QOS_TYPE,
                        null,
                        streamingData,
                        null);
                mPlaybackStateDependencies.getEventTransport().postEvent(
                        new AloysiusDiagnosticEvent(
                                STREAM_META_DATA_QOS_TYPE,
                                streamingData,
                                AloysiusDiagnosticsState.Discrete));
            }
        }
        // Cleared on every entry that gets this far, so each resume posts at most one ResumeEvent.
        // The early seek returns above skip this, and also skip resuming the renderer.
        mSentResumeEvent = false;
    }

    @Override
    public void onExecute() throws MediaException {
        // Handling is attempted only when both audio and video seek-over exceptions are pending.
        // If they are handled, this tick does nothing else.
        if (mPendingAudioStreamSeekOverException != null
                && mPendingVideoStreamSeekOverException != null
                && attemptToHandleStreamSeekOver()) {
            // StreamSeekOverException was handled, return the method.
            return;
        }

        final long currentTimeInNanoseconds = getPlaybackTimeInNanoseconds();

        sendEventsOnExecute(currentTimeInNanoseconds);

        mFpsChecker.validateRenderedTimesMatchRealTime(currentTimeInNanoseconds);
        mRendererActivityWatchdog.validateRendererTimestamp(currentTimeInNanoseconds);

        VideoRenderer renderer = getRenderer();
        // Completion requires both that the streams reached their end and that the renderer ran
        // out of samples. PauseAction is enqueued on every such tick, but the completed event is
        // posted only once.
        if (renderer.haveStreamsReachedEnd() && renderer.isOutOfSamples()) {
            // Presentation is over. Put ourselves in a terminal state
            enqueueAction(new PauseAction());
            // Inform PlaybackExperience object.
            if (! mSentPlaybackCompletedEvent) {
                // When a content session exists, its context travels with the completed event.
                if (null != mPlaybackStateContext.getContentSession()) {
                    postEvent(new PlaybackCompletedEvent(new TimeSpan(currentTimeInNanoseconds),
                                                         false,
                                                         mPlaybackStateContext.getContentSession().getContext()));
                } else {
                    postEvent(new PlaybackCompletedEvent(new TimeSpan(currentTimeInNanoseconds)));
                }
                mSentPlaybackCompletedEvent = true;
            }
        } else {
            final RendererSampleReceiver.ForwardSampleReturnCode resultCode = forwardSampleToRenderer();

            // On seek-over, subtitles, play position, sleep and underrun handling are all skipped
            // for this tick.
            if (resultCode == RendererSampleReceiver.ForwardSampleReturnCode.STREAM_SEEK_OVER_EXCEPTION) {
                // There has been a stream seek over situation, return the method.
                return;
            }

            forwardSubtitlesToSubtitleEngine(currentTimeInNanoseconds);
            getPlaybackSessionProtocol().setPlayPositionInNanos(currentTimeInNanoseconds);

            // These codes mean there is nothing to push, so a 15 ms sleep avoids busy-looping.
            if (resultCode == RendererSampleReceiver.ForwardSampleReturnCode.RENDERER_BUFFER_FULL
                    || (resultCode == RendererSampleReceiver.ForwardSampleReturnCode.NO_SAMPLES_NEEDED)
                    || (resultCode == RendererSampleReceiver.ForwardSampleReturnCode.NO_SAMPLES_AVAILABLE)) {
                // we can't push enough samples to the renderer when it is at max capacity, so
                // either it is paused or we aren't forwarding samples because both of the output
                // queues (audio/video) are empty, so there is just no reason to spin here.
                sleep(SLEEP_TIME_MILLISECONDS);
            }

            if (renderer.needsMoreSamplesToContinuePlaying()) {
                // only content layer knows if it is done giving us samples, so if it isn't done yet
                // but has given us 100% of samples in the queues we have left, that means we're in
                // an underrun state
                if (resultCode != RendererSampleReceiver.ForwardSampleReturnCode.CONTENT_BUFFERING) {
                    // If this is true that means the renderer thinks it needs more data but the
                    // content layer thinks it has provided enough samples to play up to 'now'
                    DLog.warnf("Renderer ran out of data without content management reporting buffering, return code: %s", resultCode);
                    // The renderer is starving although content did not report buffering. This is
                    // reported as retriable, and buffering still follows.
                    postEvent(new RetriablePlaybackErrorEvent(new TimeSpan(currentTimeInNanoseconds),
                                                              new PlaybackException(
                                                                      "Renderer ran out of data without content management reporting buffering.")));
                }

                // The data connection is checked only if playback cannot resume from now and at
                // least one of these holds: playback is restricted to buffered content, content
                // view updates are not awaited, or there are download errors.
                if (! canResumeFromTimeInNanos(currentTimeInNanoseconds)
                        && (mPlaybackStateContext.getContentSession().getContext().getState().isPlaybackRestrictedToBufferedContent()
                            || ! waitForContentViewUpdates()
                            || hasDownloadErrors())) {
                    ensureDataConnection();
                }

                // BufferAction is enqueued on every underrun, whether or not the connection was
                // checked.
                enqueueAction(new BufferAction());
            } else if (resultCode == RendererSampleReceiver.ForwardSampleReturnCode.CONTENT_BUFFERING) {
                // Some content is still buffering; we got an OK from canResumeFromTimeInNanos but
                // not all content layers are actually yet ready. Now that we've got new data we
                // might be good to go next round
                sleep(SLEEP_TIME_MILLISECONDS);
            }
        }
    }

    @Override
    public void onExit() {
        // This mirrors onEnter's Playing notification. It is skipped when there are no heuristics.
        final Heuristics heuristics = mPlaybackStateContext.getContentSession().getContext().getHeuristics();
        if (heuristics != null) {
            heuristics.onPlaybackStateChange(HeuristicsPlaybackState.NotPlaying);
        }
    }
}
