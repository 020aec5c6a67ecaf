package com.amazon.avod.qos;

import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.event.PlaybackMetadataAvailableEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Reports the time taken to reach the highest playable bitrate, and what that bitrate is.
 */
public class PeakBitrateReachedEventReporter {

    /**
     * Sentinel for both the current and the peak bitrate until a quality change or metadata sets
     * them.
     */
    private static final long UNAVAILABLE_BITRATE = -1;

    /**
     * Decimal kilobits. Integer division truncates, so 1,500,999 bps reports as 1500.
     */
    private static final int BITS_IN_KILOBIT = 1000;

    private final StandaloneEventReporter mReporter;
    private final QoSConfig mQoSConfig;
    private final PlaybackEventTransport mPlaybackEventTransport;

    private final Stopwatch mStopwatch;

    private final String mStreamingSessionId;

    private long mCurrentBitsPerSecond = UNAVAILABLE_BITRATE;
    private long mPeakBitrate = UNAVAILABLE_BITRATE;
    private boolean mPlaying;
    /**
     * Stopwatch reading taken when the current bitrate was reached. It is 0 for the first bitrate.
     */
    private long mTimeToBitrateMillis;

    /**
     * Constructor.
     *
     * @param playbackEventTransport  Playback event service to register with
     * @param standaloneEventReporter QoS reporter to report events
     * @param streamingSessionId      The streaming session ID for QoS event reporting
     */
    public PeakBitrateReachedEventReporter(@Nonnull final PlaybackEventTransport playbackEventTransport,
                                           @Nonnull final StandaloneEventReporter standaloneEventReporter,
                                           @Nonnull final String streamingSessionId) {
        this(QoSConfig.INSTANCE, playbackEventTransport, standaloneEventReporter, streamingSessionId, Tickers.androidTicker());
    }

    @VisibleForTesting
    PeakBitrateReachedEventReporter(@Nonnull final QoSConfig qosConfig,
                                    @Nonnull final PlaybackEventTransport playbackEventTransport,
                                    @Nonnull final StandaloneEventReporter standaloneEventReporter,
                                    @Nonnull final String streamingSessionId,
                                    @Nonnull final Ticker ticker) {
        mQoSConfig = Preconditions.checkNotNull(qosConfig, "qoSconfig");
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mReporter = Preconditions.checkNotNull(standaloneEventReporter, "standaloneEventReporter");
        mStreamingSessionId = Preconditions.checkNotNull(streamingSessionId, "streamingSessionId");
        // Stays registered until statusEvent reports the time to peak and unregisters, so that
        // metric is sent at most once.
        mPlaybackEventTransport.registerEventBusHandler(this);
        // Starts unstarted. It runs from the first quality change or resume, and pause stops it,
        // so paused time is not counted.
        mStopwatch = Stopwatch.createUnstarted(ticker);
    }

    @VisibleForTesting
    long getCurrentBitsPerSecond() {
        return mCurrentBitsPerSecond;
    }

    @VisibleForTesting
    long getPeakBitrate() {
        return mPeakBitrate;
    }

    @VisibleForTesting
    long getTimeToBitrateMillis() {
        return mTimeToBitrateMillis;
    }

    /**
     * Event hook into the playback event service.
     *
     * @param event Event on the playback event service.
     */
    @Subscribe
    public void pauseEvent(final PauseEvent event) {
        mPlaying = false;
        // Guava's Stopwatch throws IllegalStateException when stopping a stopped watch, and the
        // same applies to starting a running one. Hence the isRunning guards.
        if (mStopwatch.isRunning()) {
            mStopwatch.stop();
        }
    }

