/*
 * Freezes a full DownloadConfig at construction. Every setting is looked up by key in the default
 * and override maps held by the base class, and any missing key falls back to the value of a base
 * DownloadConfig. The getters then return the stored values unchanged. The two strategy settings
 * are kept as raw names, and the getValidated methods turn them into enum ordinals, falling back
 * to a fixed default when a name cannot be parsed.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy;
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * The fields are all final and are set only in the constructor, so one instance always reports the
 * same values.
 */
@Immutable
/* package */ class FixedDownloadConfig extends HeuristicsConfigBase implements DownloadConfig {
    private final int mMaxConcurrentRequests;
    private final int mMaxFutureIndexDownloadLimit;

    // "Retention" {
    private final int mFragmentDownloadInfoRetention;
    /**
     * Retention counts come from the retention_ keys: how many fragments to keep download info
     * for, and how many request attempts per fragment.
     */
    private final int mFragmentDownloadAttemptInfoRetention;
    // "Retention" }

    private final int mBandwidthAverageObservationWindow;
    /**
     * Each predictor has a request window and a fragment window for its average and its standard
     * deviation, read from keys ending in RequestWindow and FragmentWindow.
     */
    private final int mBandwidthAverageSamplingWindow;
    private final int mBandwidthStdDevObservationWindow;
    private final int mBandwidthStdDevSamplingWindow;
    private final int mLatencyAverageObservationWindow;
    private final int mLatencyAverageSamplingWindow;
    private final int mLatencyStdDevObservationWindow;
    private final int mLatencyStdDevSamplingWindow;
    private final int mMinAverageBandwidthToLoad;
    private final int mMaxAverageBandwidthToLoad;

    // bandwidth headroom factors
    private final double mMinHeadRoomShare;
    /**
     * The minimum, maximum and step headroom factors are read separately, and nothing here checks
     * that they are ordered or that the step is positive.
     */
    private final double mMaxHeadRoomShare;
    private final double mHeadRoomShareStep;

    private final double mBaselineShare;

    private final int mBaselineFragmentOffset;
    private final double mUpgradeTolerableRate;
    private final int mConsumptionHeadPadding;

    private final int mBandwidthBaselineSampleWindow;
    private final int mBandwidthUpgradeSampleWindow;

    /**
     * Strategy names are stored exactly as configured and are only checked when a getValidated
     * method parses them.
     */
    private final String mTimeoutCalculationStrategy;
    private final String mReviewDownloadProgressStrategy;
    private final int mFrontBufferFullnessForReviewDownloadProgress;
    private final int mMinPercentToContinueDownload;
    private final int mScaleFactorForBonusTimeout;

    /* package */ FixedDownloadConfig(
            final Map<String, String> defaultConfig,
            @Nonnull final Map<String, String> heuristicsConfigOverrides,
            @Nonnull final com.amazon.avod.content.dash.quality.heuristic.DownloadConfig baseConfig) {
        // The base class must be set up first, because every lookup below reads the maps passed to
        // it.
        super(defaultConfig, heuristicsConfigOverrides);

        // Config keys are grouped by prefixes such as scheduler_, retention_, bandwidthPredictor_,
        // latencyPredictor_ and download_, and several do not match the getter names.
        mMaxConcurrentRequests = getIntegerConfigValue("scheduler_maxConcurrentRequests", baseConfig.getMaxConcurrentRequests());
        mMaxFutureIndexDownloadLimit = getIntegerConfigValue("scheduler_maxFutureDownloadFragments", baseConfig.getMaxFutureIndexDownloadLimit());
        mFragmentDownloadInfoRetention = getIntegerConfigValue("retention_fragmentsToRetain", baseConfig.getFragmentDownloadInfoRetention());
        mFragmentDownloadAttemptInfoRetention = getIntegerConfigValue("retention_requestsPerFragmentToRetain",
                baseConfig.getFragmentDownloadAttemptInfoRetention());
        mBandwidthAverageObservationWindow = getIntegerConfigValue("bandwidthPredictor_averageRequestWindow",
                baseConfig.getBandwidthAverageObservationWindow());
        mBandwidthAverageSamplingWindow = getIntegerConfigValue("bandwidthPredictor_averageFragmentWindow",
                baseConfig.getBandwidthAverageSamplingWindow());
        mBandwidthStdDevObservationWindow = getIntegerConfigValue("bandwidthPredictor_stdDevRequestWindow",
                baseConfig.getBandwidthStdDevObservationWindow());
        mBandwidthStdDevSamplingWindow = getIntegerConfigValue("bandwidthPredictor_stdDevFragmentWindow",
                baseConfig.getBandwidthStdDevSamplingWindow());
        mLatencyAverageObservationWindow = getIntegerConfigValue("latencyPredictor_averageRequestWindow", baseConfig.getLatencyAverageObservationWindow());
        mLatencyAverageSamplingWindow = getIntegerConfigValue("latencyPredictor_averageFragmentWindow", baseConfig.getLatencyAverageSamplingWindow());
        mLatencyStdDevObservationWindow = getIntegerConfigValue("latencyPredictor_stdDevRequestWindow", baseConfig.getLatencyStdDevObservationWindow());
        mLatencyStdDevSamplingWindow = getIntegerConfigValue("latencyPredictor_stdDevFragmentWindow", baseConfig.getLatencyStdDevSamplingWindow());
        // The key holds kilobits per second while the field holds bytes. So the base value in
        // bytes is converted to kilobits to serve as the default, and the result is converted back
        // to bytes. Because of the int casts, a default that is not a whole number of kilobits may
        // not come back exactly.
        mMinAverageBandwidthToLoad = (int) DataUnit.KILOBITS.toBytes(getIntegerConfigValue("bandwidthPredictor_minStartingBandwidthKbps",
                (int) DataUnit.BYTES.toKiloBits(baseConfig.getMinAverageBandwidthToLoad())));
        mMaxAverageBandwidthToLoad = (int) DataUnit.KILOBITS.toBytes(getIntegerConfigValue("bandwidthPredictor_maxStartingBandwidthKbps",
                (int) DataUnit.BYTES.toKiloBits(baseConfig.getMaxAverageBandwidthToLoad())));
        mMinHeadRoomShare = getDoubleConfigValue("bandwidthPredictor_minBandwidthHeadroomFactor", baseConfig.getMinHeadRoomShare());
        mMaxHeadRoomShare = getDoubleConfigValue("bandwidthPredictor_maxBandwidthHeadroomFactor", baseConfig.getMaxHeadRoomShare());
        mHeadRoomShareStep = getDoubleConfigValue("bandwidthPredictor_bandwidthHeadroomStepFactor", baseConfig.getHeadRoomShareStep());
        mBaselineShare = getDoubleConfigValue("bandwidthPredictor_bandwidthBaselineFactor", baseConfig.getBaselineShare());
        // scheduler_upgradeOffsetFragments fills the baseline fragment offset, and
        // scheduler_upgradeEmptyBufferSkipCountFragments fills the consumption-head padding.
        mBaselineFragmentOffset = getIntegerConfigValue("scheduler_upgradeOffsetFragments", baseConfig.getBaselineFragmentOffset());
        mUpgradeTolerableRate = getDoubleConfigValue("download_upgradeTolerableRate", baseConfig.getUpgradeTolerableRate());
        mConsumptionHeadPadding = getIntegerConfigValue("scheduler_upgradeEmptyBufferSkipCountFragments", baseConfig.getConsumptionHeadPadding());
        mBandwidthBaselineSampleWindow = getIntegerConfigValue("download_bandwidthBaselineSampleWindow",
                baseConfig.getBandwidthBaselineSampleWindow());
        mBandwidthUpgradeSampleWindow = getIntegerConfigValue("download_bandwidthUpgradeSampleWindow", baseConfig.getBandwidthUpgradeSampleWindow());
        // getStringConfigValue is given the base config's names as fallbacks, so a bad name only
        // shows up later, when the getValidated methods parse it.
        mTimeoutCalculationStrategy = getStringConfigValue("download_timeoutCalculationStrategy", baseConfig.getTimeoutCalculationStrategy());
        mReviewDownloadProgressStrategy = getStringConfigValue("download_reviewDownloadProgressStrategy", baseConfig.getReviewDownloadProgressStrategy());
        mFrontBufferFullnessForReviewDownloadProgress = getIntegerConfigValue("download_frontBufferFullnessForReviewDownloadProgress",
                baseConfig.getFrontBufferFullnessForReviewDownloadProgress());
        mMinPercentToContinueDownload = getIntegerConfigValue("download_minPercentToContinueDownload", baseConfig.getMinPercentToContinueDownload());
        mScaleFactorForBonusTimeout = getIntegerConfigValue("download_scaleFactorForBonusTimeout", baseConfig.getScaleFactorForBonusTimeout());
    }

    @Override
    public int getBandwidthAverageObservationWindow() {
        return mBandwidthAverageObservationWindow;
    }

    @Override
    public int getBandwidthAverageSamplingWindow() {
        return mBandwidthAverageSamplingWindow;
    }

    @Override
    public int getBandwidthBaselineSampleWindow() {
        return mBandwidthBaselineSampleWindow;
    }

    @Override
    public int getBandwidthStdDevObservationWindow() {
        return mBandwidthStdDevObservationWindow;
    }

    @Override
    public int getBandwidthStdDevSamplingWindow() {
        return mBandwidthStdDevSamplingWindow;
    }

    @Override
    public int getBandwidthUpgradeSampleWindow() {
        return mBandwidthUpgradeSampleWindow;
    }

    @Override
    public int getBaselineFragmentOffset() {
        return mBaselineFragmentOffset;
    }

    @Override
    public double getBaselineShare() {
        return mBaselineShare;
    }

    @Override
    public int getConsumptionHeadPadding() {
        return mConsumptionHeadPadding;
    }

    @Override
    public int getFragmentDownloadAttemptInfoRetention() {
        return mFragmentDownloadAttemptInfoRetention;
    }

    @Override
    public int getFragmentDownloadInfoRetention() {
        return mFragmentDownloadInfoRetention;
    }

    @Override
    public int getFrontBufferFullnessForReviewDownloadProgress() {
        return mFrontBufferFullnessForReviewDownloadProgress;
    }

    @Override
    public double getHeadRoomShareStep() {
        return mHeadRoomShareStep;
    }

    @Override
    public int getLatencyAverageObservationWindow() {
        return mLatencyAverageObservationWindow;
    }

    @Override
    public int getLatencyAverageSamplingWindow() {
        return mLatencyAverageSamplingWindow;
    }

    @Override
    public int getLatencyStdDevObservationWindow() {
        return mLatencyStdDevObservationWindow;
    }

    @Override
    public int getLatencyStdDevSamplingWindow() {
        return mLatencyStdDevSamplingWindow;
    }

    @Override
    public int getMaxAverageBandwidthToLoad() {
        // The value is in bytes, converted in the constructor, even though its config key is in
        // kilobits per second.
        return mMaxAverageBandwidthToLoad;
    }

    @Override
    public int getMaxConcurrentRequests() {
        return mMaxConcurrentRequests;
    }

    @Override
    public int getMaxFutureIndexDownloadLimit() {
        return mMaxFutureIndexDownloadLimit;
    }

    @Override
    public double getMaxHeadRoomShare() {
        return mMaxHeadRoomShare;
    }

    /**
     * The value is in bytes, converted the same way as the maximum starting bandwidth.
     */
    @Override
    public int getMinAverageBandwidthToLoad() {
        return mMinAverageBandwidthToLoad;
    }

    @Override
    public double getMinHeadRoomShare() {
        return mMinHeadRoomShare;
    }

    @Override
    public int getMinPercentToContinueDownload() {
        return mMinPercentToContinueDownload;
    }

    @Override
    @Nonnull
    public String getReviewDownloadProgressStrategy() {
        return mReviewDownloadProgressStrategy;
    }

    @Override
    public int getScaleFactorForBonusTimeout() {
        return mScaleFactorForBonusTimeout;
    }

    @Override
    @Nonnull
    public String getTimeoutCalculationStrategy() {
        return mTimeoutCalculationStrategy;
    }

    @Override
    public double getUpgradeTolerableRate() {
        return mUpgradeTolerableRate;
    }

    /**
     * Returns the position of the matching ReviewDownloadProgressStrategy constant, so reordering
     * that enum changes the number callers receive.
     */
    @Override
    public int getValidatedReviewDownloadProgressStrategy() {
        final int strategy;
        try {
            // Enum.valueOf needs an exact, case-sensitive constant name. It throws
            // NullPointerException for a null name and IllegalArgumentException for an unknown
            // one, and both are caught below.
            strategy = ReviewDownloadProgressStrategy.valueOf(getReviewDownloadProgressStrategy()).ordinal();
        } catch (@Nonnull final NullPointerException | IllegalArgumentException ex) {
            DLog.exceptionf(ex, "Unable to get review download progress strategy from config, returning default");
            // On a bad or missing name, the failure is logged and the ordinal of
            // NO_REVIEW_DOWNLOAD_PROGRESS is returned instead of an error.
            return ReviewDownloadProgressStrategy.NO_REVIEW_DOWNLOAD_PROGRESS.ordinal();
        }
        return strategy;
    }

    /**
     * Follows the same parse-or-default pattern as the review strategy, but for TimeoutStrategy.
     */
    @Override
    public int getValidatedTimeoutStrategy() {
        final int strategy;
        try {
            strategy = TimeoutStrategy.valueOf(getTimeoutCalculationStrategy()).ordinal();
        } catch (@Nonnull final NullPointerException | IllegalArgumentException ex) {
            DLog.exceptionf(ex, "Unable to get timeout strategy from config, returning default");
           // An unparseable timeout name falls back to the FRAGMENT_DURATION ordinal after
           // logging.
           return TimeoutStrategy.FRAGMENT_DURATION.ordinal();
        }
        return strategy;
    }
}
