/*
 * Exposes each BOLA setting as a configuration value with a "bola_" key and a default, read
 * through getValue on every getter call. Most getters return the value as is. The three string
 * settings (algorithm, review-download-progress strategy and timeout strategy) also have getters
 * that turn the name into an enum ordinal, falling back to a default constant when the name
 * matches none. The constructor is private, so INSTANCE is the only object and all readers share
 * one set of configuration values.
 */
package com.amazon.avod.dash.config.bola;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy;
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy;
import com.amazon.avod.media.framework.config.MediaConfigBase;

import javax.annotation.Nonnull;

/**
 * The configured settings of the BOLA heuristics (buffer based bitrate adaptation): its algorithm,
 * buffer watermarks and trade-off, abandonment and ramp-up, and its download timeouts. Heuristics
 * configs fall back to these values where they set none. The validated values are the ordinals
 * of the named strategies, or of the default ones where the names are not known.
 */
public class BolaConfig extends MediaConfigBase implements BolaConfigInterface {
    /**
     * The only instance; every reader shares these configuration values.
     */
    public static final BolaConfig INSTANCE = new BolaConfig();

    /**
     * Each field is built while INSTANCE is being constructed and pairs a config key with the
     * default given here.
     */
    private final ConfigurationValue<Float> mTradeOffFactor = newFloatConfigValue("bola_tradeOffFactor", 5.0f);
    private final ConfigurationValue<Float> mBufferScaler = newFloatConfigValue("bola_bufferScaler", 1.0f);
    private final ConfigurationValue<Float> mTransientBufferDurationIncrementScaleFactor = newFloatConfigValue("bola_transientBufferDurationIncrementScaleFactor", 0.5f);
    /**
     * Buffer watermarks are in seconds: high defaults to 30 and low to 10, below.
     */
    private final ConfigurationValue<Float> mBufferHighWatermarkSeconds = newFloatConfigValue("bola_bufferHighWatermarkSeconds", 30.0f);
    private final ConfigurationValue<Float> mTransientStateBufferThresholdSeconds = newFloatConfigValue("bola_transientStateBufferThresholdSeconds", 10.0f);
    private final ConfigurationValue<Float> mTransientClipMaxDurationFactor = newFloatConfigValue("bola_transientClipMaxDurationFactor", 2.0f);
    private final ConfigurationValue<Float> mAbandonGoodnessValueThreshold = newFloatConfigValue("bola_abandonGoodnessValueThreshold", 0.0f);
    private final ConfigurationValue<Float> mBufferLowWatermarkSeconds = newFloatConfigValue("bola_bufferLowWatermarkSeconds", 10.0f);
    /**
     * A count per fragment, default 2.
     */
    private final ConfigurationValue<Integer> mMaxNumCancellationsPerFragment = newIntConfigValue("bola_maxNumCancellationsPerFragment", 2);
    private final ConfigurationValue<Float> mRampUpGoodnessValueFactor = newFloatConfigValue("bola_rampUpGoodnessValueFactor", 1.0f);
    /**
     * A percentage on a 0 to 100 scale, default 50, like the startup bitrate percent below.
     */
    private final ConfigurationValue<Float> mMinAbandonBitratePercent = newFloatConfigValue("bola_minAbandonBitratePercent", 50.0f);
    /**
     * Milliseconds, default one second.
     */
    private final ConfigurationValue<Long> mVideoDownloadReservedTimeMillis = newLongConfigValue("bola_videoDownloadReservedTimeMillis", 1000L);
    /**
     * Stored as a name, not an enum, so any string can be configured; getBolaAlgorithmIndex maps
     * it to an ordinal.
     */
    private final ConfigurationValue<String> mBolaAlgorithm = newStringConfigValue("bola_bolaAlgorithm", BolaAlgorithm.DYNAMIC_TRADE_OFF_FACTOR.name());
    private final ConfigurationValue<Float> mFragmentSizeOverhead = newFloatConfigValue("bola_fragmentSizeOverhead", 1.1f);
    private final ConfigurationValue<Float> mMaxAvailableBufferDurationScaleFactorLow = newFloatConfigValue("bola_maxAvailableBufferDurationScaleFactorLow", 0.5f);
    private final ConfigurationValue<Float> mMaxAvailableBufferDurationScaleFactorHigh = newFloatConfigValue("bola_maxAvailableBufferDurationScaleFactorHigh", 0.9f);
    private final ConfigurationValue<Float> mStartupBitratePercent = newFloatConfigValue("bola_startupBitratePercent", 50.0f);
    private final ConfigurationValue<Integer> mNumberOfFutureFragmentsToCheck = newIntConfigValue("bola_numberOfFutureFragmentsToCheck", 3);
    private final ConfigurationValue<Integer> mVideoConcurrentDownloadRequests = newIntConfigValue("bola_videoConcurrentDownloadRequests", 2);
    private final ConfigurationValue<Boolean> mShouldCompensateMaxBufferForPlayerDelay = newBooleanConfigValue("bola_shouldCompensateMaxBufferForPlayerDelay", true);
    private final ConfigurationValue<Boolean> mShouldAllowAggressiveRDPForLowBuffer = newBooleanConfigValue("bola_shouldAllowAggressiveRDPForLowBuffer", false);
    /**
     * Video timeouts default to a 2000 to 20000 ms span; the not-playing timeout defaults to the
     * same 20000 as the maximum.
     */
    private final ConfigurationValue<Long> mVideoDownloadTimeoutWhenNotPlayingMillis = newLongConfigValue("bola_videoDownloadTimeoutWhenNotPlayingMillis", 20000L);
    private final ConfigurationValue<Long> mMaxVideoDownloadTimeoutMillis = newLongConfigValue("bola_maxVideoDownloadTimeoutMillis", 20000L);
    private final ConfigurationValue<Long> mMinVideoDownloadTimeoutMillis = newLongConfigValue("bola_minVideoDownloadTimeoutMillis", 2000L);
    private final ConfigurationValue<Integer> mAudioSubtitleConcurrentDownloadRequests = newIntConfigValue("bola_audioSubtitleConcurrentDownloadRequests", 1);
    private final ConfigurationValue<Long> mAudioSubtitleDownloadTimeoutMillis = newLongConfigValue("bola_audioSubtitleDownloadTimeoutMillis", 10000L);
    private final ConfigurationValue<Integer> mMaxRampUpQualityLevel = newIntConfigValue("bola_maxRampUpQualityLevel", 3);
    private final ConfigurationValue<Boolean> mShouldCompensateForDownloaderStall = newBooleanConfigValue("bola_shouldCompensateForDownloaderStall", true);
    /**
     * The default name is the same constant that validateReviewDownloadProgressStrategy falls back
     * to, so an unknown name acts like the default.
     */
    private final ConfigurationValue<String> mReviewDownloadProgressStrategy = newStringConfigValue("bola_reviewDownloadProgressStrategy", ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS.name());
    /**
     * The default name is the same constant that validateTimeoutStrategy falls back to.
     */
    private final ConfigurationValue<String> mTimeoutCalculationStrategy = newStringConfigValue("bola_timeoutCalculationStrategy", TimeoutStrategy.BUFFERED_DURATION.name());

