/*
 * Works out the high-frame-rate caps for each codec, keeps a bitrate-to-resolution map for AVC and
 * one for HEVC, and keeps a list of update listeners. The bitrate cap combines a fixed static
 * config cap with a dynamic cap stored in a ConfigurationValue, and the update methods lower or
 * change that dynamic cap. When the object initializes, it resets the dynamic caps if the
 * clear-state config differs from its stored copy. Listeners hear about changes only when
 * broadcastBitrateCappingUpdate is called, because the update methods do not notify them. None of
 * the collections are synchronized.
 */
package com.amazon.avod.content.smoothstream.quality

import amazon.android.config.ConfigurationValue

import com.amazon.avod.media.ExternalFourCCMapper
import com.amazon.avod.media.VideoResolution
import com.amazon.avod.media.VideoResolution.ResolutionBand
import com.amazon.avod.media.VideoStreamType
import com.amazon.avod.util.DLog

import kotlin.math.min

/**
 * Configuration holder for high frame rate quality capping.
 */
object HighFrameRateQualityHolder : HighFrameRateQualityHolderInterface {

    private val config = HighFrameRateQualityConfig
    /**
     * Listeners are kept in registration order and duplicates are allowed. Only
     * clearBitrateCappingUpdateListenersList empties the list.
     */
    private val QUALITY_CAPPING_UPDATE_LISTENERS_LIST = mutableListOf<QualityCappingUpdateListener>()
    /**
     * This value is both the reset value for the dynamic bitrate caps and the ceiling used when
     * dynamic capping is off. In the second case min() returns just the static cap.
     */
    private val maxVideoBitrate = 50000000

    /**
     * Resets the stored dynamic HFR [ConfigurationValue]s whenever the clear state config changes.
     */
    init {
        // The stored copy is updated before the reset runs. Later initializations whose values
        // match skip the reset, so dynamic caps persist until the clear-state value changes again.
        if (config.clearStateInternalConfig.value != config.clearStateConfig) {
            config.clearStateInternalConfig.updateValue(config.clearStateConfig)
            clearDynamicQualityCappingConfigs()
        }
    }

    /**
     * This method clears the AVC and HEVC HFR bitrate and resolution cap [ConfigurationValue]s for
     * dynamic configs.
     */
    private fun clearDynamicQualityCappingConfigs() {
        // The getters parse the resolution strings with ResolutionBand.valueOf. The reset string
        // must therefore name a ResolutionBand constant, or dynamic reads fall back to UNKNOWN.
        config.avcHfrDynamicStreamingBitrateCap.updateValue(maxVideoBitrate)
        config.hevcHfrDynamicStreamingBitrateCap.updateValue(maxVideoBitrate)
        config.avcHfrDynamicStreamingResolutionCap.updateValue("ULTRA_HD")
        config.hevcHfrDynamicStreamingResolutionCap.updateValue("ULTRA_HD")
        // Allows HFR playback to be attempted after every clear disk state flag update.
        config.isHFRPlaybackAllowedByPerfEvaluator.updateValue(true)
    }

    /*--------------------------------------------
      Properties
      --------------------------------------------*/
    override val minimumFrameRateRendererPerformanceEvaluation = config.minimumFrameRateRendererPerformanceEvaluation

    override val isHFRPerformanceEvaluatorEnabled = config.isHFRPerformanceEvaluatorEnabled

    /**
     * Only isHighFrameRate uses this threshold, which is why it is private.
     */
    private val highFrameRateThreshold = config.highFrameRateThreshold

    override val shouldApplyDynamicQualityCap = config.shouldApplyDynamicQualityCap

    override val shouldApplyHFRCappingLive = config.shouldApplyHFRCappingLive

    override val shouldApplyHFRCappingNonLive = config.shouldApplyHFRCappingNonLive

    override val shouldTrackFrameDropBurst = config.shouldTrackFrameDropBurst

    override val burstFrameDropWindowLength = config.burstFrameDropWindowLength

    override val burstFrameDropWindowThreshold = config.burstFrameDropWindowThreshold

    override val burstFrameDropDetectionPercentage = config.burstFrameDropDetectionPercentage

    override val shouldTrackFrameDropContinual = config.shouldTrackFrameDropContinual