    /**
     * Event hook into the playback event service.
     *
     * @param event Event on the playback event service.
     */
    @Subscribe
    public void playbackMetadataAvailable(final PlaybackMetadataAvailableEvent event) {
        VideoResolution[] availableResolutions = event.getAvailableResolutions();
        VideoQualityLevel[] videoQualityLevels = event.getSortedVideoQualityLevels();

        // Empty arrays throw IllegalArgumentException here, before anything is reported.
        Preconditions.checkArgument(availableResolutions.length > 0,
                "There should be at least one resolution");

        Preconditions.checkArgument(videoQualityLevels.length > 0,
                "There should be at least one video quality level");

        VideoResolution maxResolutionAvailable = availableResolutions[0];
        for (final VideoResolution testResolution : availableResolutions) {
            if (maxResolutionAvailable.getResolutionBand().satisfiesOrExceeds(testResolution.getWidth(), testResolution.getHeight())) {
                maxResolutionAvailable = testResolution;
            }
        }

        // Highest quality level that fits the resolution; falls back to the first level.
        VideoQualityLevel peakVideoQualityLevelAvailable = videoQualityLevels[0];
        // Scans from the last level to the first and takes the first one whose max width and
        // height the chosen band does not exceed. If none fits, index 0 stays.
        for (int i = videoQualityLevels.length - 1; i >= 0; i--) {
            final VideoQualityLevel percentBitrateVideoQualityLevel = videoQualityLevels[i];
            if (maxResolutionAvailable.getResolutionBand().doesNotExceed(percentBitrateVideoQualityLevel.getMaxWidth(), percentBitrateVideoQualityLevel.getMaxHeight())) {
                peakVideoQualityLevelAvailable = videoQualityLevels[i];
                break;
            }
        }

        // Bits per second, the same unit as mCurrentBitsPerSecond, so statusEvent can compare them
        // exactly.
        mPeakBitrate = peakVideoQualityLevelAvailable.getBitrate();

        MetricsBuilder metricsBuilder = new MetricsBuilder()
                .eventSubtype("HighestPlayableBitrate")
                .streamingSessionId(mStreamingSessionId)
                .streamingBitRate(mPeakBitrate/BITS_IN_KILOBIT);

        mReporter.reportMetric(
                QOSEventName.Information.toString(),
                metricsBuilder);

        DLog.logf("Reported highest playable bitrate: %s", mPeakBitrate);
    }

    /**
     * Event hook into the playback event service.
     *
     * @param event Event on the playback event service.
     */
    @Subscribe
    public void resumeEvent(final ResumeEvent event) {
        mPlaying = true;
        if (!mStopwatch.isRunning()) {
            mStopwatch.start();
        }
    }

    /**
     * Event hook into the playback event service. Start playback.
     *
     * @param event Event on the playback event service.
     */
    @Subscribe
    public void startPlaybackEvent(final PlaybackStartEvent event) {
        // Does not start the stopwatch. It starts on the first quality change or on resume.
        mPlaying = true;
    }

    /**
     * Event hook into the playback event service. On status we check to see that we have been at
     * the highest bitrate for a sufficient period of time. Then we report the time it took to get
     * to that bitrate.
     *
     * @param event Event on the playback event service.
     */
    @Subscribe
    public void statusEvent(final StatusEvent event) {
        // Requires a known peak, active playback, the current bitrate equal to the peak, and a
        // stay at that bitrate strictly longer than the stability interval. For example, if the
        // peak was reached at 4000 ms with a 10000 ms interval, the report comes on the first
        // status after the stopwatch passes 14000 ms.
        if (mPeakBitrate != UNAVAILABLE_BITRATE && mPlaying && mCurrentBitsPerSecond == mPeakBitrate
                && mStopwatch.elapsed(TimeUnit.MILLISECONDS) - mTimeToBitrateMillis > mQoSConfig
                .getTimeIntervalToEnsureStableBitrate().getTotalMilliseconds()) {
            DLog.logf("Reached highest bitrate %s bps in %s ms", mCurrentBitsPerSecond, mTimeToBitrateMillis);
            MetricsBuilder metricsBuilder = new MetricsBuilder()
                    .eventSubtype("TimeToPeakBitrate")
                    .eventDuration(mTimeToBitrateMillis)
                    .streamingBitRate(mCurrentBitsPerSecond/BITS_IN_KILOBIT)
                    .streamingSessionId(mStreamingSessionId);

            mReporter.reportMetric(
                    QOSEventName.Information.toString(),
                    metricsBuilder);

            // Unregistering stops all further events, so nothing more is reported for this
            // session.
            mPlaybackEventTransport.unregisterEventBusHandler(this);
        }
    }

    /**
     * Event hook into the playback event service. The event is triggered whenever the bitrate changes.
     * Record the time taken to get to the current bitrate.
     *
     * @param event Event on the playback event service.
     */
    @Subscribe
    public void videoQualityChangeEvent(final VideoQualityChangeEvent event) {
        // The first quality change starts timing if resume has not already done so, and its time
        // is taken as 0.
        if (mCurrentBitsPerSecond == UNAVAILABLE_BITRATE) {
            if (!mStopwatch.isRunning()) {
                mStopwatch.start();
            }
            mTimeToBitrateMillis = 0;
        } else {
            // Read before mCurrentBitsPerSecond is updated, so this is when the new bitrate was
            // reached. It excludes paused time.
            mTimeToBitrateMillis = mStopwatch.elapsed(TimeUnit.MILLISECONDS);
        }
        mCurrentBitsPerSecond = event.getBitrate();
    }
}
