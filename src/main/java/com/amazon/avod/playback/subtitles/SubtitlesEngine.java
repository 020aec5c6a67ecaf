package com.amazon.avod.playback.subtitles;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.event.playback.SubtitleEngineShutdownEvent;
import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * SubtitlesEngine is responsible for managing the sampling of subtitle samples and handing
 * each read subtitle fragment to the registered listeners.
 * <p/>
 * The design of this class adapts an initialization/finalization design, using initialize and
 * shutdown to setup and destroy in between these calls.
 * <p/>
 * This class submits a single subtitle fragment, which may have multiple lines, at a time and
 * waits for {@link #onCallbackComplete()} before rendering the next one.
 */
public class SubtitlesEngine {
    /**
     * Means no fragment has been rendered. With a lead time of zero or more, the read threshold is
     * then negative, so the next trySubmitSample reads straight away.
     */
    private static final long INVALID_TIMESTAMP_VALUE = -1;
    @VisibleForTesting
    static final long DROPPED_AND_WAIT_THRESHOLD = 10L;

    /**
     * A restart also needs more than 2000 ms since the last restart or the last result that was
     * not a wait.
     */
    private static final int mMinRestartIntervalMillis = (int) TimeUnit.SECONDS.toMillis(2);
    private static final long NANOSECONDS_PER_MILLISECOND = TimeUnit.MILLISECONDS.toNanos(1);
    private final SampleHolder mSampleHolder = new SampleHolder();
    /**
     * Dropped reads use their own holder, so the holder used for rendering is left alone.
     */
    private final SampleHolder mDroppedSampleHolder = new SampleHolder();
    @VisibleForTesting
    final Set<SubtitlesListener> mSubtitlesListenerSet = Sets.newHashSet();

    /**
     * Listeners are called while this lock is held. The lock is reentrant, so a listener that
     * registers or deregisters from inside onRenderSubtitles changes the set during iteration and
     * fails.
     */
    private final Object mMutex = new Object();

    @VisibleForTesting
    private PlaybackEventTransport mPlaybackEventTransport;
    @VisibleForTesting
    private VideoPlaybackTimeline mVideoPlaybackTimeline;
    @VisibleForTesting
    PlaybackSessionProtocol mSessionProtocol;
    @VisibleForTesting
    StreamSelections mStreams;

    /** Whether a previous callback to render subtitles has been completed. */
    @VisibleForTesting
    volatile boolean mCallbackComplete = true;

    /** Whether the subtitle stream should be started after a flush occurs. */
    @VisibleForTesting
    volatile boolean mShouldStartSubtitleStreamAfterFlushOrRestart = false;
    /** Whether the subtitles engine is downloading subtitle samples. */
    @VisibleForTesting
    volatile boolean mIsRunning = false;
    /** The end time of the last rendered subtitle sample. */
    @VisibleForTesting
    volatile long mLastRenderedFragmentEndTimestampNanos = -1;
    /** Whether the subtitles engine has been initialized. */
    @VisibleForTesting
    volatile boolean mIsSubtitlesEngineInitialized = false;
    /** Amount of time to start sampling ahead of the end timestamp of last rendered sample. */
    @VisibleForTesting
    long mSubtitleLeadTimeNanos;
    @VisibleForTesting
    int mWaitIOCount = 0;

    /**
     * Runs from construction. It is reset on every result that is not a wait and on every restart.
     */
    private final Stopwatch mRestartStopWatch = Stopwatch.createStarted(Tickers.androidTicker());

    @VisibleForTesting
    private SubtitlesAggregator mSubtitlesAggregator = new SubtitlesAggregator();

    public SubtitlesEngine() {
    }

    /**
     * Needs initialize first. The stream is restarted at the current play time. The wait count and
     * stopwatch are reset, so the next restart needs both the threshold and the interval again.
     */
    private void restartSubtitlesSessionStream() {
        Preconditions.checkState(mSessionProtocol != null, "cannot call "
                + "restartSubtitlesSessionStream before initialization");

        mSessionProtocol.stopStream(StreamType.SUBTITLES);
        mSessionProtocol.startStream(StreamType.SUBTITLES, mVideoPlaybackTimeline.getCurrentPlayTimeInNanos());
        mWaitIOCount = 0;
        mRestartStopWatch.reset().start();
    }

    /**
     * Sends the subtitle fragment to the registered listeners
     * @param subtitle         ByteBuffer object holding the subtitle bytes
     * @param startTimeMillis  Long which indicates the Presentation time stamp
     * @param endTimeMillis    Long which indicates the end rendering time. The difference between
     *                         endTimeMillis and startTimeMillis equals the subtitle display time.
     * @param avSyncOffsetMillis  Long which indicates the offset between presentation time stamp and
     *                            system clock time when the audio sink plays the frame
     *                            corresponding to this PTS
     * @param streamLanguage   Language of the subtitle stream
     */
    private void sendSubtitleFragment(final ByteBuffer subtitle, final long startTimeMillis,
                                  final long endTimeMillis, final long avSyncOffsetMillis,
                                  final String streamLanguage) {
        // Cleared before dispatch so that trySubmitSample drops samples until onCallbackComplete
        // is called. This happens even when no listener is registered.
        mCallbackComplete = false;

        synchronized (mMutex) {
            for (final SubtitlesListener listener : mSubtitlesListenerSet) {
                listener.onRenderSubtitles(subtitle, startTimeMillis, endTimeMillis,
                        avSyncOffsetMillis, streamLanguage);
            }
        }
    }

    public void deregisterListener(final SubtitlesListener listener) {
        synchronized (mMutex) {
            mSubtitlesListenerSet.remove(listener);
        }
    }

    public void flush(final boolean restartStreamAfterFlush) {
        // The next eligible trySubmitSample reads at once, whatever the current time is.
        mLastRenderedFragmentEndTimestampNanos = INVALID_TIMESTAMP_VALUE;
        mWaitIOCount = 0;

        // Passing false does not cancel a restart that is already pending.
        if (restartStreamAfterFlush) {
            mShouldStartSubtitleStreamAfterFlushOrRestart = true;
        }
    }

    @Nonnull
    public Set<String> getAvailableSubtitleLanguageCodes() {
        Preconditions.checkState(mSessionProtocol != null, "cannot "
                + "call getAvailableSubtitleLanguageCodes before initialization");

        // Holds at most one code. It is empty when no subtitle stream is selected.
        final Set<String> locales = Sets.newHashSet();
        final StreamIndex subtitleStreamIndex = mStreams.getSubtitleStream();
        if (subtitleStreamIndex != null) {
            locales.add(subtitleStreamIndex.getLanguage());
        }
        return locales;
    }

    /**
     * This method sets up the engine for use
     *  @param eventTransport Object to pass events to the player's state machine
     * @param videoPlaybackTimeline Timeline object which holds the playback timeline.
     * @param protocol {@link PlaybackSessionProtocol} to use with the source file.
     * @param streams Object which holds the selected subtitle stream
     */
    public void initialize(@Nonnull final PlaybackEventTransport eventTransport,
                           @Nonnull final VideoPlaybackTimeline videoPlaybackTimeline,
                           @Nonnull final PlaybackSessionProtocol protocol,
                           @Nonnull final StreamSelections streams) {
        initialize(eventTransport, videoPlaybackTimeline, protocol, streams,
                   SmoothStreamingPlaybackConfig.INSTANCE.getSubtitleLeadTime()
                                                          .getTotalNanoSeconds());
    }

    @VisibleForTesting
    void initialize(@Nonnull final PlaybackEventTransport eventTransport,
                    @Nonnull final VideoPlaybackTimeline videoPlaybackTimeline,
                    @Nonnull final PlaybackSessionProtocol protocol, @Nonnull final StreamSelections streams,
                    final long subtitleLeadTimeNanos) {
        mPlaybackEventTransport = Preconditions.checkNotNull(eventTransport, "playbackEventTransport");
        mVideoPlaybackTimeline = Preconditions.checkNotNull(videoPlaybackTimeline, "videoPlaybackTimeline");
        mSessionProtocol = Preconditions.checkNotNull(protocol, "protocol");
        mStreams = Preconditions.checkNotNull(streams, "streams");
        mLastRenderedFragmentEndTimestampNanos = -1;
        // A lead time of zero or below is clamped to 0, so reads begin only at the previous
        // fragment's end.
        mSubtitleLeadTimeNanos = (subtitleLeadTimeNanos <= 0) ? 0 : subtitleLeadTimeNanos;
        // Order matters: reset clears the aggregator's timeline, so it has to be given the
        // timeline afterwards.
        mSubtitlesAggregator.reset();
        mSubtitlesAggregator.initialize(videoPlaybackTimeline);
        mCallbackComplete = true;
        // Set last, so trySubmitSample does nothing until every field above is assigned.
        mIsSubtitlesEngineInitialized = true;
    }

    public boolean isStreamingSubtitlesSupported() {
        Preconditions.checkState(mSessionProtocol != null, "cannot call "
                + "isDashLiveSubtitlesSupported before initialization");

        // The protocol may throw IllegalStateException when queried after shutdown; in that case
        // report that streaming subtitles are not supported.
        try {
            return mSessionProtocol.isStreamingSubtitlesSupported();
        } catch (IllegalStateException e) {
            DLog.warnf("Returning false for streaming subtitles support as called after shutdown");
            return false;
        }
    }

    public void onCallbackComplete() {
        mCallbackComplete = true;

        // Every call counts as one successful submission.
        mSubtitlesAggregator.incrementSuccessfulSubmittedSubtitleCount();
    }

    @VisibleForTesting
    void processResultAndRestartIfNeeded(final SampleReadResult result) {
        if (result != SampleReadResult.WAITING_FOR_IO) {
            mWaitIOCount = 0;
            mRestartStopWatch.reset().start();
        } else {
            mWaitIOCount++;
            // For example, the 10th wait in a row restarts the stream if more than 2000 ms have
            // passed. Otherwise the count keeps rising, and each later wait checks the interval
            // again.
            if (mWaitIOCount >= DROPPED_AND_WAIT_THRESHOLD) {
                if (mRestartStopWatch.elapsed(TimeUnit.MILLISECONDS) > mMinRestartIntervalMillis) {
                    // stop and restart sessionstream
                    restartSubtitlesSessionStream();
                }
            }
        }
    }

    /**
     * Tries to read a sample into the SampleHolder, and render it if needed
     *
     * @param sampleHolder SampleHolder for reading, releasing and rendering a sample
     * @param render Whether or not we should render the subtitles readout.
     * @return SampleReadResult indicating the result of the read call
     * @throws MediaException on any unrecoverable error
     */
    @VisibleForTesting
    SampleReadResult readSampleToSampleHolder(@Nonnull final SampleHolder sampleHolder,
                                                              final boolean render) throws MediaException {
        Preconditions.checkNotNull(sampleHolder, "sampleHolder");

        final SampleReadResult result = mSessionProtocol.getNextSample(SampleType.SUBTITLE_SAMPLE, sampleHolder);

        if (result == SampleReadResult.SAMPLE_READY) {
            // Both times are truncated to milliseconds before the end is derived. For example,
            // 1_234_567_890 ns start and 2_500_999_999 ns duration give 1234 + 2500 = 3734 ms,
            // stored as 3_734_000_000 ns.
            final long startTimeInMilliseconds = sampleHolder.getPresentationTime() / NANOSECONDS_PER_MILLISECOND;
            final long endTimeInMilliseconds = startTimeInMilliseconds
                    + (sampleHolder.getDuration() / NANOSECONDS_PER_MILLISECOND);
            // This is updated for dropped reads too, so a discarded sample still moves the next
            // read window.
            mLastRenderedFragmentEndTimestampNanos = endTimeInMilliseconds * NANOSECONDS_PER_MILLISECOND;

            if (render) {
                final StreamIndex subtitleStream = mStreams.getSubtitleStream();
                // Rendering with no subtitle stream selected throws.
                Preconditions.checkNotNull(subtitleStream, "must have a subtitle stream to render subtitles");
                sendSubtitleFragment(mSampleHolder.getData(),
                        startTimeInMilliseconds,
                        endTimeInMilliseconds,
                        TimeUnit.NANOSECONDS.toMillis(sampleHolder.getAvSyncOffsetInNanoseconds()),
                        subtitleStream.getLanguage());
            }
            // The fragment is released only after its last sample, while the sample itself is
            // released on every successful read.
            if (sampleHolder.getIsLastinFragment()) {
                mSessionProtocol.releaseFragment(SampleType.SUBTITLE_SAMPLE, sampleHolder);
            }
            sampleHolder.releaseSample();
        }
        return result;
    }


    public void registerListener(final SubtitlesListener listener) {
        synchronized (mMutex) {
            mSubtitlesListenerSet.add(listener);
        }
    }

    public void shutdown() {
        // Shutdown does not stop the stream or clear mIsRunning. The flag set below makes the
        // first trySubmitSample after a new initialize start the stream.
        mIsSubtitlesEngineInitialized = false;
        mShouldStartSubtitleStreamAfterFlushOrRestart = true;
        if (mPlaybackEventTransport != null) {
            mPlaybackEventTransport.postEvent(new SubtitleEngineShutdownEvent(TimeSpan.ZERO, mSubtitlesAggregator));
        }
    }

    public void startDownload() {
        // Does nothing while already running. Starting the stream here satisfies any pending
        // restart, so that flag is cleared.
        if (!mIsRunning) {
            mSubtitlesAggregator.recordStartTimeInNanos();
            Preconditions.checkState(mSessionProtocol != null, "cannot call startDownload before initialization");
            mSessionProtocol.startStream(StreamType.SUBTITLES, mVideoPlaybackTimeline.getCurrentPlayTimeInNanos());
            mIsRunning = true;
            mShouldStartSubtitleStreamAfterFlushOrRestart = false;
        }
    }

    public void stopDownload() {
        // Does nothing when not running.
        if (mIsRunning) {
            mSubtitlesAggregator.recordEndTimeInNanos();
            Preconditions.checkState(mSessionProtocol != null, "cannot call stopDownload before initialization");
            mSessionProtocol.stopStream(StreamType.SUBTITLES);
            mIsRunning = false;
        }
    }

    /**
     * Tries to submit a sample to the registered listeners once the current time reaches the
     * end of the last rendered fragment minus the subtitle lead time.
     * @param currentTimeInNanos is nanos from {@link VideoPlaybackTimeline}
     * @throws MediaException on any unrecoverable error while reading a sample
     */
    public void trySubmitSample(final long currentTimeInNanos) throws MediaException {
        if (!mIsSubtitlesEngineInitialized || !mIsRunning) {
            return;
        }

        Preconditions.checkState(mSessionProtocol != null, "cannot call trySubmitSample before initialization");

        // A pending start uses up this call, and no sample is read until the next one.
        if (mShouldStartSubtitleStreamAfterFlushOrRestart) {
            mSessionProtocol.startStream(StreamType.SUBTITLES, mVideoPlaybackTimeline.getCurrentPlayTimeInNanos());
            mShouldStartSubtitleStreamAfterFlushOrRestart = false;
        } else if (currentTimeInNanos >= mLastRenderedFragmentEndTimestampNanos - mSubtitleLeadTimeNanos) {
            if (mCallbackComplete) {
                final SampleReadResult readResult = readSampleToSampleHolder(mSampleHolder, true);
                processResultAndRestartIfNeeded(readResult);
            } else {
                // just throw away the sample.
                readSampleToSampleHolder(mDroppedSampleHolder, false);
                mSubtitlesAggregator.incrementDroppedSubtitleSampleCount();
            }
        }
    }
}