    /**
     * Private, so INSTANCE is the only instance.
     */
    private BolaConfig() {
    }

    /**
     * Linear search by exact, case-sensitive name. "BUFFERED_DURATION" returns that constant's
     * ordinal, while "buffered_duration" matches nothing and falls through.
     */
    private static int validateTimeoutStrategy(@Nonnull final String name) {
        for (final TimeoutStrategy strategy : TimeoutStrategy.values()) {
            if (strategy.name().equals(name)) {
                return strategy.ordinal();
            }
        }
        // Any unknown name gives the default strategy's ordinal, never an error.
        return TimeoutStrategy.BUFFERED_DURATION.ordinal();
    }

    /**
     * Same exact-name search over ReviewDownloadProgressStrategy.
     */
    private static int validateReviewDownloadProgressStrategy(@Nonnull final String name) {
        for (final ReviewDownloadProgressStrategy strategy : ReviewDownloadProgressStrategy.values()) {
            if (strategy.name().equals(name)) {
                return strategy.ordinal();
            }
        }
        // Unknown names map to the default constant's ordinal.
        return ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS.ordinal();
    }

    @Override
    public float getTradeOffFactor() {
        // Reads the configuration value on each call; this class caches nothing.
        return mTradeOffFactor.getValue();
    }

    @Override
    public float getBufferScaler() {
        return mBufferScaler.getValue();
    }

    @Override
    public float getTransientBufferDurationIncrementScaleFactor() {
        return mTransientBufferDurationIncrementScaleFactor.getValue();
    }

    @Override
    public float getBufferHighWatermarkSeconds() {
        return mBufferHighWatermarkSeconds.getValue();
    }

    @Override
    public float getTransientStateBufferThresholdSeconds() {
        return mTransientStateBufferThresholdSeconds.getValue();
    }

    @Override
    public float getTransientClipMaxDurationFactor() {
        return mTransientClipMaxDurationFactor.getValue();
    }

