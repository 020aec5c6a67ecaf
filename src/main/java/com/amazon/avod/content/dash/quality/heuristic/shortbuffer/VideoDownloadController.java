/*
 * Tracks and drives one stream's outstanding video fragment downloads. submitDownloadRequests asks
 * the callbacks for missing fragments, picks a quality for each, and starts downloads whose
 * timeout comes from the buffered duration; each accepted download is recorded in
 * mHeuristicsDownloadInfoList. reportDownloadProgress updates or removes those entries and feeds
 * the latency aggregator and the confidence evaluator. reviewDownloadRequests cancels entries that
 * cannot finish in their allowed time at the current average bandwidth. The size of the shared
 * list is what caps how many downloads run at once.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsSharedInfo;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;
import com.amazon.avod.throughput.BandwidthStats;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class Controls video downloads.  It controls how many concurrent requests we can make at any given point in time by looking at the current request count.
 * It cancels requests that are not expected to complete within their allowed time at the current bandwidth.  And it submits new download requests based on the network condition.
 *
 */
class VideoDownloadController implements HeuristicsDownloadController {
    private static final long MILLIS_IN_A_SEC = TimeUnit.SECONDS.toMillis(1);
    private static final long NANOS_IN_MILLIS = TimeUnit.MILLISECONDS.toNanos(1);

    /**
     * Outstanding requests, looked up by download handle or fragment index; submit adds entries,
     * while progress reports and review remove them.
     */
    private final HeuristicsDownloadInfoList mHeuristicsDownloadInfoList = new HeuristicsDownloadInfoList();

    private final int mStreamIndex;
    private final HeuristicsCallbacks mCallbacks;
    private final QualitySelector mQualitySelector;
    private final BandwidthStats mBandwidthStats;
    private final ConfidenceEvaluator mConfidenceEvaluator;
    private final HeuristicsSharedInfo mHeuristicsSharedInfo;
    private final int mNumberOfFutureFragmentToCheck;
    private final int mNumberOfConcurrentDownloadRequests;
    private final long mMinDownloadTimeoutNanos;
    private final long mMaxDownloadTimeoutNanos;
    private final long mDownloadReservedTimeNanos;
    private final float mFragmentSizeOverhead;
    /**
     * Grace period after a request starts during which review leaves it alone, so a download that
     * has not yet received data is not judged on zero progress.
     */
    private final int mUnReviewTimeForDownloadToStartMillis;
    private final long mDownloadTimeoutWhenNotPlayingNanos;
    private final IntRollingStatisticsAggregator mMillisecondLatencyAggregator;


    /**
     * Production constructor: delegates with the shared short-buffer config singleton.
     */
    VideoDownloadController(
            final int streamIndex,
            final HeuristicsCallbacks callbacks,
            final QualitySelector qualitySelector,
            final BandwidthStats bandwidthStats,
            final ConfidenceEvaluator confidenceEvaluator,
            final HeuristicsSharedInfo heuristicsSharedInfo,
            final IntRollingStatisticsAggregator millisecondLatencyAggregator) {
        this(streamIndex, callbacks, qualitySelector, bandwidthStats, confidenceEvaluator, ShortBufferHeuristicsConfig.getInstance(), heuristicsSharedInfo, millisecondLatencyAggregator);
    }

    /**
     * Copies every tunable out of the config once, so later config changes do not affect an
     * existing controller.
     */
    @VisibleForTesting
    VideoDownloadController(
            final int streamIndex,
            final HeuristicsCallbacks callbacks,
            final QualitySelector qualitySelector,
            final BandwidthStats bandwidthStats,
            final ConfidenceEvaluator confidenceEvaluator,
            final ShortBufferHeuristicsConfig heuristicsConfig,
            final HeuristicsSharedInfo heuristicsSharedInfo,
            final IntRollingStatisticsAggregator millisecondLatencyAggregator) {
        mStreamIndex = streamIndex;
        mCallbacks = callbacks;
        mQualitySelector = qualitySelector;
        mBandwidthStats = bandwidthStats;
        mConfidenceEvaluator = confidenceEvaluator;
        mHeuristicsSharedInfo = heuristicsSharedInfo;
        mNumberOfFutureFragmentToCheck = heuristicsConfig.getNumberOfFutureFragmentsToCheck();
        mNumberOfConcurrentDownloadRequests = heuristicsConfig.getVideoConcurrentDownloadRequests();
        mMinDownloadTimeoutNanos = heuristicsConfig.getMinVideoDownloadTimeout().getTotalNanoSeconds();
        mMaxDownloadTimeoutNanos = heuristicsConfig.getMaxVideoDownloadTimeout().getTotalNanoSeconds();
        mDownloadReservedTimeNanos = heuristicsConfig.getVideoDownloadReservedTime().getTotalNanoSeconds();
        mFragmentSizeOverhead = heuristicsConfig.getFragmentSizeOverhead();
        mUnReviewTimeForDownloadToStartMillis = (int)heuristicsConfig.getUnReviewTime().getTotalMilliseconds();
        mDownloadTimeoutWhenNotPlayingNanos = heuristicsConfig.getVideoDownloadTimeoutWhenNotPlaying().getTotalNanoSeconds();
        mMillisecondLatencyAggregator = millisecondLatencyAggregator;
    }


