package com.amazon.avod.content.dash.quality.heuristic;

import javax.annotation.Nonnull;

/**
 * Settings of the heuristics engine for fragment downloads: the windows its bandwidth and latency
 * statistics are taken over, how much head room it keeps, and its timeout and progress review strategies.
 */
public interface DownloadConfig {
    int getBandwidthAverageObservationWindow();

    int getBandwidthAverageSamplingWindow();

    int getBandwidthBaselineSampleWindow();

    int getBandwidthStdDevObservationWindow();

    int getBandwidthStdDevSamplingWindow();

    int getBandwidthUpgradeSampleWindow();

    int getBaselineFragmentOffset();

    double getBaselineShare();

    int getConsumptionHeadPadding();

    int getFragmentDownloadAttemptInfoRetention();

    int getFragmentDownloadInfoRetention();

    int getFrontBufferFullnessForReviewDownloadProgress();

    double getHeadRoomShareStep();

    int getLatencyAverageObservationWindow();

    int getLatencyAverageSamplingWindow();

    int getLatencyStdDevObservationWindow();

    int getLatencyStdDevSamplingWindow();

    int getMaxAverageBandwidthToLoad();

    int getMaxConcurrentRequests();

    int getMaxFutureIndexDownloadLimit();

    double getMaxHeadRoomShare();

    int getMinAverageBandwidthToLoad();

    double getMinHeadRoomShare();

    int getMinPercentToContinueDownload();

    @Nonnull
    String getReviewDownloadProgressStrategy();

    int getScaleFactorForBonusTimeout();

    @Nonnull
    String getTimeoutCalculationStrategy();

    double getUpgradeTolerableRate();

    int getValidatedReviewDownloadProgressStrategy();

    int getValidatedTimeoutStrategy();
}
