/*
 * Read-only settings that bound the heuristics: bitrate limits, forward and backward buffer
 * lengths, thresholds for starting and resuming playback, delay behind the live head, the
 * algorithm name, and when auxiliary downloads may start, continue or be cancelled.
 */
package com.amazon.avod.content.dash.quality.heuristic;

import javax.annotation.Nonnull;

/**
 * Configurations exposed to PlaybackConfig to constraint the heuristics
 */
public interface HeuristicsPlaybackConfig {
    boolean isNetworkHistoryBasedAudioAdaptationSetSelectionEnabled();

    int getMaxAuxiliaryConcurrentRequests();

    int getMinBufferFullnessToStartAuxiliaryDownloadSeconds();

    int getMinBufferFullnessToMaintainAuxiliaryDownloadSeconds();

    int getMinBandwidthToStartAuxiliaryDownloadKbps();

    int getMinBandwidthToMaintainAuxiliaryDownloadKbps();

    int getMinBitrateKbps();

    int getMaxBitrateKbps();

    int getDelayBehindLiveHeadSeconds();

    int getForwardBufferLengthSeconds();

    int getBackwardBufferLengthSeconds();

    int getMaxAuxiliaryRequestsCancellation();

    int getBufferFullnessForPlaybackStartSeconds();

    /**
     * This overload lets trailers and prefetching use a different start threshold from the
     * no-argument form.
     */
    int getBufferFullnessForPlaybackStartSeconds(@Nonnull final boolean isVodTrailer,
            @Nonnull final boolean isContentPrefetching);

    int getBufferFullnessForPlaybackResumeSeconds();

    /**
     * The algorithm name depends on whether the content is a trailer.
     */
    @Nonnull String getHeuristicAlgorithm(boolean isVodTrailer);

    double[][] getAudioTransferSpeedVariationFactorToTransferSpeedSharePair();
}