    override val continualFrameDropWindowLength = config.continualFrameDropWindowLength

    override val continualFrameDropWindowThreshold = config.continualFrameDropWindowThreshold

    override val continualFrameDropDetectionPercentage = config.continualFrameDropDetectionPercentage

    override val isSDHighFrameRateFallbackAllowed = config.isSDHighFrameRateFallbackAllowed

    override val shouldReportAllFrameDropAnomalies = config.shouldReportAllFrameDropAnomalies

    override val isPlayerRestartOnHFRPerformanceAnomalyEnabled = config.isPlayerRestartOnHFRPerformanceAnomalyEnabled

    override val shouldRestartPlayerOnHFRDynamicCapping = config.shouldRestartPlayerOnHFRDynamicCapping

    /**
     * The result is the smaller of the static cap and, if dynamic capping is on, the dynamic cap.
     * Example: with a static cap of 8000000, a dynamic cap of 5000000 and the flag on, it returns
     * 5000000. With the flag off it returns min(8000000, 50000000), which is 8000000. Codecs that
     * map to neither H264 nor H265 get null.
     */
    override fun getBitrateCap(fourCC: String) : Int? {
        var bitrateCap: Int?
        when (ExternalFourCCMapper.mapVideoCodecToStreamType(fourCC)) {
            VideoStreamType.H264 -> {
                bitrateCap = min(config.avcHfrStaticStreamingBitrateCap,
                        if (shouldApplyDynamicQualityCap) config.avcHfrDynamicStreamingBitrateCap.value else maxVideoBitrate)
            }
            VideoStreamType.H265 -> {
                bitrateCap = min(config.hevcHfrStaticStreamingBitrateCap,
                        if (shouldApplyDynamicQualityCap) config.hevcHfrDynamicStreamingBitrateCap.value else maxVideoBitrate)
            }
            else -> {
                bitrateCap = null
            }
        }
        return bitrateCap
    }

    /**
     * This returns UNKNOWN for an unmapped codec, for a null config string, or for a string that
     * is not an exact, case-sensitive ResolutionBand name. Only the last of these cases is logged.
     */
    override fun getStaticResolutionCap(fourCC: String) : ResolutionBand {
        var resolutionCap : String?

        when (ExternalFourCCMapper.mapVideoCodecToStreamType(fourCC)) {
            VideoStreamType.H264 -> {
                resolutionCap = config.avcHfrStaticStreamingResolutionCap
            }
            VideoStreamType.H265 -> {
                resolutionCap = config.hevcHfrStaticStreamingResolutionCap
            }
            else -> {
                resolutionCap = null
            }
        }

        if (resolutionCap != null) {
            try {
                return ResolutionBand.valueOf(resolutionCap)
            }
            catch (ex: IllegalArgumentException) {
                DLog.exceptionf(ex, "No valid mapping for given resolution " + resolutionCap)
                return ResolutionBand.UNKNOWN
            }
        }
        else {
            return ResolutionBand.UNKNOWN
        }
    }

    /**
     * The ConfigurationValue is read on every call, so a change made through updateResolutionCap
     * shows up right away. Unlike getBitrateCap, this does not check shouldApplyDynamicQualityCap.
     */
    override fun getDynamicResolutionCap(fourCC: String) : ResolutionBand {
        var performanceCappedResolution : ConfigurationValue<String>?

        when (ExternalFourCCMapper.mapVideoCodecToStreamType(fourCC)) {
            VideoStreamType.H264 -> {
                performanceCappedResolution = config.avcHfrDynamicStreamingResolutionCap
            }
            VideoStreamType.H265 -> {
                performanceCappedResolution = config.hevcHfrDynamicStreamingResolutionCap
            }
            else -> {
                performanceCappedResolution = null
            }
        }

        if (performanceCappedResolution != null) {
            try {
                return ResolutionBand.valueOf(performanceCappedResolution.value)
            }
            catch (ex: IllegalArgumentException) {
                DLog.exceptionf(ex, "No valid mapping for given resolution " + performanceCappedResolution)
                return ResolutionBand.UNKNOWN
            }
        }
        else {
            return ResolutionBand.UNKNOWN
        }
    }

