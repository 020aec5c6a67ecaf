/*
 * Read-only settings for QoE evaluation: per-metric weights, sample counts that size rolling
 * aggregators, sliding-window lengths, switching limits and thresholds, the model type and enable
 * flags.
 */
package com.amazon.avod.content.urlvending

import com.amazon.avod.media.TimeSpan

interface QoeConfigInterface {
    val bandwidthChangeWeight: Float

    val bandwidthWeight: Float

    val bitrateWeight: Float

    val frontBufferSizeWeight: Float

    val latencyChangeWeight: Float

    val latencyWeight: Float

    val manifestLatencyChangeWeight: Float

    val manifestLatencyWeight: Float

    val maxNumOfCdnSwitchesCausedByQoeWithinWindow: Int

    val numOfBufferingEventWeight: Float

    val numOfSamplesBeforeSwitching: Int

    /**
     * The numOfSamplesFor* values are used as the capacities of QoeAggregator's
     * IntRollingStatisticsAggregator instances.
     */
    val numOfSamplesForAvgBandwidth: Int

    val numOfSamplesForAvgLatency: Int

    val numOfSamplesForAvgQoe: Int

    val numOfSamplesForBandwidthChangeSmoothing: Int

    val numOfSamplesForBandwidthSmoothing: Int

    val numOfSamplesForBitrateSmoothing: Int

    val numOfSamplesForFrontBufferSizeSmoothing: Int

    val numOfSamplesForLatencyChangeSmoothing: Int

    val numOfSamplesForLatencySmoothing: Int

    val numOfSamplesForManifestAvgLatency: Int

    val numOfSamplesForManifestLatencyChangeSmoothing: Int

    val numOfSamplesForManifestLatencySmoothing: Int

    val numOfSamplesForQoeChangeSmoothing: Int

    /**
     * QoeEvaluatorFactory reads this value; any type other than
     * MODEL_USING_PLAYBACK_AND_NETWORK_FEATURES selects the network-features evaluator.
     */
    val qoeModelType: QoeModelType

    val thresholdForCdnSwitching: Float

    val timeSpentBufferingWeight: Float

    /**
     * Used as the window length of both the buffering count tracker and the buffering duration
     * tracker.
     */
    val windowLengthForTrackingBufferingEvent: TimeSpan

    val windowLengthForTrackingCdnSwitchesCausedByQoe: TimeSpan

    val isQoeCdnSwitchingEnabled: Boolean

    val isQoeEvaluatorEnabledForLive: Boolean

    val isQoeEvaluatorEnabledForVOD: Boolean
}