    @Override
    public void reportDownloadProgress(final long downloadHandle, final long latencyHns, final long bytesDownloaded, final DownloadStatus status, final long sizeInfo) {
        // Only PartSuccess keeps the entry alive; any other status ends the request and removes it
        // below.
        if (DownloadStatus.PartSuccess == status) {
            final HeuristicsDownloadInfo requestInfo = mHeuristicsDownloadInfoList.getByDownloadHandle(downloadHandle);
            if (requestInfo != null) {
                // A byte count of zero marks the first progress report; a sizeInfo of -1 or less
                // means no size was reported, so the estimate made at submit time is kept.
                if (requestInfo.getBytesDownloaded() == 0 && sizeInfo > -1) {
                    final int oldValue = requestInfo.getSizeInBytes();
                    requestInfo.setSizeInBytes(((int) sizeInfo));
                    DLog.logf("Updated request size: old value: %s | request %s", oldValue, requestInfo);
                }

                // Time from start to first data is sampled once per request; this check and the
                // size check above must run before setBytesDownloaded, which clears the zero that
                // marks the first report.
                if (requestInfo.getBytesDownloaded() == 0 && bytesDownloaded > 0) {
                    final long downloadTimeMillis = System.currentTimeMillis() - requestInfo.getStartedTimeMillis();
                    // Zero or negative spans (clock moved back) and spans too large for an int are
                    // dropped rather than cast.
                    if (downloadTimeMillis > 0 && downloadTimeMillis < Integer.MAX_VALUE) {
                        mMillisecondLatencyAggregator.addSample((int) downloadTimeMillis);
                    }
                }

                // Report progress
                requestInfo.setBytesDownloaded((int) bytesDownloaded);

            }
        } else {
            // Remove the request
            DLog.logf("Removed request: %s | Reason: %s | download handle: %s", mHeuristicsDownloadInfoList.remove(downloadHandle), status, downloadHandle);
        }

        // Only Success and Timeout change confidence; every other status leaves the evaluator
        // untouched.
        if (DownloadStatus.Success == status) {
            // Report success
            mConfidenceEvaluator.downloadSuccess();
        } else if (DownloadStatus.Timeout == status) {
            mConfidenceEvaluator.downloadFailure();
        }
    }

    @Override
    public void reviewDownloadRequests() {
        final long nowMillis = System.currentTimeMillis();

        // Loop through all the downloads and determine if any of them will take too long to download now.
        final List<HeuristicsDownloadInfo> requestsToCancel = Lists.newArrayList();
        // Bandwidth is read once, so every request in this pass is judged against the same value.
        final int bandwidthBps = mBandwidthStats.getAvgBandwidthBps();
        for (HeuristicsDownloadInfo requestInfo : mHeuristicsDownloadInfoList) {
            // Without a positive bandwidth no completion estimate is possible, so nothing is
            // cancelled.
            if (bandwidthBps <= 0) {
                break;
            }

            // Requests started within the last mUnReviewTimeForDownloadToStartMillis are skipped.
            final long countdownStartTimeMillis = nowMillis - mUnReviewTimeForDownloadToStartMillis;
            if (requestInfo.getStartedTimeMillis() > countdownStartTimeMillis) {
                continue;
            }

            final long timeSpentMillis = nowMillis - requestInfo.getStartedTimeMillis();
            final long timeAllowedMillis = requestInfo.getTimeAllowedMillis();
            final int sizeInBytes = requestInfo.getSizeInBytes();
            final int bytesDownloaded = requestInfo.getBytesDownloaded();

            // Becomes negative once the allowed time has passed; the completable bytes are then
            // zero or negative, so any request with bytes left is cancelled.
            final long remainingTimeMillis = timeAllowedMillis - timeSpentMillis;

            // Is the remaining bytes completable within the remaining time provided bandwidth at present can be sustained?
            final long remainingBytesCompletableIn = ( remainingTimeMillis * bandwidthBps ) / MILLIS_IN_A_SEC;
            final long remainingBytesToDownload = sizeInBytes - bytesDownloaded;
            // Example: 2,000 ms left at 500,000 Bps gives 1,000,000 completable bytes; a
            // 1,500,000-byte fragment with 200,000 bytes done still needs 1,300,000, so it is
            // cancelled.
            if (remainingBytesCompletableIn < remainingBytesToDownload) {
                //We don't think this request will be able to complete, so we cancel it.
                requestsToCancel.add(requestInfo);
            }

            DLog.devf("Downloading request: %s | bw Bps: %s | spent millis: %s", requestInfo, bandwidthBps, timeSpentMillis);
        }

        //Cancel the requests which are problematic
        for (HeuristicsDownloadInfo requestInfo : requestsToCancel) {

            // Each cancellation counts as a failure to the confidence evaluator. Requests are
            // cancelled only after the scan, so the list is not changed while it is being
            // iterated.
            mConfidenceEvaluator.downloadFailure();

            mCallbacks.cancelDownload(mStreamIndex, requestInfo.getFragmentIndex(), requestInfo.getDownloadHandle());

            // Remove the entry from the outstanding downloads
            mHeuristicsDownloadInfoList.remove(requestInfo.getDownloadHandle());

            DLog.logf("Cancelled request: %s | bw Bps: %s", requestInfo, bandwidthBps);

        }
    }

