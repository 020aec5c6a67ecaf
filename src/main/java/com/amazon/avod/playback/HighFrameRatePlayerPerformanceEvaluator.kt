package com.amazon.avod.playback

import com.amazon.avod.content.ContentSession
import com.amazon.avod.content.ContentSessionContext
import com.amazon.avod.content.smoothstream.manifest.Manifest
import com.amazon.avod.content.smoothstream.manifest.StreamIndex
import com.amazon.avod.content.smoothstream.quality.HighFrameRateQualityHolder
import com.amazon.avod.content.smoothstream.quality.HighFrameRateQualityHolderInterface
import com.amazon.avod.event.PlaybackEventTransport
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.VideoResolution
import com.amazon.avod.media.VideoStreamType
import com.amazon.avod.media.playback.support.RendererPerformanceData
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker
import com.amazon.avod.playback.event.playback.HighFrameRateQualityEvent
import com.amazon.avod.playback.session.PlaybackSessionContext
import com.amazon.avod.util.DLog
import java.util.SortedMap

/**
 * Turns renderer samples into frame drop anomaly counts. Once a sliding window threshold is met,
 * it lowers the bitrate cap, restarts playback, or only reports the anomaly.
 */
open class HighFrameRatePlayerPerformanceEvaluator constructor(
        qualityHolder: HighFrameRateQualityHolderInterface,
        burstFrameDropEventTracker: SlidingWindowEventTracker,
        continualFrameDropEventTracker: SlidingWindowEventTracker,
        playbackEventBus: PlaybackEventTransport) {
    // Interface to return Quality Holder Information
    private val qualityHolder: HighFrameRateQualityHolderInterface

    // Trackers for frame drop events
    private val burstFrameDropEventTracker: SlidingWindowEventTracker
    private val continualFrameDropEventTracker: SlidingWindowEventTracker

    // Bus for posting HFR events
    private val playbackEventBus: PlaybackEventTransport

    // Assistive Variables for Processing
    private var lastTimeStamp: TimeSpan?
    private var lastFrameDropCount: Int
    private var playbackSessionContext: PlaybackSessionContext?

    // Flag to enable evaluation, enabled via holder
    private val isHFRPerformanceEvaluatorEnabled: Boolean

    /**
     * Builds both trackers from the holder's window lengths and thresholds.
     */
    constructor(playbackEventBus: PlaybackEventTransport) : this(
            HighFrameRateQualityHolder,
            SlidingWindowEventTracker(HighFrameRateQualityHolder.burstFrameDropWindowLength, HighFrameRateQualityHolder.burstFrameDropWindowThreshold),
            SlidingWindowEventTracker(HighFrameRateQualityHolder.continualFrameDropWindowLength, HighFrameRateQualityHolder.continualFrameDropWindowThreshold),
            playbackEventBus)

    // Evaluation call to bitrate translation
    private fun applyDynamicQualityCap(performanceData: RendererPerformanceData, videoStreamCodec: String, currentBitrateCap: Int) {
        // Hard-stop all post-processing of control flow if we dont have anything to work with
        if (!burstFrameDropEventTracker.isEventCountGreaterThanOrEqualToThreshold
                && !continualFrameDropEventTracker.isEventCountGreaterThanOrEqualToThreshold) {
            // Trackers are not purged on this path, so events keep accumulating across calls until
            // either threshold is met.
            return
        }
        val anomalySummary = "BurstFrameDropThresholdBreach: " +
                burstFrameDropEventTracker.isEventCountGreaterThanOrEqualToThreshold +
                " continualFrameDropThresholdBreach: " +
                continualFrameDropEventTracker.isEventCountGreaterThanOrEqualToThreshold +
                " lastDecodedBitrate " + performanceData.lastDecodedSampleBitrate
        DLog.logf("HFRPerf $anomalySummary")
        playbackEventBus.postEvent(HighFrameRateQualityEvent(TimeSpan.now(), anomalySummary))

        // Actual math engine, determine new lower bound fallback cap
        var newBitrateCap = currentBitrateCap
        var bandCaps: SortedMap<Int, VideoResolution>? = null
        if (videoStreamCodec == VideoStreamType.H264.fourCC) {
            bandCaps = qualityHolder.getAvcBitrateResolutionMap().toSortedMap()
        } else if (videoStreamCodec == VideoStreamType.H265.fourCC) {
            bandCaps = qualityHolder.getHevcBitrateResolutionMap().toSortedMap()
        }
        // Do not process mapping if the mapping for that codec is not configured
        if (bandCaps == null) {
            // Purging here stops a codec without a configured map from re-entering this path on
            // every later sample.
            burstFrameDropEventTracker.purgeAllRecords()
            continualFrameDropEventTracker.purgeAllRecords()
            return
        }
        DLog.logf("HFRPerf currentBitrateCap " + currentBitrateCap + " for " + videoStreamCodec)

        // Brute for search through the configured bands for the next lowest possible bitrate and resolution to cap
        for (bitrate in bandCaps.keys) {
            if (bitrate < currentBitrateCap) {
                // Kotlin binds && tighter than ||, so this reads as (SD fallback allowed and band
                // is SD or higher) or band is HD or higher.
                val isBitrateBelowAllowedFloor: Boolean = qualityHolder.isSDHighFrameRateFallbackAllowed
                        && bandCaps[bitrate]!!.isSDOrHigher || bandCaps[bitrate]!!.isHDOrHigher
                if (isBitrateBelowAllowedFloor) {
                    newBitrateCap = bitrate
                }
            }
        }
        // If the cap is unchanged, no configured band below the current cap passed the check
        // above.
        if (newBitrateCap < currentBitrateCap) {
            // Log the message
            val resolutionSummary = ("apply dynamic quality capping "
                    + videoStreamCodec + " currentBitrateCap " + currentBitrateCap + " "
                    + "newBitrateCap " + newBitrateCap + " " + "newResolutionCap "
                    + bandCaps.get(newBitrateCap)!!.resolutionBand.name)
            DLog.logf("HFRPerf $resolutionSummary")
            playbackEventBus.postEvent(HighFrameRateQualityEvent(TimeSpan.now(), resolutionSummary))

            // Update the cap information
            qualityHolder.updateBitrateCap(newBitrateCap, videoStreamCodec)
            // The resolution cap is the band mapped to the newly chosen bitrate, for the same
            // codec.
            qualityHolder.updateResolutionCap(bandCaps[newBitrateCap]!!.getResolutionBand().name, videoStreamCodec)
            qualityHolder.broadcastBitrateCappingUpdate()

            // Push up a playback restart to the player if configured to
            if (qualityHolder.shouldRestartPlayerOnHFRDynamicCapping) {
                val restartMessage = "HFRPerf evaluator applying dynamic bitrate capping to " + newBitrateCap + ", restarting..."
                DLog.logf(restartMessage)
                playbackEventBus.postEvent(PlaybackRestartEvent.newHighFrameRateDynamicCappingRestartEvent(restartMessage))
            }
        } else {
            // Fail over to standard frame rate playback if restarting on HFR performance anomalies is enabled
            if (qualityHolder.isPlayerRestartOnHFRPerformanceAnomalyEnabled) {
                val restartMessage = ("HFRPerf evaluator identified frame drop anomalies"
                        + " at minimum allowed HFR bitrate " + currentBitrateCap + ", restarting...")
                DLog.logf(restartMessage)

                // Disable HFR playback because of the performance issues
                qualityHolder.disableHFRPlaybackForPerfIssues()
                playbackEventBus.postEvent(PlaybackRestartEvent.newStandardFrameRateFallbackRestartEvent(restartMessage))
            } else {
                // Nothing lower to cap to, so only report the anomaly
                val frameDropMessage = "Ignoring frame drop anomaly as player capped to minimum allowed bitrate " + currentBitrateCap
                DLog.devf("HFRPerf $frameDropMessage")
                playbackEventBus.postEvent(HighFrameRateQualityEvent(TimeSpan.now(), frameDropMessage))
            }
        }
        // Reset the previous measurements now that we have applied the necessary adjustment to bitrate / trigger restart events
        burstFrameDropEventTracker.purgeAllRecords()
        continualFrameDropEventTracker.purgeAllRecords()
    }

    // Recognize FPS and frame drop anomalies from Renderer PerformanceData
    private fun evaluateFrameDropAnomaly(timeDeltaInMillis: Long?, performanceData: RendererPerformanceData, currentBitrateCap: Int, maxFramesPerSecond: Float) {
        // Avoid division by zero, if callback executed twice for the same point in time / weird callback behavior
        if (timeDeltaInMillis == null || timeDeltaInMillis <= 0) {
            return
        }

        // Selection Window Length (in s), baseFps, and frameDropPercentage
        val selectionWindowLength = TimeSpan.fromMilliseconds(timeDeltaInMillis)
        val selectionWindowLengthInSeconds = selectionWindowLength.totalSeconds

        // If baseFPS is decidedly above minimum rate and high frame rate, track anomalies on lastDecodedSampleBitrate
        val isEligibleForTracking: Boolean = maxFramesPerSecond >= qualityHolder.minimumFrameRateRendererPerformanceEvaluation && qualityHolder.isHighFrameRate(maxFramesPerSecond)
        if (isEligibleForTracking) {
            // Frame Drop Delta / Expected Frames during window that contains time delta * measured maxFrameRate * 100 == frameDropPercent
            val frameDropPercentage = 100.0 * (
                    performanceData.totalRenderDropNum - lastFrameDropCount
                    ) / (selectionWindowLengthInSeconds * maxFramesPerSecond)

            // Detect if this is a burst of framerate anomalies
            recordBurstFrameDropAnomaly(frameDropPercentage, performanceData, maxFramesPerSecond)

            // Detect success frame drops
            recordContinualFrameDropAnomaly(frameDropPercentage, performanceData, maxFramesPerSecond)
        }
    }

    // Detects drastic changes between consecutive frame drops
    private fun recordBurstFrameDropAnomaly(frameDropPercentage: Double, performanceData: RendererPerformanceData, maxFramesPerSecond: Float) {
        val isFrameDropTracked: Boolean = (qualityHolder.shouldTrackFrameDropBurst
                && frameDropPercentage >= qualityHolder.burstFrameDropDetectionPercentage)
        if (isFrameDropTracked) {
            val message = ("a burst of FrameDrop detected, fps: " + maxFramesPerSecond
                    + " %frameDrop: " + frameDropPercentage + " lastDecodedBitrate " + performanceData.lastDecodedSampleBitrate)
            DLog.logf("HFRPerf $message")
            burstFrameDropEventTracker.recordEvent(TimeSpan.now())
            if (qualityHolder.shouldReportAllFrameDropAnomalies) {
                playbackEventBus.postEvent(HighFrameRateQualityEvent(TimeSpan.now(), message))
            }
        }
    }

    // Detects periods of constant high frame drops
    private fun recordContinualFrameDropAnomaly(frameDropPercentage: Double, performanceData: RendererPerformanceData, maxFramesPerSecond: Float) {
        val isFrameDropTracked: Boolean = (qualityHolder.shouldTrackFrameDropContinual
                && frameDropPercentage >= qualityHolder.continualFrameDropDetectionPercentage)
        if (isFrameDropTracked) {
            val message = ("a continual FrameDrop event detected, fps: " + maxFramesPerSecond
                    + " %frameDrop: " + frameDropPercentage + " lastDecodedBitrate: " + performanceData.lastDecodedSampleBitrate)
            DLog.logf("HFRPerf  $message")
            continualFrameDropEventTracker.recordEvent(TimeSpan.now())
            if (qualityHolder.shouldReportAllFrameDropAnomalies) {
                playbackEventBus.postEvent(HighFrameRateQualityEvent(TimeSpan.now(), message))
            }
        }
    }

    fun initialize(playbackContext: PlaybackSessionContext?) {
        this.playbackSessionContext = playbackContext
    }

    // Evaluates renderer performance data reported at the given time
    fun processPerformanceData(eventTimeStamp: TimeSpan, performanceData: RendererPerformanceData?) {
        // Hook enabled?
        if (!isHFRPerformanceEvaluatorEnabled) {
            // These early returns leave lastTimeStamp and lastFrameDropCount untouched, so the
            // next accepted sample measures from the last accepted one.
            return
        }

        // Avoid processing if no data is returned, and skip division by zero and weird framerate math if .0 returned at start
        if (performanceData == null || performanceData.lastDecodedSampleBitrate <= 0) {
            return
        }

        // Timestamp info is used to calculate framerate
        var periodInMillis: Long? = null
        // The first accepted sample has no period, so no anomalies are recorded for it, but the
        // threshold check still runs.
        if (lastTimeStamp != null) {
            periodInMillis = eventTimeStamp.totalMilliseconds - lastTimeStamp!!.totalMilliseconds
        }

        // Actual check to process evaluation and detection of anomalies.
        val contentSession: ContentSession? = playbackSessionContext?.getContentSession()
        if (contentSession != null) {
            val context: ContentSessionContext = contentSession.getContext()
            val manifest: Manifest = context.getManifest()
            val videoStream: StreamIndex? = manifest.getVideoStream()
            if (videoStream != null) {
                val currentVideoCodec: String = videoStream.getFourCC()

                // Use the minimum of the caps and the lastDecodedSampleBitrate
                val bitrateCap: Int? = qualityHolder.getBitrateCap(currentVideoCodec)
                // With no configured cap, MAX_VALUE lets the last decoded bitrate alone set
                // currentBitrateCap.
                val bitrateCapWithDefaultOpenLimit = if (bitrateCap != null) bitrateCap else Int.MAX_VALUE
                val currentBitrateCap = Math.min(performanceData.lastDecodedSampleBitrate, bitrateCapWithDefaultOpenLimit)

                // Record frame drop anomalies
                evaluateFrameDropAnomaly(periodInMillis, performanceData, currentBitrateCap, videoStream.getMaxFrameRate())

                // Perform caps update if trigger threshold has been met
                applyDynamicQualityCap(performanceData, currentVideoCodec, currentBitrateCap)
            }
        }

        // Remember values for the next collection period
        lastTimeStamp = eventTimeStamp
        // Stored even when no content session or video stream was found, so the next drop delta
        // covers only one reporting interval.
        lastFrameDropCount = performanceData.totalRenderDropNum
    }

    init {
        this.qualityHolder = qualityHolder
        this.burstFrameDropEventTracker = burstFrameDropEventTracker
        this.continualFrameDropEventTracker = continualFrameDropEventTracker
        this.playbackEventBus = playbackEventBus
        // Read once at construction. A later change to the holder setting does not affect this
        // instance.
        isHFRPerformanceEvaluatorEnabled = qualityHolder.isHFRPerformanceEvaluatorEnabled
        lastTimeStamp = null
        lastFrameDropCount = 0
        playbackSessionContext = null
    }
}
