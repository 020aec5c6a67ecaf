package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.throughput.BandwidthStats;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

/**
 * Download controller used for audio/subtitle tracks. Review does nothing and submit only
 * starts download requests for missing fragments at a single quality.
 */
class DummyDownloadController implements HeuristicsDownloadController {
    private final int mStreamIndex;
    private final HeuristicsDownloadInfoList mHeuristicsDownloadInfoList = new HeuristicsDownloadInfoList();
    private final HeuristicsCallbacks mCallbacks;
    private final BandwidthStats mBandwidthStats;
    private final ShortBufferHeuristicsConfig mConfig;
    private final int mConcurrentDownloadRequests;
    private final int mNumberOfFutureFragmentsToCheck;
    private final long mTimeoutNanos;


    /**
     * Creates the controller with the default configuration.
     *
     * @param streamIndex    Audio or subtitle stream index.
     * @param callbacks      For interaction with media lib.
     * @param bandwidthStats Object to provide historical bandwidth.
     */
    DummyDownloadController(final int streamIndex,
                            @Nonnull final HeuristicsCallbacks callbacks,
                            @Nonnull final BandwidthStats bandwidthStats) {
        this(streamIndex, callbacks, bandwidthStats,
                ShortBufferHeuristicsConfig.getInstance());
    }


    /**
     * Creates the controller with the given configuration.
     *
     * @param streamIndex    Audio or subtitle stream index.
     * @param callbacks      For interaction with media lib.
     * @param bandwidthStats Object to provide historical bandwidth.
     * @param config         Used to configure this heuristic.
     */
    @VisibleForTesting
    DummyDownloadController(final int streamIndex,
                            @Nonnull final HeuristicsCallbacks callbacks,
                            @Nonnull final BandwidthStats bandwidthStats,
                            @Nonnull final ShortBufferHeuristicsConfig config) {
        mStreamIndex = streamIndex;
        mCallbacks = callbacks;
        mBandwidthStats = bandwidthStats;
        mConfig = config;
        mConcurrentDownloadRequests = mConfig.getAudioSubtitleConcurrentDownloadRequests();
        mNumberOfFutureFragmentsToCheck = mConfig.getNumberOfFutureFragmentsToCheck();
        mTimeoutNanos = mConfig.getAudioSubtitleDownloadTimeout().getTotalNanoSeconds();
    }

    /**
     * Nothing to review here. Requests use a single quality, so none is switched or cancelled.
     */
    @Override
    public void reviewDownloadRequests() {

    }

    @Override
    public void reportDownloadProgress(final long downloadHandle,
                                       final long latencyHns,
                                       final long bytesDownloaded,
                                       final DownloadStatus status,
                                       final long sizeInfo) {
        // Only PartSuccess keeps the entry. Any other status, success or failure, frees its slot
        // so the next submit can start another fragment.
        if (status != DownloadStatus.PartSuccess) {
            // A long argument resolves to the handle overload, not the fragment-index overload.
            mHeuristicsDownloadInfoList.remove(downloadHandle);
        }
    }

    @Override
    public void submitDownloadRequests() {
        int downloadableFragmentIndex = 0;
        // Stops at whichever limit comes first: the concurrent request cap or the look-ahead
        // count. Fragments that are already requested therefore cannot keep the loop running.
        while (mHeuristicsDownloadInfoList.size() < mConcurrentDownloadRequests &&
                downloadableFragmentIndex < mNumberOfFutureFragmentsToCheck) {

            // The counter advances before any continue, so skipped fragments still count toward
            // the look-ahead limit.
            final int fragmentIndex = mCallbacks.missingFragment(mStreamIndex,
                    downloadableFragmentIndex++);

            if (fragmentIndex < 0) {
                // no more downloadable fragments
                break;
            }

            // An int argument resolves to the fragment-index overload.
            if (mHeuristicsDownloadInfoList.contains(fragmentIndex)) {
                // each fragment can have single download request
                continue;
            }

            // track only one bitrate of audio and subtitle
            final int qualityIndex = 0;

            final int sizeInBytes = (int) mCallbacks.fragmentSize(mStreamIndex,
                    fragmentIndex, qualityIndex);

            final long timeoutHns = mTimeoutNanos / 100;
            final long downloadHandle = mCallbacks.startDownload(mStreamIndex,
                    fragmentIndex, qualityIndex, timeoutHns,
                    mBandwidthStats.getAvgBandwidthBps(), FragmentType.DEFAULT);
            // A negative handle means nothing started. The fragment stays untracked, uses no slot,
            // and can be tried again on a later submit.
            if (downloadHandle > -1) {
                final HeuristicsDownloadInfo info =
                        new HeuristicsDownloadInfo(fragmentIndex, downloadHandle,
                                sizeInBytes, System.currentTimeMillis(),
                                (int) new TimeSpan(mTimeoutNanos).getTotalMilliseconds());
                mHeuristicsDownloadInfoList.add(info);
            }
        }
    }
}
