package com.amazon.avod.content.smoothstream.quality

import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.VideoResolution
import com.amazon.avod.media.VideoResolution.ResolutionBand

/**
 * Retrieves the currently configured values for the high frame rate quality configs and holds
 * the runtime quality caps.
 */
interface HighFrameRateQualityHolderInterface {
    /**
     * Bitrate cap for HFR content: the static cap, further limited by the dynamic cap
     * when [shouldApplyDynamicQualityCap] is true.
     */
    fun getBitrateCap(fourCC: String) : Int?

    /**
     * Static Resolution cap for HFR content
     */
    fun getStaticResolutionCap(fourCC: String) : ResolutionBand

    /**
     * Resolution cap for HFR content during runtime.
     */
    fun getDynamicResolutionCap(fourCC: String) : ResolutionBand


    /**
     * Determine whether performance evaluator is allowed to run
     */
    val isHFRPerformanceEvaluatorEnabled : Boolean
    /**
     * Minimum frame rate used for renderer performance evaluation.
     */
    val minimumFrameRateRendererPerformanceEvaluation : Float

    /**
     * Whether this holder will determine HFR is allow and/or which resolution to play or not
     */
    val shouldApplyHFRCappingLive: Boolean
    /**
     * Non-live counterpart of shouldApplyHFRCappingLive.
     */
    val shouldApplyHFRCappingNonLive: Boolean

    /**
     * Streaming quality assessment config params, used to detect anomalies based on small client side
     * burst drops or drops happening over long time series.
     */

    /**
     * Reports burst and continuous drop metrics for all HFR assets
     *
     */

    val shouldReportAllFrameDropAnomalies : Boolean
    /**
     * Tracks a burst of dropped frames over [burstFrameDropWindowLength] duration
     *
     * [burstFrameDropWindowThreshold] - Frame drops allowed in a window
     * [burstFrameDropDetectionPercentage] - Percentage used to detect a burst anomaly
     *
     */
    val shouldTrackFrameDropBurst : Boolean
    val burstFrameDropWindowLength: TimeSpan
    val burstFrameDropWindowThreshold : Int
    val burstFrameDropDetectionPercentage : Float

    /**
     * Tracks a continuous series of dropped frames spread over [continualFrameDropWindowLength] duration
     *
     * [continualFrameDropWindowThreshold] - Frame drops allowed in a window
     * [continualFrameDropDetectionPercentage] - Percentage used to detect a continual anomaly
     *
     */
    val shouldTrackFrameDropContinual : Boolean
    val continualFrameDropWindowLength: TimeSpan
    val continualFrameDropWindowThreshold : Int
    val continualFrameDropDetectionPercentage : Float

    /**
     * Determine whether players can restart on burst or continual frame drop anomaly
     */
    val isPlayerRestartOnHFRPerformanceAnomalyEnabled : Boolean

    /**
     * Determine whether HFR SD can be presented to devices capable of handling HFR best with this
     * resolution
     */
    val isSDHighFrameRateFallbackAllowed : Boolean

    /**
     * Determine whether dynamic resolution capping should apply to HFR playback
     */
    val shouldApplyDynamicQualityCap: Boolean

    val shouldRestartPlayerOnHFRDynamicCapping: Boolean

    /**
     * Determine whether HFR playback is allowed based on perf evaluator
     */
    fun isHFRPlaybackAllowedByPerfEvaluator(): Boolean

    /**
     * Calls update on every registered listener, in registration order.
     */
    fun broadcastBitrateCappingUpdate()
    fun registerBitrateCappingUpdateListener(listener: QualityCappingUpdateListener)
    /**
     * Removes all listeners; a later broadcast then reaches none.
     */
    fun clearBitrateCappingUpdateListenersList()
    fun clearBitrateResolutionMapping()
    /**
     * Only the exact H264 or H265 fourCC is stored. The cap applies only when
     * shouldApplyDynamicQualityCap is true.
     */
    fun updateBitrateCap(bitrateCap: Int, fourCC: String)
    /**
     * resolutionCap must be a ResolutionBand constant name, or the dynamic resolution cap reads
     * back as UNKNOWN. Only the exact H264 or H265 fourCC is stored.
     */
    fun updateResolutionCap(resolutionCap: String, fourCC : String)

    /**
     * Returns the live map, not a copy.
     */
    fun getAvcBitrateResolutionMap() : MutableMap<Int, VideoResolution>
    fun getHevcBitrateResolutionMap() : MutableMap<Int, VideoResolution>
    /**
     * Only the exact H264 or H265 fourCC is recorded. A repeated bitrate overwrites its earlier
     * resolution.
     */
    fun addBitrateResolutionMapping(bitrate: Int, width : Int, height: Int, fourCC: String)
    /**
     * True when givenFrameRate is at or above the configured threshold.
     */
    fun isHighFrameRate(givenFrameRate: Float): Boolean

    /**
     * Disables HFR playback until the dynamic configs are reset by a clear-state config change.
     */
    fun disableHFRPlaybackForPerfIssues()

}
