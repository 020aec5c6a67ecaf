package com.amazon.avod.content.urlvending

import com.amazon.avod.media.TimeSpan

/**
 * Supplies weights, sample counts and windows for the QoE aggregator, the evaluator factory and
 * CDN switching.
 */
interface QoeConfigInterface {
    fun getBandwidthChangeWeight(): Float

    fun getBandwidthWeight(): Float

    fun getBitrateWeight(): Float

    fun getFrontBufferSizeWeight(): Float

    fun getLatencyChangeWeight(): Float

    fun getLatencyWeight(): Float

    fun getManifestLatencyChangeWeight(): Float

    fun getManifestLatencyWeight(): Float

    fun getMaxNumOfCdnSwitchesCausedByQoeWithinWindow(): Int

    fun getNumOfBufferingEventWeight(): Float

    fun getNumOfSamplesBeforeSwitching(): Int

    /**
     * Each getNumOfSamples value sizes one rolling aggregator in QoeAggregator, read once at
     * construction.
     */
    fun getNumOfSamplesForAvgBandwidth(): Int

    fun getNumOfSamplesForAvgLatency(): Int

    fun getNumOfSamplesForAvgQoe(): Int

    fun getNumOfSamplesForBandwidthChangeSmoothing(): Int

    fun getNumOfSamplesForBandwidthSmoothing(): Int

    fun getNumOfSamplesForBitrateSmoothing(): Int

    fun getNumOfSamplesForFrontBufferSizeSmoothing(): Int

    fun getNumOfSamplesForLatencyChangeSmoothing(): Int

    fun getNumOfSamplesForLatencySmoothing(): Int

    fun getNumOfSamplesForManifestAvgLatency(): Int

    fun getNumOfSamplesForManifestLatencyChangeSmoothing(): Int

    fun getNumOfSamplesForManifestLatencySmoothing(): Int

    fun getNumOfSamplesForQoeChangeSmoothing(): Int

    /**
     * QoeEvaluatorFactory builds the playback-and-network model only for its own type. Every other
     * value gets the network-only model.
     */
    fun getQoeModelType(): QoeModelType

    fun getThresholdForCdnSwitching(): Float

    fun getTimeSpentBufferingWeight(): Float

    /**
     * One window length shared by both buffering trackers in QoeAggregator.
     */
    fun getWindowLengthForTrackingBufferingEvent(): TimeSpan

    fun getWindowLengthForTrackingCdnSwitchesCausedByQoe(): TimeSpan

    fun isQoeCdnSwitchingEnabled(): Boolean

    fun isQoeEvaluatorEnabledForLive(): Boolean

    fun isQoeEvaluatorEnabledForVOD(): Boolean
}
