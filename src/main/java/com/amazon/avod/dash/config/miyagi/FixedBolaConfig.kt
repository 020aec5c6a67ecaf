/*
 * Builds a BOLA heuristics configuration in which every setting is resolved once, at construction,
 * through the typed lookup helpers inherited from HeuristicsConfigBase, with the matching property
 * of another BolaConfigInterface as the fallback. The overridden and app-load maps go straight to
 * the base class; this class only picks the key and the getter for each property. Three string
 * settings also get an integer form. The algorithm name and the two strategy names become enum
 * ordinals, and the two strategy names fall back to fixed constants, with a logged exception, when
 * they name no constant.
 */
package com.amazon.avod.dash.config.miyagi

import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy
import com.amazon.avod.dash.config.bola.BolaAlgorithm
import com.amazon.avod.dash.config.bola.BolaConfigInterface
import com.amazon.avod.util.DLog

/**
 * Miyagi BOLA configuration. Each value is read from the config under its "bola_" key, defaulting to the
 * corresponding value of the provided bolaConfig.
 */
class FixedBolaConfig(overriddenValues: MutableMap<String, String>,
                      appLoadValues: Map<String, String>,
                      bolaConfig: BolaConfigInterface) :
        HeuristicsConfigBase(overriddenValues, appLoadValues),
        BolaConfigInterface {

    /**
     * All properties are vals assigned exactly once in the init block below, so an instance does
     * not change after construction, and different config values need a new instance.
     */
    override val bolaAlgorithm: String
    /**
     * Holds the ordinal of whichever BolaAlgorithm constant validateNameWithDefault returns for
     * bolaAlgorithm, so its number depends on the declaration order of that enum's constants.
     */
    override val bolaAlgorithmIndex: Int
    override val bufferScaler: Float
    override val tradeOffFactor: Float
    override val bufferLowWatermarkSeconds: Float
    override val bufferHighWatermarkSeconds: Float
    override val transientStateBufferThresholdSeconds: Float
    override val minAbandonBitratePercent: Float
    override val abandonGoodnessValueThreshold: Float
    override val startupBitratePercent: Float
    override val rampUpGoodnessValueFactor: Float
    override val maxRampUpQualityLevel: Int
    override val transientClipMaxDurationFactor: Float
    override val transientBufferDurationIncrementScaleFactor: Float
    override val maxAvailableBufferDurationScaleFactorLow: Float
    override val maxAvailableBufferDurationScaleFactorHigh: Float
    override val shouldCompensateMaxBufferForPlayerDelay: Boolean
    override val shouldCompensateForDownloaderStall: Boolean
    override val maxNumCancellationsPerFragment: Int
    override val shouldAllowAggressiveRDPForLowBuffer: Boolean
    override val audioSubtitleConcurrentDownloadRequests: Int
    override val videoConcurrentDownloadRequests: Int
    override val numberOfFutureFragmentsToCheck: Int
    override val audioSubtitleDownloadTimeoutMillis: Long
    override val minVideoDownloadTimeoutMillis: Long
    override val maxVideoDownloadTimeoutMillis: Long
    override val videoDownloadReservedTimeMillis: Long
    override val videoDownloadTimeoutWhenNotPlayingMillis: Long
    override val fragmentSizeOverhead: Float
    override val timeoutCalculationStrategy: String
    /**
     * Holds the ordinal of the parsed TimeoutStrategy constant; reordering that enum's constants
     * changes which number a given name maps to.
     */
    override val validatedTimeoutCalculationStrategy: Int
    override val reviewDownloadProgressStrategy: String
    /**
     * Holds the ordinal of the parsed ReviewDownloadProgressStrategy constant, so it carries the
     * same dependence on declaration order as validatedTimeoutCalculationStrategy.
     */
    override val validatedReviewDownloadProgressStrategy: Int

    /**
     * Assignments run top to bottom, and each derived index reads a string property set earlier in
     * this block. Kotlin rejects reading a val here before it is assigned, so a derived line
     * cannot be moved above its source line.
     */
    init {
        this.bolaAlgorithm = getStringConfigValue("bola_algorithm", bolaConfig.bolaAlgorithm)
        // Name resolution for the algorithm is left entirely to validateNameWithDefault; only the
        // ordinal of the constant it returns is stored.
        this.bolaAlgorithmIndex = BolaAlgorithm.validateNameWithDefault(bolaAlgorithm).ordinal
        this.bufferScaler = getFloatConfigValue("bola_bufferScaler", bolaConfig.bufferScaler)
        this.tradeOffFactor = getFloatConfigValue("bola_tradeOffFactor", bolaConfig.tradeOffFactor)
        this.bufferLowWatermarkSeconds = getFloatConfigValue("bola_bufferLowWatermarkSeconds", bolaConfig.bufferLowWatermarkSeconds)
        this.bufferHighWatermarkSeconds = getFloatConfigValue("bola_bufferHighWatermarkSeconds", bolaConfig.bufferHighWatermarkSeconds)
        this.transientStateBufferThresholdSeconds = getFloatConfigValue("bola_transientStateBufferThresholdSeconds", bolaConfig.transientStateBufferThresholdSeconds)
        this.minAbandonBitratePercent = getFloatConfigValue("bola_minAbandonBitratePercent", bolaConfig.minAbandonBitratePercent)
        this.abandonGoodnessValueThreshold = getFloatConfigValue("bola_abandonGoodnessValueThreshold", bolaConfig.abandonGoodnessValueThreshold)
        this.startupBitratePercent = getFloatConfigValue("bola_startupBitratePercent", bolaConfig.startupBitratePercent)
        this.rampUpGoodnessValueFactor = getFloatConfigValue("bola_rampUpGoodnessValueFactor", bolaConfig.rampUpGoodnessValueFactor)
        this.maxRampUpQualityLevel = getIntegerConfigValue("bola_maxRampUpQualityLevel", bolaConfig.maxRampUpQualityLevel)
        this.transientClipMaxDurationFactor = getFloatConfigValue("bola_transientClipMaxDurationFactor", bolaConfig.transientClipMaxDurationFactor)
        this.transientBufferDurationIncrementScaleFactor = getFloatConfigValue("bola_transientBufferDurationIncrementScaleFactor", bolaConfig.transientBufferDurationIncrementScaleFactor)
        this.maxAvailableBufferDurationScaleFactorLow = getFloatConfigValue("bola_maxAvailableBufferDurationScaleFactorLow", bolaConfig.maxAvailableBufferDurationScaleFactorLow)
        this.maxAvailableBufferDurationScaleFactorHigh = getFloatConfigValue("bola_maxAvailableBufferDurationScaleFactorHigh", bolaConfig.maxAvailableBufferDurationScaleFactorHigh)
        this.shouldCompensateMaxBufferForPlayerDelay = getBooleanConfigValue("bola_shouldCompensateMaxBufferForPlayerDelay", bolaConfig.shouldCompensateMaxBufferForPlayerDelay)
        this.shouldCompensateForDownloaderStall = getBooleanConfigValue("bola_shouldCompensateForDownloaderStall", bolaConfig.shouldCompensateForDownloaderStall)
        this.maxNumCancellationsPerFragment = getIntegerConfigValue("bola_maxNumCancellationsPerFragment", bolaConfig.maxNumCancellationsPerFragment)
        this.shouldAllowAggressiveRDPForLowBuffer = getBooleanConfigValue("bola_shouldAllowAggressiveRDPForLowBuffer", bolaConfig.shouldAllowAggressiveRDPForLowBuffer)
        this.audioSubtitleConcurrentDownloadRequests = getIntegerConfigValue("bola_audioSubtitleConcurrentDownloadRequests", bolaConfig.audioSubtitleConcurrentDownloadRequests)
        this.videoConcurrentDownloadRequests = getIntegerConfigValue("bola_videoConcurrentDownloadRequests", bolaConfig.videoConcurrentDownloadRequests)
        this.numberOfFutureFragmentsToCheck = getIntegerConfigValue("bola_numberOfFutureFragmentsToCheck", bolaConfig.numberOfFutureFragmentsToCheck)
        this.audioSubtitleDownloadTimeoutMillis = getLongConfigValue("bola_audioSubtitleDownloadTimeoutMillis", bolaConfig.audioSubtitleDownloadTimeoutMillis)
        this.minVideoDownloadTimeoutMillis = getLongConfigValue("bola_minVideoDownloadTimeoutMillis", bolaConfig.minVideoDownloadTimeoutMillis)
        // Read independently of minVideoDownloadTimeoutMillis, and nothing in this class relates
        // the two values to each other.
        this.maxVideoDownloadTimeoutMillis = getLongConfigValue("bola_maxVideoDownloadTimeoutMillis", bolaConfig.maxVideoDownloadTimeoutMillis)
        this.videoDownloadReservedTimeMillis = getLongConfigValue("bola_videoDownloadReservedTimeMillis", bolaConfig.videoDownloadReservedTimeMillis)
        this.videoDownloadTimeoutWhenNotPlayingMillis = getLongConfigValue("bola_videoDownloadTimeoutWhenNotPlayingMillis", bolaConfig.videoDownloadTimeoutWhenNotPlayingMillis)
        this.fragmentSizeOverhead = getFloatConfigValue("bola_fragmentSizeOverhead", bolaConfig.fragmentSizeOverhead)
        this.timeoutCalculationStrategy = getStringConfigValue("bola_timeoutCalculationStrategy", bolaConfig.timeoutCalculationStrategy)
        // Enum valueOf matches the exact constant name, case included. A lowercase spelling of
        // BUFFERED_DURATION therefore throws IllegalArgumentException and ends up in the catch
        // branch, not in a match.
        this.validatedTimeoutCalculationStrategy = try {
            TimeoutStrategy.valueOf(timeoutCalculationStrategy).ordinal
        } catch (e: IllegalArgumentException) {
            // The raw string in timeoutCalculationStrategy keeps whatever was read, and only this
            // ordinal falls back, so after a failed match the two properties describe different
            // strategies.
            DLog.exceptionf(e, "Not valid TimeoutStrategy mapping; fallback to default")
            // The fallback is hardcoded to BUFFERED_DURATION, not taken from bolaConfig, so a bad
            // override ignores whatever strategy the supplied default config would have chosen.
            TimeoutStrategy.BUFFERED_DURATION.ordinal
        }
        this.reviewDownloadProgressStrategy = getStringConfigValue("bola_reviewDownloadProgressStrategy", bolaConfig.reviewDownloadProgressStrategy)
        // Follows the same pattern as the timeout strategy: an exact-name valueOf, and on
        // IllegalArgumentException a logged exception plus a fixed default ordinal.
        this.validatedReviewDownloadProgressStrategy = try {
            ReviewDownloadProgressStrategy.valueOf(reviewDownloadProgressStrategy).ordinal
        } catch (e: IllegalArgumentException) {
            DLog.exceptionf(e, "Not valid ReviewDownloadProgressStrategy mapping; fallback to default")
            // As with the timeout fallback, reviewDownloadProgressStrategy keeps the unmatched
            // string while this index points at EARLY_REVIEW_DOWNLOAD_PROGRESS, regardless of the
            // value in bolaConfig.
            ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS.ordinal
        }
    }
}