    @Override
    public void submitDownloadRequests() {
        // Loop through upcoming fragments which may not have been downloaded and are not being downloaded and make appropriate requests to download them.
        // Ensure that we don't make more than n fragment requests at any given time.
        for (int fragment=0; mHeuristicsDownloadInfoList.size() < mNumberOfConcurrentDownloadRequests && fragment < mNumberOfFutureFragmentToCheck; fragment++) {
            final int fragmentIndex = mCallbacks.missingFragment(mStreamIndex, fragment);
            // A negative index means there is no missing fragment at this offset, so later offsets
            // are not checked.
            if (fragmentIndex < 0) {
                break;
            }

            if (mHeuristicsDownloadInfoList.contains(fragmentIndex)) {
                // A request is out for this fragment, skip it
                continue;
            }

            //We have computed the request timeout in nanos; the buffered duration is reported in 100-nanosecond units
            final long bufferedTimeNanos = 100L * mCallbacks.bufferedDuration(mStreamIndex);
            // Example: 50,000,000 hns buffered is 5,000,000,000 ns (5 s); with, say, 1 s reserved
            // this gives 4 s, which a min of 2 s and a max of 10 s leave unchanged.
            final long initialDownloadTimeoutNanos =  bufferedTimeNanos - mDownloadReservedTimeNanos;
            final long downloadTimeoutNanoSeconds = Math.min(Math.max(initialDownloadTimeoutNanos, mMinDownloadTimeoutNanos), mMaxDownloadTimeoutNanos);

            // Increase the timeout when player is not playing,
            // but only if a bandwidth has been measured.
            long downloadTimeoutWhenNotPlayingNanos = downloadTimeoutNanoSeconds;
            // While paused or buffering, the timeout is raised to at least the not-playing value,
            // but only once a bandwidth has been measured.
            if (mHeuristicsSharedInfo.getPlaybackState() != HeuristicsPlaybackState.Playing && mBandwidthStats.getAvgBandwidthBps() > 0) {
                downloadTimeoutWhenNotPlayingNanos = Math.max(downloadTimeoutNanoSeconds, mDownloadTimeoutWhenNotPlayingNanos);
            }

            // Example: 5,000,000,000 ns gives 5,000 ms for the quality selector.
            final int bufferedDurationMillis = (int)(bufferedTimeNanos / NANOS_IN_MILLIS);
            final int fragmentQualityIndex = mQualitySelector.select(bufferedDurationMillis, fragmentIndex);
            // The reported fragment size is scaled by the overhead factor (for example 1,000,000
            // bytes × 1.1 = 1,100,000); this padded size is what review compares progress against.
            final int fragmentSize = (int)((int) mCallbacks.fragmentSize(mStreamIndex, fragmentIndex, fragmentQualityIndex) * mFragmentSizeOverhead);

            // The timeout is handed over in 100-nanosecond units.
            final long timeoutHns = downloadTimeoutWhenNotPlayingNanos / 100;
            final long downloadHandle = mCallbacks.startDownload(mStreamIndex, fragmentIndex, fragmentQualityIndex, timeoutHns,
                    mBandwidthStats.getAvgBandwidthBps(), FragmentType.DEFAULT);

            // A negative handle means the download was not started; nothing is tracked and the
            // loop moves on to the next fragment.
            if (downloadHandle > -1) {
                // The allowed time is stored in milliseconds to match the millisecond clock that
                // review uses.
                final HeuristicsDownloadInfo requestInfo =
                        new HeuristicsDownloadInfo(fragmentIndex, downloadHandle, fragmentSize, System.currentTimeMillis(),
                                (int)(new TimeSpan(downloadTimeoutWhenNotPlayingNanos).getTotalMilliseconds()));
                mHeuristicsDownloadInfoList.add(requestInfo);
                DLog.logf("Requested to download: %s | front buffer: %s", requestInfo, bufferedDurationMillis);
            }
        }
    }

}
