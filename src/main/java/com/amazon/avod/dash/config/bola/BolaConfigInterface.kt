/*
 * Declares read-only tuning values for the BOLA algorithm. They cover buffer watermarks and scale
 * factors, download timeouts and concurrency, and abandonment and ramp-up thresholds. Implementers
 * supply every value, and the interface adds no defaults or checks.
 */
package com.amazon.avod.dash.config.bola

/**
 * This interface provides accessors to readonly values for the Bola algorithm.
 */
interface BolaConfigInterface {
    val tradeOffFactor: Float
    val bufferScaler: Float
    val transientBufferDurationIncrementScaleFactor: Float
    val bufferHighWatermarkSeconds: Float
    val transientStateBufferThresholdSeconds: Float
    val transientClipMaxDurationFactor: Float
    val abandonGoodnessValueThreshold: Float
    val bufferLowWatermarkSeconds: Float
    val maxNumCancellationsPerFragment: Int
    val rampUpGoodnessValueFactor: Float
    val minAbandonBitratePercent: Float
    val videoDownloadReservedTimeMillis: Long
    /**
     * This Int and the bolaAlgorithm String below sit side by side, and the interface places no
     * rule linking them.
     */
    val bolaAlgorithmIndex: Int
    val bolaAlgorithm: String
    val fragmentSizeOverhead: Float
    val maxAvailableBufferDurationScaleFactorLow: Float
    val maxAvailableBufferDurationScaleFactorHigh: Float
    val startupBitratePercent: Float
    val numberOfFutureFragmentsToCheck: Int
    val videoConcurrentDownloadRequests: Int
    val shouldCompensateMaxBufferForPlayerDelay: Boolean
    val shouldAllowAggressiveRDPForLowBuffer: Boolean
    val videoDownloadTimeoutWhenNotPlayingMillis: Long
    val maxVideoDownloadTimeoutMillis: Long
    val minVideoDownloadTimeoutMillis: Long
    val audioSubtitleConcurrentDownloadRequests: Int
    val audioSubtitleDownloadTimeoutMillis: Long
    val maxRampUpQualityLevel: Int
    val shouldCompensateForDownloaderStall: Boolean
    /**
     * Each strategy comes as a raw String plus a validated Int counterpart, and how the Int is
     * derived is left to implementers.
     */
    val reviewDownloadProgressStrategy: String
    val validatedReviewDownloadProgressStrategy: Int
    val timeoutCalculationStrategy: String
    val validatedTimeoutCalculationStrategy: Int
}
