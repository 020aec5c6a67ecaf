/*
 * Drives fragment downloads and quality choice for one playback session. initialize takes the
 * callbacks, manifest and bandwidth statistics from the session context. setStreamHandle then
 * builds one download controller per stream index: a quality-selecting controller for video, or a
 * simpler one for audio and subtitles. Buffer-state changes reach every controller, and each
 * progress report reaches its own stream's controller, which then reviews and submits requests.
 * One mutex guards the mutable state, and a running flag decides whether those events do any work.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicAlgorithm;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsSharedInfo;
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.urlvending.QoeConfigInterface;
import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;
import com.amazon.avod.throughput.BandwidthStats;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.nio.ByteBuffer;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class ShortBufferHeuristics implements Heuristics {
    private Manifest mManifest;
    private BandwidthStats mBandwidthStats;

    private final HeuristicsSharedInfo mHeuristicsSharedInfo = new HeuristicsSharedInfo();
    /**
     * Keyed by the manifest stream index and filled only by setStreamHandle, which replaces any
     * earlier controller stored for the same index. Every access shown here also happens under
     * mMutex.
     */
    private final Map<Integer, HeuristicsDownloadController> mDownloadControllers = Maps.newConcurrentMap();
    private final Object mMutex = new Object();
    /**
     * Once set by initialize this stays true, since neither pause nor release clears it, so
     * isInitialized still reports true after release.
     */
    private boolean mIsInitialized;
    /**
     * Set by initialize and resume, cleared by pause and release; while false, buffer changes and
     * progress reports are dropped rather than queued.
     */
    private boolean mIsRunning;
    private final HeuristicsPlaybackConfig mHeuristicsPlaybackConfig;
    private final DownloadConfig mDownloadConfig;
    private final QoeConfigInterface mQoeConfig;
    private final IntRollingStatisticsAggregator mMillisecondLatencyAggregator;
    private final String mSettingsId;
    private HeuristicsCallbacks mCallbacks;

    /**
     * Sizes the rolling latency window from the config's latency sample count, which defaults to
     * 10 samples.
     */
    public ShortBufferHeuristics(@Nonnull final DownloadConfig downloadConfig,
                                 @Nullable final HeuristicsPlaybackConfig heuristicsPlaybackConfig,
                                 @Nonnull final QoeConfigInterface qoeConfig,
                                 @Nonnull final String settingsId) {
        this(heuristicsPlaybackConfig, downloadConfig, qoeConfig, settingsId,
                new IntRollingStatisticsAggregator(ShortBufferHeuristicsConfig.getInstance().getNumberOfLatencySamples()));
    }

    /**
     * Use {@link #ShortBufferHeuristics(DownloadConfig, HeuristicsPlaybackConfig, QoeConfigInterface, String)} for production.
     */
    @VisibleForTesting
    ShortBufferHeuristics(@Nullable final HeuristicsPlaybackConfig heuristicsPlaybackConfig,
                                 @Nonnull final DownloadConfig downloadConfig,
                                 @Nonnull final QoeConfigInterface qoeConfig,
                                 @Nonnull final String settingsId,
                                 @Nonnull final IntRollingStatisticsAggregator millisecondLatencyAggregator) {
        mHeuristicsPlaybackConfig = heuristicsPlaybackConfig;
        mDownloadConfig = downloadConfig;
        mQoeConfig = qoeConfig;
        mSettingsId = settingsId;
        mMillisecondLatencyAggregator = millisecondLatencyAggregator;
    }

    @Override
    public void bufferStateChanged() throws ContentException {
        // Every controller re-reviews and resubmits on each buffer change, because a change in
        // buffered duration can alter what each stream should fetch next.
        synchronized (mMutex) {
            if (mIsRunning) {
                for (HeuristicsDownloadController downloadController : mDownloadControllers.values()) {
                    downloadController.reviewDownloadRequests();
                    downloadController.submitDownloadRequests();
                }
            }
        }
    }

    @Override
    public void downloadPaused() throws ContentException {
        // Do nothing at the moment
    }

    @Override
    public void downloadResumed() throws ContentException {
        // Do nothing at the moment
    }

    @Nonnull
    @Override
    public HeuristicAlgorithm getAlgorithm() {
        return HeuristicAlgorithm.LEGACY_SBH;
    }

    @Override
    public long getBandwidthAverageBytesPerSecond() {
        synchronized (mMutex) {
            // Before initialize the stats are null, so this and the two getters below report 0
            // instead of throwing.
            return (mBandwidthStats != null) ? mBandwidthStats.getAvgBandwidthBps() : 0;
        }
    }

    @Override
    public long getBandwidthPredictionErrorAvgBytesPerSecond() {
        synchronized (mMutex) {
            return (mBandwidthStats != null) ? mBandwidthStats.getAvgBandwidthPredictionErrorBps() : 0;
        }
    }

    @Override
    public long getBandwidthStandardDeviationBytesPerSecond() {
        synchronized (mMutex) {
            return (mBandwidthStats != null) ? mBandwidthStats.getStdBandwidthBps() : 0;
        }
    }

    @Nonnull
    @Override
    public DownloadConfig getDownloadConfig() {
        return mDownloadConfig;
    }

    @Nullable
    @Override
    public HeuristicsPlaybackConfig getHeuristicsPlaybackConfig() {
        return mHeuristicsPlaybackConfig;
    }

    @Override
    public long getLatencyAverageMillis() {
        // Read without taking mMutex; the same aggregator instance is handed to every video
        // controller built in setStreamHandle.
        return mMillisecondLatencyAggregator.getAverage();
    }

    @Override
    public long getLatencyStandardDeviationMillis() {
        return mMillisecondLatencyAggregator.getStandardDeviation();
    }

    @Nonnull
    @Override
    public QoeConfigInterface getQoeConfig() {
        return mQoeConfig;
    }

    @Nonnull
    @Override
    public String getSettingsId() {
        return mSettingsId;
    }

    @Override
    public ByteBuffer getState() throws ContentException {
        // Short Buffer Heuristics does not support this operation
        return null;
    }

    @Nonnull
    @Override
    public StreamBehavior getStreamBehavior() {
        // Short Buffer Heuristics does not support dynamic adjustment
        return StreamBehavior.DEFAULT;
    }

    @Override
    public float getVersionInfo() {
        return 1.0f;
    }

    /**
     * Must run before setStreamHandle, which reads mManifest. Without it, that lookup throws a
     * NullPointerException.
     */
    @Override
    public void initialize(@Nonnull final HeuristicsCallbacks callbacks,
            final ContentSessionContext contentSessionContext) throws ContentException {
        synchronized (mMutex) {
            mCallbacks = callbacks;
            mManifest = contentSessionContext.getManifest();
            mBandwidthStats = contentSessionContext.getBandwidthStats();
            mIsInitialized = true;
            // Running starts at once, so events arriving right after initialize are acted on
            // without a separate resume call.
            mIsRunning = true;
        }
    }

    @Override
    public boolean isInitialized() {
        synchronized (mMutex) {
            return mIsInitialized;
        }
    }

    @Override
    public void onPlaybackStateChange(final HeuristicsPlaybackState playbackState) {
        synchronized (mMutex) {
            // mHeuristicsSharedInfo is the single instance passed to every QualitySelector and
            // VideoDownloadController, so the playback state stored here is visible to all video
            // streams.
            mHeuristicsSharedInfo.setPlaybackState(playbackState);
        }
    }

    @Override
    public void pause() throws ContentException {
        synchronized (mMutex) {
            mIsRunning = false;
        }
    }

    @Override
    public void release() throws ContentException {
        synchronized (mMutex) {
            // Only stops event handling. Controllers, manifest and stats are kept, so a later
            // resume makes them active again.
            mIsRunning = false;
        }
    }

    @Override
    public void reportDownloadProgress(final int streamIndex,
                                       final int fragmentIndex,
                                       final long downloadHandle,
                                       final long latencyHns,
                                       final long bytesDownloaded,
                                       final DownloadStatus status,
                                       final long fragmentTotalSize) throws ContentException {
        synchronized (mMutex) {
            // Reports arriving while paused or released are discarded entirely, including their
            // bytes and latency, so they never reach the controller.
            if (mIsRunning) {
                HeuristicsDownloadController downloadController = mDownloadControllers.get(streamIndex);
                // A stream index that never went through setStreamHandle fails here with a
                // NullPointerException carrying this message; the check applies only while
                // running.
                Preconditions.checkNotNull(downloadController, "invalid stream index");
                // Progress is recorded before the review, so the review and the following
                // submission see the newest state of this download.
                downloadController.reportDownloadProgress(downloadHandle, latencyHns, bytesDownloaded, status, fragmentTotalSize);
                downloadController.reviewDownloadRequests();
                downloadController.submitDownloadRequests();
            }
        }
    }

    @Override
    public void resume() throws ContentException {
        synchronized (mMutex) {
            mIsRunning = true;
        }
    }

    @Override
    public void setStreamHandle(final int streamIndex, final long handle) throws ContentException {
        synchronized (mMutex) {
            // A fresh evaluator per stream handle, shared by that stream's selector and controller
            // so both read and adjust the same confidence. Audio and subtitle streams never use
            // it.
            final ConfidenceEvaluator confidenceEvaluator = new ConfidenceEvaluator();
            // streamIndex is used as a position in the manifest's stream list, so it must name an
            // existing stream for the lookup to succeed.
            final StreamIndex streamIndexInfo = mManifest.getStreams().get(streamIndex);
            final HeuristicsDownloadController downloadController;

            switch (streamIndexInfo.getType()) {
            case VIDEO:
                // Built per video stream with the same bandwidth stats, callbacks, evaluator and
                // shared info that the controller below receives.
                final QualitySelector qualitySelector = new QualitySelector(
                        streamIndex,
                        mBandwidthStats,
                        mCallbacks,
                        confidenceEvaluator,
                        mHeuristicsSharedInfo);
                downloadController = new VideoDownloadController(streamIndex,
                        mCallbacks,
                        qualitySelector,
                        mBandwidthStats,
                        confidenceEvaluator,
                        mHeuristicsSharedInfo,
                        mMillisecondLatencyAggregator);
                break;
            case AUDIO:
            case SUBTITLES:
                // These streams get no quality selector, confidence evaluator or latency
                // aggregator, only the callbacks and bandwidth stats.
                downloadController = new DummyDownloadController(streamIndex, mCallbacks, mBandwidthStats);
                break;
            default:
                // No controller is stored for such a stream, so any later progress report for its
                // index fails the null check in reportDownloadProgress.
                throw new UnsupportedOperationException("Please add logic for new stream type!");
            }

            mDownloadControllers.put(streamIndex, downloadController);
        }
    }

    @Override
    public void setStreamIndex(final int streamIndex, final int bitrateIndex) throws ContentException {
        // Short Buffer Heuristics enforces the index automatically.
    }
}