    override fun isHFRPlaybackAllowedByPerfEvaluator(): Boolean {
        return config.isHFRPlaybackAllowedByPerfEvaluator.value
    }

    /**
     * Each map is keyed by bitrate, so adding the same bitrate again replaces the earlier
     * resolution. The getters below return these live maps, which means callers' edits change the
     * holder's state.
     */
    private val avcBitrateResolutionMap = mutableMapOf<Int, VideoResolution>()
    private val hevcBitrateResolutionMap = mutableMapOf<Int, VideoResolution>()


    override fun getAvcBitrateResolutionMap() : MutableMap<Int, VideoResolution> {
        return avcBitrateResolutionMap
    }

    override fun getHevcBitrateResolutionMap() : MutableMap<Int, VideoResolution> {
        return hevcBitrateResolutionMap
    }

    override fun addBitrateResolutionMapping(bitrate: Int, width : Int, height: Int, fourCC: String) {
        // The raw fourCC is compared exactly with the enum's fourCC string, without going through
        // ExternalFourCCMapper as the cap getters do. Any other fourCC is silently ignored.
        if (fourCC == VideoStreamType.H264.fourCC) {
            avcBitrateResolutionMap[bitrate] = VideoResolution(width, height)
        }
        else if (fourCC == VideoStreamType.H265.fourCC) {
            hevcBitrateResolutionMap[bitrate] = VideoResolution(width, height)
        }
    }

    /**
     * The threshold is inclusive. Example: with a threshold of 50, a rate of 50.0 counts as high
     * frame rate and 49.9 does not.
     */
    override fun isHighFrameRate(givenFrameRate: Float): Boolean {
        return givenFrameRate >= highFrameRateThreshold
    }

    override fun broadcastBitrateCappingUpdate() {
        // Listeners are notified in registration order, and a listener registered twice is
        // notified twice.
        QUALITY_CAPPING_UPDATE_LISTENERS_LIST.forEach {
            it.update()
        }
    }

    override fun registerBitrateCappingUpdateListener(listener: QualityCappingUpdateListener) {
        QUALITY_CAPPING_UPDATE_LISTENERS_LIST.add(listener);
    }

    override fun clearBitrateCappingUpdateListenersList() {
        QUALITY_CAPPING_UPDATE_LISTENERS_LIST.clear()
    }

    override fun clearBitrateResolutionMapping() {
        avcBitrateResolutionMap.clear()
        hevcBitrateResolutionMap.clear()
    }

    /**
     * The new cap is persisted, but getBitrateCap uses it only when shouldApplyDynamicQualityCap
     * is true. Because getBitrateCap takes the minimum, the new cap can never raise the result
     * above the static cap. Listeners are not notified here.
     */
    override fun updateBitrateCap(bitrateCap: Int, fourCC: String) {
        DLog.logf("HFRQuality performanceCappedBitrate " + bitrateCap + " for " + fourCC)
        if (fourCC == VideoStreamType.H264.fourCC) {
            config.avcHfrDynamicStreamingBitrateCap.updateValue(bitrateCap)
        }
        else if (fourCC == VideoStreamType.H265.fourCC) {
            config.hevcHfrDynamicStreamingBitrateCap.updateValue(bitrateCap)
        }
    }

    /**
     * The string is stored without checking it. A name that is not a ResolutionBand shows up later
     * as UNKNOWN from getDynamicResolutionCap.
     */
    override fun updateResolutionCap(resolutionCap: String, fourCC : String) {
        DLog.logf("HFRQuality performanceCappedResolution " + resolutionCap + " for " + fourCC)
        if (fourCC == VideoStreamType.H264.fourCC) {
            config.avcHfrDynamicStreamingResolutionCap.updateValue(resolutionCap)
        }
        else if (fourCC == VideoStreamType.H265.fourCC) {
            config.hevcHfrDynamicStreamingResolutionCap.updateValue(resolutionCap)
        }
    }

    /**
     * The flag stays false across later reads until the clear-state reset during initialization
     * sets it back to true.
     */
    override fun disableHFRPlaybackForPerfIssues() {
        config.isHFRPlaybackAllowedByPerfEvaluator.updateValue(false)
    }
}
