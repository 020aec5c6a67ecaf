package com.amazon.avod.content.smoothstream.quality

import com.amazon.avod.content.ContentSessionContext
import com.amazon.avod.content.smoothstream.manifest.QualityLevel
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel
import com.amazon.avod.media.VideoResolution.ResolutionBand
import com.amazon.avod.media.VideoStreamType.H264
import com.amazon.avod.media.VideoStreamType.H265
import com.amazon.avod.util.DLog

/**
 * A QualityCapper that determines and applies a appropriate bitrate and video resolution caps based
 * on an instance of [HighFrameRateQualityHolderInterface] configs
 */
class HighFrameRateCappedQualitySelectionComponent(private val qualityHolder:
                                                   HighFrameRateQualityHolderInterface): StreamingBitrateSelectionComponent,
        QualityCappingUpdateListener {

    //Cannot be a val as this class may be reused for other titles
    private lateinit var contentSessionContext: ContentSessionContext

    //Cached for logging and to prevent frequent computation (may violate the Computed Properties paradigm)
    private var avcDeviceBitrateCap = qualityHolder.getBitrateCap(H264.fourCC)
    private var avcDeviceResolutionCap = getResolutionCap(H264.fourCC)

    private var hevcDeviceBitrateCap = qualityHolder.getBitrateCap(H265.fourCC)
    private var hevcDeviceResolutionCap = getResolutionCap(H265.fourCC)

    /**
     * This runs after the cap properties above because it follows them in declaration order.
     * Moving it above them would log unset values.
     */
    init {
        DLog.logf("HFRQualityCap AVC maxBitrate $avcDeviceBitrateCap maxResolution $avcDeviceResolutionCap")
        DLog.logf("HFRQualityCap HEVC maxBitrate $hevcDeviceBitrateCap maxResolution $hevcDeviceResolutionCap")
    }

    /**
     * Assumes quality levels are sorted in ascending order and selects the quality level with the
     * largest bitrate but less than or equal to the cap
     *
     * @param deviceBitrateCap The bitrate cap
     * @param sortedQualityLevels Sorted video quality levels
     *
     * @return The result of the computation or null
     */
    private fun bitrateCappingKernel(deviceBitrateCap: Int, sortedQualityLevels: Array<QualityLevel?>): QualityLevel? {
        var output: QualityLevel? = null
        sortedQualityLevels.forEach {
            // Because the levels are in ascending order, keeping the last match yields the highest
            // bitrate not above the cap. Null and non-video entries are skipped. The result is
            // null when every level exceeds the cap.
            output = if (it is VideoQualityLevel && it.bitrate <= deviceBitrateCap) it else output
        }

        return output
    }

    /**
     * @param fourCC A fourCC code
     * @return The applicable device resolution cap for the specified four CC code
     */
    private fun getResolutionCap(fourCC: String): ResolutionBand {
        val staticResolutionCap = qualityHolder.getStaticResolutionCap(fourCC)
        val dynamicResolutionCap = qualityHolder.getDynamicResolutionCap(fourCC)

        // The dynamic cap is used only when it covers the static band's minimum width and height.
        // Otherwise the static band applies.
        return if (qualityHolder.shouldApplyDynamicQualityCap) {
            if (dynamicResolutionCap.satisfiesOrExceeds(staticResolutionCap.minWidth,
                            staticResolutionCap.minHeight)) {
                dynamicResolutionCap
            } else {
                staticResolutionCap
            }
        } else {
            staticResolutionCap
        }
    }

    /**
     * Assumes quality levels are sorted in ascending order and selects the last quality level
     * whose resolution does not exceed the cap
     *
     * @param deviceResolutionCap The resolution cap
     * @param sortedQualityLevels Sorted video quality levels
     *
     * @return The result of the computation or null
     */
    private fun resolutionCappingKernel(deviceResolutionCap: ResolutionBand, sortedQualityLevels: Array<QualityLevel?>): QualityLevel? {
        var output: QualityLevel? = null
        sortedQualityLevels.forEach {
            // This keeps the last level in ascending order whose dimensions fit within the band.
            // It is null when none fit.
            output = if (it is VideoQualityLevel && deviceResolutionCap.doesNotExceed(it.maxWidth, it.maxHeight)) it else output
        }

        return output
    }

    /**
     * @param sortedQualityLevels Sorted video quality levels
     * @param currentQualityLevel The input/current quality level in a downstream stage of streaming logic
     *
     * @return Capped quality level if bitrate cap applies, otherwise [currentQualityLevel]
     */
    private fun tryBitrateCap(sortedQualityLevels: Array<QualityLevel?>, currentQualityLevel: QualityLevel): QualityLevel {
        var output = currentQualityLevel
        // Codecs other than H.264 and H.265 get no bitrate cap, and the current level is returned
        // unchanged.
        val deviceBitrateCap = when (currentQualityLevel.fourCC) {
            H264.fourCC -> avcDeviceBitrateCap
            H265.fourCC -> hevcDeviceBitrateCap
            else -> null
        }

        deviceBitrateCap?.let {
            val intermediateOutput = bitrateCappingKernel(it, sortedQualityLevels)
            // The Elvis operator binds tighter than '<', so a null kernel result compares as 1 and
            // leaves the level unchanged. The current level is replaced only by a level with
            // strictly lower bitrate, so capping never raises quality. The '!!' cannot see null
            // here.
            if (intermediateOutput?.bitrate?.compareTo(currentQualityLevel.bitrate) ?: 1 < 0) {
                DLog.devf("HFRQualityCap Heuristics $currentQualityLevel BitrateCap $intermediateOutput")
                output = intermediateOutput!!
            }
        }

        return output
    }

    /**
     * @param sortedQualityLevels Sorted video quality levels
     * @param currentQualityLevel The input/current quality level in a downstream stage of streaming logic
     *
     * @return Capped quality level if resolution cap applies, otherwise [currentQualityLevel]
     */
    private fun tryResolutionCap(sortedQualityLevels: Array<QualityLevel?>, currentQualityLevel: QualityLevel): QualityLevel {
        var output = currentQualityLevel
        val deviceResolutionCap = when (currentQualityLevel.fourCC) {
            H264.fourCC -> avcDeviceResolutionCap
            H265.fourCC -> hevcDeviceResolutionCap
            else -> ResolutionBand.UNKNOWN
        }

        if (deviceResolutionCap != ResolutionBand.UNKNOWN) {
            val intermediateOutput = resolutionCappingKernel(deviceResolutionCap, sortedQualityLevels)
            // The resolution result is also compared by bitrate. A fitting level whose bitrate is
            // not lower than the current one leaves the current level in place.
            if (intermediateOutput?.bitrate?.compareTo(currentQualityLevel.bitrate) ?: 1 < 0) {
                DLog.devf("HFRQualityCap Heuristics $currentQualityLevel ResolutionCap $intermediateOutput")
                output = intermediateOutput!!
            }
        }

        return output
    }

    /**
     * Pass a content session context to the component
     *
     * @param context The content session context for the asset being played
     */
    override fun initialize(context: ContentSessionContext) {
        this.contentSessionContext = context

        // Clearing first means an instance reused for another title does not stay registered
        // alongside its earlier registrations.
        qualityHolder.clearBitrateCappingUpdateListenersList()
        qualityHolder.registerBitrateCappingUpdateListener(this)

        val videoStream = contentSessionContext.manifest.videoStream
        videoStream?.let {
            val sortedQualityLevels = videoStream.getSortedQualityLevels(videoStream.index)

            // The mapping is rebuilt only when the manifest has a video stream. Otherwise the
            // previous mapping is left as it is.
            qualityHolder.clearBitrateResolutionMapping()

            sortedQualityLevels.forEach {
                if (it != null && it is VideoQualityLevel) {
                    qualityHolder.addBitrateResolutionMapping(it.bitrate, it.maxWidth, it.maxHeight, it.fourCC)
                }
            }
        }
    }

    /**
     * @param state The current streaming bitrate selection state
     * @param currentQualityLevel The input/current quality level in a downstream stage of streaming logic
     *
     * @return Returns capped quality level or [currentQualityLevel]
     */
    override fun selectQuality(state: StreamingBitrateSelectionState, currentQualityLevel: QualityLevel): QualityLevel {
        val videoStream = if (this::contentSessionContext.isInitialized) contentSessionContext.manifest.videoStream else null

        // Note: If the typical playback scenario no longer applies then refactor the following condition as necessary
        if ( state.stream.isVideo && //Application of this user story assumes we are making quality selection for the video stream
                videoStream!= null && //Means that there is a video stream available
                qualityHolder.isHighFrameRate(videoStream.maxFrameRate) && // Means that the content is high frame rate
                //Application of this user story assumes that the contentSessionContext is initialized
                this::contentSessionContext.isInitialized &&
                contentSessionContext.let {
                            if (it.specification.isLiveStream) {
                                qualityHolder.shouldApplyHFRCappingLive
                            } else {
                                qualityHolder.shouldApplyHFRCappingNonLive
                            }
                        }) {
            // The levels come from the stream being selected for, not from the manifest's video
            // stream.
            val sortedQualityLevels = state.stream.getSortedQualityLevels(state.stream.index)

            //Bitrate cap is applied before the resolution cap
            val intermediateOutput = tryBitrateCap(sortedQualityLevels, currentQualityLevel)
            // The resolution cap is checked against the already bitrate-capped level, so it can
            // only lower the result further.
            return tryResolutionCap(sortedQualityLevels, intermediateOutput)
        }

        return currentQualityLevel
    }

    /**
     * Recalculates the cached bitrate and resolution caps
     */
    override fun update() {
        // The holder invokes this as the registered listener. Both caps are recomputed so that
        // changes to the dynamic-cap setting take effect.
        avcDeviceBitrateCap = qualityHolder.getBitrateCap(H264.fourCC)
        avcDeviceResolutionCap = getResolutionCap(H264.fourCC)

        hevcDeviceBitrateCap = qualityHolder.getBitrateCap(H265.fourCC)
        hevcDeviceResolutionCap = getResolutionCap(H265.fourCC)

        DLog.logf("Modified HFRQualityCap AVC maxBitrate $avcDeviceBitrateCap maxResolution $avcDeviceResolutionCap")
        DLog.logf("Modified HFRQualityCap HEVC maxBitrate $hevcDeviceBitrateCap maxResolution $hevcDeviceResolutionCap")
    }
}
