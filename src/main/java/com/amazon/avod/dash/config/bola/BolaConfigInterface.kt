package com.amazon.avod.dash.config.bola

/**
 * This interface provides accessors to readonly values for the Bola algorithm.
 */
interface BolaConfigInterface {
    /**
     * All members are read-only tuning values. This interface enforces no ranges, so callers
     * cannot assume any bounds.
     */
    fun getTradeOffFactor(): Float
    fun getBufferScaler(): Float
    fun getTransientBufferDurationIncrementScaleFactor(): Float
    fun getBufferHighWatermarkSeconds(): Float
    fun getTransientStateBufferThresholdSeconds(): Float
    fun getTransientClipMaxDurationFactor(): Float
    fun getAbandonGoodnessValueThreshold(): Float
    fun getBufferLowWatermarkSeconds(): Float
    fun getMaxNumCancellationsPerFragment(): Int
    fun getRampUpGoodnessValueFactor(): Float
    fun getMinAbandonBitratePercent(): Float
    fun getVideoDownloadReservedTimeMillis(): Long
    fun getBolaAlgorithmIndex(): Int
    /**
     * Passing this to BolaAlgorithm.validateNameWithDefault maps any unrecognized name to
     * DYNAMIC_TRADE_OFF_FACTOR.
     */
    val bolaAlgorithm: String
    fun getFragmentSizeOverhead(): Float
    fun getMaxAvailableBufferDurationScaleFactorLow(): Float
    fun getMaxAvailableBufferDurationScaleFactorHigh(): Float
    fun getStartupBitratePercent(): Float
    fun getNumberOfFutureFragmentsToCheck(): Int
    fun getVideoConcurrentDownloadRequests(): Int
    val shouldCompensateMaxBufferForPlayerDelay: Boolean
    val shouldAllowAggressiveRDPForLowBuffer: Boolean
    fun getVideoDownloadTimeoutWhenNotPlayingMillis(): Long
    fun getMaxVideoDownloadTimeoutMillis(): Long
    fun getMinVideoDownloadTimeoutMillis(): Long
    fun getAudioSubtitleConcurrentDownloadRequests(): Int
    fun getAudioSubtitleDownloadTimeoutMillis(): Long
    fun getMaxRampUpQualityLevel(): Int
    val shouldCompensateForDownloaderStall: Boolean
    fun getReviewDownloadProgressStrategy(): String
    /**
     * Int counterparts of the string strategies. The interface itself defines no mapping between
     * the two forms.
     */
    val validatedReviewDownloadProgressStrategy: Int
    fun getTimeoutCalculationStrategy(): String
    val validatedTimeoutCalculationStrategy: Int
}
