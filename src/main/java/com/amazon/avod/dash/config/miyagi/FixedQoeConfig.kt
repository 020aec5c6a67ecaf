/*
 * Builds a QoE configuration in which every setting is read by a "qoe_"-prefixed key through the
 * HeuristicsConfigBase getters, with the wrapped qoeConfig's value for the same setting passed as
 * the default. Plain numeric and boolean settings are resolved once, when the object is
 * constructed, and stored in the property initializers. The two tracking windows and the model
 * type are stored in a simpler form (whole minutes or an enum name string) and turned back into
 * TimeSpan or QoeModelType on each read. The resulting object can be used anywhere a
 * QoeConfigInterface is expected.
 */
package com.amazon.avod.dash.config.miyagi

import com.amazon.avod.content.urlvending.QoeConfigInterface
import com.amazon.avod.content.urlvending.QoeModelType
import com.amazon.avod.media.TimeSpan

/**
 * The override maps go to the base class and the values it returns win over qoeConfig. qoeConfig
 * is read only while the initializers run, so later changes to it are not reflected here.
 */
class FixedQoeConfig(
    overriddenValues: Map<String, String>,
    appLoadValues: Map<String, String>,
    qoeConfig: QoeConfigInterface) : HeuristicsConfigBase(overriddenValues, appLoadValues), QoeConfigInterface {
    
    // QoE
    override val isQoeEvaluatorEnabledForLive: Boolean =
            getBooleanConfigValue("qoe_isQoeEvaluatorEnabledForLive", qoeConfig.isQoeEvaluatorEnabledForLive)
    
    override val isQoeEvaluatorEnabledForVOD: Boolean =
            getBooleanConfigValue("qoe_isQoeEvaluatorEnabledForVOD", qoeConfig.isQoeEvaluatorEnabledForVOD)
    
    override val isQoeCdnSwitchingEnabled: Boolean =
            getBooleanConfigValue("qoe_isQoeCdnSwitchingEnabled", qoeConfig.isQoeCdnSwitchingEnabled)
    
    /**
     * Sample counts are read as integers and are not range-checked here. Zero or negative values
     * reach callers unchanged.
     */
    override val numOfSamplesForAvgBandwidth: Int =
            getIntegerConfigValue("qoe_numOfSamplesForAvgBandwidth", qoeConfig.numOfSamplesForAvgBandwidth)
    override val numOfSamplesForAvgLatency: Int =
            getIntegerConfigValue("qoe_numOfSamplesForAvgLatency", qoeConfig.numOfSamplesForAvgLatency)
    override val numOfSamplesForManifestAvgLatency: Int =
        getIntegerConfigValue("qoe_numOfSamplesForManifestAvgLatency", qoeConfig.numOfSamplesForManifestAvgLatency)
    override val numOfSamplesForBandwidthChangeSmoothing: Int =
            getIntegerConfigValue("qoe_numOfSamplesForBandwidthChangeSmoothing", qoeConfig.numOfSamplesForBandwidthChangeSmoothing)
    override val numOfSamplesForLatencyChangeSmoothing: Int =
            getIntegerConfigValue("qoe_numOfSamplesForLatencyChangeSmoothing", qoeConfig.numOfSamplesForLatencyChangeSmoothing)
    override val numOfSamplesForManifestLatencyChangeSmoothing: Int =
        getIntegerConfigValue("qoe_numOfSamplesForManifestLatencyChangeSmoothing", qoeConfig.numOfSamplesForManifestLatencyChangeSmoothing)
    override val numOfSamplesForBitrateSmoothing: Int =
            getIntegerConfigValue("qoe_numOfSamplesForBitrateSmoothing", qoeConfig.numOfSamplesForBitrateSmoothing)
    override val numOfSamplesForFrontBufferSizeSmoothing: Int =
            getIntegerConfigValue("qoe_numOfSamplesForFrontBufferSizeSmoothing", qoeConfig.numOfSamplesForFrontBufferSizeSmoothing)
    override val numOfSamplesForLatencySmoothing: Int =
            getIntegerConfigValue("qoe_numOfSamplesForLatencySmoothing", qoeConfig.numOfSamplesForLatencySmoothing)
    override val numOfSamplesForBandwidthSmoothing: Int =
            getIntegerConfigValue("qoe_numOfSamplesForBandwidthSmoothing", qoeConfig.numOfSamplesForBandwidthSmoothing)
    override val numOfSamplesForManifestLatencySmoothing: Int =
        getIntegerConfigValue("qoe_numOfSamplesForManifestLatencySmoothing", qoeConfig.numOfSamplesForManifestLatencySmoothing)
    
    /**
     * The window is stored as a minute count so it can use the integer getter. The default is the
     * delegate's window expressed in total minutes.
     */
    private val windowLengthForTrackingBufferingEventMinutes: Int =
            getIntegerConfigValue("qoe_windowLengthForTrackingBufferingEventMinutes",
                    qoeConfig.windowLengthForTrackingBufferingEvent.totalMinutes)
    
    /**
     * A new TimeSpan is built on every read from the stored minutes. For example, a value of "5"
     * under the key gives TimeSpan.fromMinutes(5).
     */
    override val windowLengthForTrackingBufferingEvent: TimeSpan
        get() = TimeSpan.fromMinutes(windowLengthForTrackingBufferingEventMinutes.toLong())
    
    /**
     * The float thresholds and weights below follow the same key-then-default lookup. No
     * normalisation or sum check is applied to the weights.
     */
    override val thresholdForCdnSwitching: Float =
            getFloatConfigValue("qoe_thresholdForCdnSwitching", qoeConfig.thresholdForCdnSwitching)
    
    override val bitrateWeight: Float =
            getFloatConfigValue("qoe_bitrateWeight", qoeConfig.bitrateWeight)
    
    override val frontBufferSizeWeight: Float =
            getFloatConfigValue("qoe_frontBufferSizeWeight", qoeConfig.frontBufferSizeWeight)
    
    override val bandwidthChangeWeight: Float =
            getFloatConfigValue("qoe_bandwidthChangeWeight", qoeConfig.bandwidthChangeWeight)
    override val latencyChangeWeight: Float =
            getFloatConfigValue("qoe_latencyChangeWeight", qoeConfig.latencyChangeWeight)
    override val timeSpentBufferingWeight: Float =
            getFloatConfigValue("qoe_timeSpentBufferingWeight", qoeConfig.timeSpentBufferingWeight)
    override val numOfBufferingEventWeight: Float =
            getFloatConfigValue("qoe_numOfBufferingEventWeight", qoeConfig.numOfBufferingEventWeight)
    override val manifestLatencyChangeWeight: Float =
        getFloatConfigValue("qoe_manifestLatencyChangeWeight", qoeConfig.manifestLatencyChangeWeight)
    override val bandwidthWeight: Float =
            getFloatConfigValue("qoe_bandwidthWeight", qoeConfig.bandwidthWeight)
    override val latencyWeight: Float =
            getFloatConfigValue("qoe_latencyWeight", qoeConfig.latencyWeight)
    override val manifestLatencyWeight: Float =
        getFloatConfigValue("qoe_manifestLatencyWeight", qoeConfig.manifestLatencyWeight)
    
    /**
     * valueOf expects an exact enum constant name and is evaluated on every access. A stored
     * string that matches no QoeModelType constant throws IllegalArgumentException at read time,
     * not at construction.
     */
    override val qoeModelType: QoeModelType
        get() = QoeModelType.valueOf(qoeModelTypeStr)
    /**
     * The name string is declared after the getter that uses it. This ordering works because the
     * getter is a custom get() and reads the field only after construction has finished.
     */
    private val qoeModelTypeStr: String = getStringConfigValue("qoe_modelTypeStr", qoeConfig.qoeModelType.name)
    
    override val numOfSamplesBeforeSwitching: Int =
            getIntegerConfigValue("qoe_numOfSamplesBeforeSwitching", qoeConfig.numOfSamplesBeforeSwitching)
    
    override val maxNumOfCdnSwitchesCausedByQoeWithinWindow: Int =
            getIntegerConfigValue("qoe_maxNumOfCdnSwitchesCausedByQoeWithinWindow", qoeConfig.maxNumOfCdnSwitchesCausedByQoeWithinWindow)
    
    /**
     * This window uses the same minutes-as-integer scheme as the buffering window, and its getter
     * converts back to a TimeSpan on each read.
     */
    private val windowLengthForTrackingCdnSwitchesCausedByQoeMinutes: Int =
            getIntegerConfigValue("qoe_windowLengthForTrackingCdnSwitchesCausedByQoeMinutes",
                    qoeConfig.windowLengthForTrackingCdnSwitchesCausedByQoe.totalMinutes)
    override val windowLengthForTrackingCdnSwitchesCausedByQoe: TimeSpan
        get() = TimeSpan.fromMinutes(windowLengthForTrackingCdnSwitchesCausedByQoeMinutes.toLong())
    
    /**
     * The type is inferred from getIntegerConfigValue, unlike the explicitly typed Int properties
     * around it.
     */
    override val numOfSamplesForAvgQoe = getIntegerConfigValue("qoe_numOfSamplesForAvgQoe", qoeConfig.numOfSamplesForAvgQoe)
    
    override val numOfSamplesForQoeChangeSmoothing: Int =
            getIntegerConfigValue("qoe_numOfSamplesForQoeChangeSmoothing", qoeConfig.numOfSamplesForQoeChangeSmoothing)
    
}
