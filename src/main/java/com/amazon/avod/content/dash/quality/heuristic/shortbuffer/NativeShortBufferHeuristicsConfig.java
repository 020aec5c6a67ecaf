/*
 * Gathers the short buffer heuristics' numbers: the start confidence and the range and step of
 * confidence, how many downloads run at once for video and for audio and subtitles, and the
 * timeouts and reserved times of downloads. It also holds three graphs of drained bandwidth ratio,
 * each as paired X and Y arrays, with the Nth X value going with the Nth Y value.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import javax.annotation.Nonnull;

/**
 * Settings of the short buffer heuristics: confidence steps, concurrent downloads, download
 * timeouts and the graphs of how much bandwidth may be drained.
 */
public interface NativeShortBufferHeuristicsConfig {
    int getAudioSubtitleConcurrentDownloadRequests();

    long getAudioSubtitleDownloadTimeoutNanos();

    double[] getBandwidthKbpsToDrainedBandwidthRatioGraphXValue();

    double[] getBandwidthKbpsToDrainedBandwidthRatioGraphYValue();

    double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingXValue();

    double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingYValue();

    double[] getBufferDurationMillisToDrainedBandwidthRatioXVvalue();

    double[] getBufferDurationMillisToDrainedBandwidthRatioYVvalue();

    long getBufferThresholdToRestrictConcurrentDownloadsMillis();

    float getConfidenceStep();

    float getFragmentSizeOverhead();

    float getMaxConfidence();

    long getMaxVideoDownloadTimeoutNanos();

    float getMinConfidence();

    long getMinVideoDownloadTimeoutNanos();

    int getNumberOfFutureFragmentsToCheck();

    int getNumberOfLatencySamples();

    /**
     * The review strategy comes twice: as the configured name here, and as the int that
     * getValidatedReviewDownloadProgressStrategy returns.
     */
    @Nonnull
    String getReviewDownloadProgressStrategy();

    float getStartConfidence();

    int getStartVideoBitrateBitsPerSecond();

    /**
     * Like the review strategy, the timeout strategy comes as a configured name and as the int
     * from getValidatedTimeoutStrategy.
     */
    @Nonnull
    String getTimeoutCalculationStrategy();

    long getUnReviewTimeNanos();

    int getValidatedReviewDownloadProgressStrategy();

    int getValidatedTimeoutStrategy();

    int getVideoConcurrentDownloadRequests();

    long getVideoDownloadReservedTimeNanos();

    long getVideoDownloadTimeoutWhenNotPlayingNanos();
}