    @Override
    public float getAbandonGoodnessValueThreshold() {
        return mAbandonGoodnessValueThreshold.getValue();
    }

    @Override
    public float getBufferLowWatermarkSeconds() {
        return mBufferLowWatermarkSeconds.getValue();
    }

    @Override
    public int getMaxNumCancellationsPerFragment() {
        return mMaxNumCancellationsPerFragment.getValue();
    }

    @Override
    public float getRampUpGoodnessValueFactor() {
        return mRampUpGoodnessValueFactor.getValue();
    }

    @Override
    public float getMinAbandonBitratePercent() {
        return mMinAbandonBitratePercent.getValue();
    }

    @Override
    public long getVideoDownloadReservedTimeMillis() {
        return mVideoDownloadReservedTimeMillis.getValue();
    }

    @Override
    public int getBolaAlgorithmIndex() {
        // BolaAlgorithm's companion validates the name, and the result is turned into an ordinal,
        // so the number follows the enum's declaration order and reordering BolaAlgorithm changes
        // it.
        return BolaAlgorithm.Companion.validateNameWithDefault(getBolaAlgorithm()).ordinal();
    }

    @Override
    @Nonnull
    public String getBolaAlgorithm() {
        // The raw configured name, unvalidated; use getBolaAlgorithmIndex for a value that always
        // maps to a constant.
        return mBolaAlgorithm.getValue();
    }

    @Override
    public float getFragmentSizeOverhead() {
        return mFragmentSizeOverhead.getValue();
    }

    @Override
    public float getMaxAvailableBufferDurationScaleFactorLow() {
        return mMaxAvailableBufferDurationScaleFactorLow.getValue();
    }

    @Override
    public float getMaxAvailableBufferDurationScaleFactorHigh() {
        return mMaxAvailableBufferDurationScaleFactorHigh.getValue();
    }

    @Override
    public float getStartupBitratePercent() {
        return mStartupBitratePercent.getValue();
    }

    @Override
    public int getNumberOfFutureFragmentsToCheck() {
        return mNumberOfFutureFragmentsToCheck.getValue();
    }

    @Override
    public int getVideoConcurrentDownloadRequests() {
        return mVideoConcurrentDownloadRequests.getValue();
    }

    @Override
    public boolean getShouldCompensateMaxBufferForPlayerDelay() {
        return mShouldCompensateMaxBufferForPlayerDelay.getValue();
    }

    @Override
    public boolean getShouldAllowAggressiveRDPForLowBuffer() {
        return mShouldAllowAggressiveRDPForLowBuffer.getValue();
    }

    @Override
    public long getVideoDownloadTimeoutWhenNotPlayingMillis() {
        return mVideoDownloadTimeoutWhenNotPlayingMillis.getValue();
    }

    @Override
    public long getMaxVideoDownloadTimeoutMillis() {
        return mMaxVideoDownloadTimeoutMillis.getValue();
    }

    @Override
    public long getMinVideoDownloadTimeoutMillis() {
        return mMinVideoDownloadTimeoutMillis.getValue();
    }

    @Override
    public int getAudioSubtitleConcurrentDownloadRequests() {
        return mAudioSubtitleConcurrentDownloadRequests.getValue();
    }

    @Override
    public long getAudioSubtitleDownloadTimeoutMillis() {
        return mAudioSubtitleDownloadTimeoutMillis.getValue();
    }

    @Override
    public int getMaxRampUpQualityLevel() {
        return mMaxRampUpQualityLevel.getValue();
    }

    @Override
    public boolean getShouldCompensateForDownloaderStall() {
        return mShouldCompensateForDownloaderStall.getValue();
    }

    @Override
    @Nonnull
    public String getReviewDownloadProgressStrategy() {
        // The raw configured name; it may match no constant.
        return mReviewDownloadProgressStrategy.getValue();
    }

    @Override
    public int getValidatedReviewDownloadProgressStrategy() {
        // Returns an ordinal, so reordering ReviewDownloadProgressStrategy changes the number
        // returned for the same name.
        return validateReviewDownloadProgressStrategy(getReviewDownloadProgressStrategy());
    }

    @Override
    @Nonnull
    public String getTimeoutCalculationStrategy() {
        // The raw configured name; it may match no constant.
        return mTimeoutCalculationStrategy.getValue();
    }

    @Override
    public int getValidatedTimeoutCalculationStrategy() {
        // Returns an ordinal that depends on TimeoutStrategy's declaration order.
        return validateTimeoutStrategy(getTimeoutCalculationStrategy());
    }
}
