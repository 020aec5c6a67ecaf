/*
 * Estimates how long it will take before playback can start or resume from a position. The
 * estimate uses the media already buffered after that position, the bytes still to fetch and a
 * bandwidth estimate. Both public queries share getFromTime and differ only in the desired buffer
 * duration. Until setDurations and setInitialEstimates are called, the desired durations and
 * estimates are zero.
 */
package com.amazon.avod.content.readytowatch;

import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.util.DataUnit;

import java.util.concurrent.TimeUnit;

/**
 * {@link ReadyToWatch} implementation for dynamic bitrate streaming.
 */
public final class SmoothStreamingReadyToWatch implements ReadyToWatch {

    private final ContentAccessor mContentAccessor;

    private long mDurationNeededForResumeInNanoseconds;
    private long mDurationNeededForStartInNanoseconds;
    private long mInitialBandwidthEstimationKbps;
    private long mInitialBitrateEstimationKbps;

    public SmoothStreamingReadyToWatch(final ContentAccessor contentAccessor) {
        mContentAccessor = contentAccessor;
    }

    /**
     * Uses only the initial bitrate estimate, converted from kilobits to bits per second. It does
     * not change during the session.
     */
    private long getCurrentBitrateBps() {
        return DataUnit.KILOBITS.toBits(mInitialBitrateEstimationKbps);
    }

    /**
     * A measured average video bandwidth is preferred when it is positive. Otherwise the initial
     * kbps estimate is used, converted to bits per second.
     */
    private long getEstimatedBandwidthBps() {
        final int average = mContentAccessor.getAverageVideoBandwidthBps();
        return average > 0
                ? average
                : (int) DataUnit.KILOBITS.toBits(mInitialBandwidthEstimationKbps);
    }

    private ReadyToWatchResult getFromTime(final long playbackPositionNanos, final long desiredBufferTimeNanos) {
        final long restSizeToFetch = mContentAccessor.getRemainingNeededSizeInBytes();
        final long bandwidthBps = getEstimatedBandwidthBps();

        // Example: with 8,000,000 bits left at 2,000,000 bps, this gives 4 s. Math.max avoids a
        // division by zero when the bandwidth is zero. The cast on the next line truncates the
        // result, so 4.9 s becomes 4 s.
        final double timeToDownloadInSeconds = (double) DataUnit.BYTES.toBits(restSizeToFetch) / (double) Math.max(bandwidthBps, 1L);
        final long timeToDownloadInNanos = TimeUnit.SECONDS.toNanos((long) timeToDownloadInSeconds);

        final long bufferInTime = mContentAccessor.getDownloadedTimeAfterPositionInNanos(playbackPositionNanos);

        final ReadyToWatchResult readyToWatchResult;
        // The wait is zero when the buffer already exceeds the desired duration or everything from
        // this position is downloaded. The full-download estimate is reported in either case.
        if (bufferInTime > desiredBufferTimeNanos || mContentAccessor.isFullyDownloadedFromNanos(playbackPositionNanos)) {
            readyToWatchResult = new ReadyToWatchResult(0, timeToDownloadInNanos);
        } else {
            final long currentBitrateBps = getCurrentBitrateBps();

            // The buffer shortfall is truncated to whole seconds. For example, a desired 10 s with
            // 3.5 s buffered gives 6 s.
            final int desiredInSecondsInt = (int) TimeUnit.NANOSECONDS
                    .toSeconds(Math.abs(desiredBufferTimeNanos - bufferInTime));

            // The shortfall is scaled by bitrate over bandwidth. For example, 6 s of media at
            // 4,000,000 bps over a 2,000,000 bps link takes 12 s.
            final double adaptedTimeInSecond = desiredInSecondsInt * ((double) currentBitrateBps / (double) Math.max(
                    bandwidthBps, 1L));
            readyToWatchResult = new ReadyToWatchResult(TimeUnit.SECONDS.toNanos((long) adaptedTimeInSecond),
                    timeToDownloadInNanos);
        }

        return readyToWatchResult;
    }

    @Override
    public ReadyToWatchResult canResumeFromTimeInNanos(final long timeInNanos) {
        // Uses the resume duration set by setDurations.
        return getFromTime(timeInNanos, mDurationNeededForResumeInNanoseconds);
    }

    @Override
    public ReadyToWatchResult canStartWatchingFromTimeInNanos(final long timeInNanos) {
        // Uses the start duration set by setDurations.
        return getFromTime(timeInNanos, mDurationNeededForStartInNanoseconds);
    }

    public void setDurations(final TimeSpan durationNeededForResume, final TimeSpan durationNeededForStart) {
        mDurationNeededForStartInNanoseconds = durationNeededForStart.getTotalNanoSeconds();
        mDurationNeededForResumeInNanoseconds = durationNeededForResume.getTotalNanoSeconds();
    }

    public void setInitialEstimates(final long bandwidthEstimationKbps, final long bitrateEstimationKbps) {
        mInitialBandwidthEstimationKbps = bandwidthEstimationKbps;
        mInitialBitrateEstimationKbps = bitrateEstimationKbps;
    }
}
