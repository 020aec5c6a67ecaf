/*
 * Turns download and buffering events for one network into rolling statistics and exposes their
 * current averages through the interface's read-only properties. Fragment downloads feed the
 * bandwidth, latency and bitrate aggregators. Manifest downloads feed the manifest-latency
 * aggregators, and buffer-fullness events feed the front-buffer-size aggregator. Buffering start
 * and stop feed two sliding-window trackers. Each "change" aggregator takes the new sample minus
 * the current average, so the average aggregator must be updated first. The clamper may be null
 * until setClamper is called, and the min and max bitrate then read 0.
 */
package com.amazon.avod.content.urlvending

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig
import com.amazon.avod.content.dash.quality.heuristic.Heuristics
import com.amazon.avod.content.event.ContentEventBufferFullnessChanged
import com.amazon.avod.content.event.ContentEventFragmentDownloaded
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator
import com.amazon.avod.media.playback.VideoSpecification
import com.amazon.avod.media.playback.util.SlidingWindowEventDurationTracker
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker

import java.util.concurrent.TimeUnit

/**
 * Provides the required methods for a QoeAggregator based on
 *  data from [ContentEventBufferFullnessChanged],
 *  [ContentEventFragmentDownloaded]
 *  and [NewContentDownloadedEvent]
 */
open class QoeAggregator(
    override val networkName: String,
    private var clamper: QualityLevelClamper?,
    private val videoSpecification: VideoSpecification,
    private val heuristics: Heuristics?,
    qoeConfig: QoeConfigInterface
) : QoeAggregatorInterface {

    companion object {
        /**
         * Passed with the configured window length as the second constructor argument of
         * bufferingEventCountTracker.
         */
        private const val WINDOW_THRESHOLD_FOR_BUFFERING_EVENT = 1000
    }

    /**
     * Counts fragment and manifest downloads together, one per event; buffer-fullness and
     * buffering callbacks leave it unchanged.
     */
    override var sampleCount: Int = 0

    /**
     * Each aggregator's sample capacity comes from its own config field, so an average aggregator
     * and its same-metric plain aggregator can smooth over different windows.
     */
    private val avgBandwidthBpsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForAvgBandwidth)
    private val avgLatencyMillisAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForAvgLatency)
    /**
     * Receives deltas from the average rather than raw values, so its average is a smoothed trend
     * and can be negative.
     */
    private val bandwidthChangeBpsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForBandwidthChangeSmoothing)
    private val latencyChangeMillisAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForLatencyChangeSmoothing)
    private val bitrateBpsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForBitrateSmoothing)
    private val frontBufferSizeMillisAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForFrontBufferSizeSmoothing)
    /**
     * Only onBufferingStart records here, so each buffering episode counts once even if it never
     * stops.
     */
    private val bufferingEventCountTracker = SlidingWindowEventTracker(qoeConfig.windowLengthForTrackingBufferingEvent,
        WINDOW_THRESHOLD_FOR_BUFFERING_EVENT)
    /**
     * Shares the count tracker's window length; it needs both eventStart and eventEnd to measure a
     * duration.
     */
    private val bufferingEventDurationTracker =
        SlidingWindowEventDurationTracker(qoeConfig.windowLengthForTrackingBufferingEvent)
    private val avgManifestLatencyMillisAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForManifestAvgLatency)
    private val manifestLatencyChangeMillisAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForManifestLatencyChangeSmoothing)
    private val latencyMillisAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForLatencySmoothing)
    private val bandwidthBpsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForBandwidthSmoothing)
    private val manifestLatencyMillisAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForManifestLatencySmoothing)

    /**
     * Update aggregators based on contentEventFragmentDownloaded
     */
    private fun updateBandwidthRelatedInfo(downloadedFragment: ContentEventFragmentDownloaded) {
        // The Long bits-per-second value is narrowed to Int, so rates above Int.MAX_VALUE do not
        // survive the conversion intact.
        val bandwidth = downloadedFragment.bandwidthBitsPerSecond.toInt()
        avgBandwidthBpsAggregator.addSample(bandwidth)
        // avgBandwidthBpsAggregator already holds this sample, so the delta is taken against an
        // average that includes it; reordering these lines would change every value recorded here.
        bandwidthChangeBpsAggregator.addSample(bandwidth - this.avgBandwidthBps)
        bandwidthBpsAggregator.addSample(bandwidth)
    }

    /**
     * Update aggregators based on contentEventFragmentDownloaded
     */
    private fun updateLatencyRelatedInfo(downloadedFragment: ContentEventFragmentDownloaded) {
        // Time to first byte is truncated from nanos to whole millis, so 2_999_999 ns becomes 2
        // ms.
        val latency = TimeUnit.NANOSECONDS.toMillis(downloadedFragment.timeToTheFirstByteInNanos).toInt()
        avgLatencyMillisAggregator.addSample(latency)
        // Same ordering rule as bandwidth: the average is updated first and then subtracted.
        latencyChangeMillisAggregator.addSample(latency - this.avgLatencyMillis)
        latencyMillisAggregator.addSample(latency)
    }

    /**
     * See [QoeAggregatorInterface.avgBandwidthBps]
     */
    override val avgBandwidthBps: Int
        get() = avgBandwidthBpsAggregator.average

    /**
     * See [QoeAggregatorInterface.avgLatencyMillis]
     */
    override val avgLatencyMillis: Int
        get() = avgLatencyMillisAggregator.average

    /**
     * See [QoeAggregatorInterface.avgManifestLatencyMillis]
     */
    override val avgManifestLatencyMillis: Int
        get() = avgManifestLatencyMillisAggregator.average

    /**
     * See [QoeAggregatorInterface.bandwidthBps]
     */
    override val bandwidthBps: Int
        get() = bandwidthBpsAggregator.average

    /**
     * See [QoeAggregatorInterface.bandwidthChangeBps]
     */
    override val bandwidthChangeBps: Int
        get() = bandwidthChangeBpsAggregator.average

    /**
     * See [QoeAggregatorInterface.bitrateBps]
     */
    override val bitrateBps: Int
        get() = bitrateBpsAggregator.average

    /**
     * See [QoeAggregatorInterface.frontBufferSizeMillis]
     */
    override val frontBufferSizeMillis: Int
        get() = frontBufferSizeMillisAggregator.average

    /**
     * See [QoeAggregatorInterface.latencyChangeMillis]
     */
    override val latencyChangeMillis: Int
        get() = latencyChangeMillisAggregator.average

    /**
     * See [QoeAggregatorInterface.latencyMillis]
     */
    override val latencyMillis: Int
        get() = latencyMillisAggregator.average

    /**
     * See [QoeAggregatorInterface.manifestLatencyChangeMillis]
     */
    override val manifestLatencyChangeMillis: Int
        get() = manifestLatencyChangeMillisAggregator.average

    /**
     * See [QoeAggregatorInterface.manifestLatencyMillis]
     */
    override val manifestLatencyMillis: Int
        get() = manifestLatencyMillisAggregator.average

    /**
     * See [QoeAggregatorInterface.maxBitrateBps]
     */
    override val maxBitrateBps: Int
        get() = if (clamper == null) 0 else clamper!!.highestPlayableQuality.bitrate

    /**
     * See [QoeAggregatorInterface.maxFrontBufferSizeMillis]
     */
    override val maxFrontBufferSizeMillis: Long
        get() {
            // Live streams size the maximum from the live config and everything else from the
            // streaming config; both read the singleton instances with this aggregator's
            // heuristics. For example, 30 seconds becomes 30000 ms.
            return when (videoSpecification.isLiveStream) {
                true -> {
                    val liveStreamingFutureBufferSizeSeconds: Long = LiveStreamingPlaybackConfig.getInstance()
                        .getLiveStreamingFutureBufferSizeSeconds(heuristics).toLong()
                    TimeUnit.SECONDS.toMillis(liveStreamingFutureBufferSizeSeconds) }
                false -> {
                    val futureBufferSizeSeconds: Long = SmoothStreamingPlaybackConfig.INSTANCE.getStreamingFutureBufferSizeSeconds(heuristics).toLong()
                    TimeUnit.SECONDS.toMillis(futureBufferSizeSeconds) }
            }
        }

    /**
     * See [QoeAggregatorInterface.minBitrateBps]
     */
    override val minBitrateBps: Int
        get() = if (clamper == null) 0 else clamper!!.lowestPlayableQuality.bitrate

    /**
     * See [QoeAggregatorInterface.numOfBufferingEvent]
     */
    override val numOfBufferingEvent: Int
        get() = bufferingEventCountTracker.eventCount

    /**
     * See [QoeAggregatorInterface.timeSpentBufferingMillis]
     */
    override val timeSpentBufferingMillis: Int
        get() = bufferingEventDurationTracker.getTotalDurationInMillis()

    /**
     * See [QoeAggregatorInterface.handleBufferFullnessChangedEvent]
     */
    override fun handleBufferFullnessChangedEvent(bufferFullness: ContentEventBufferFullnessChanged) {
        // Truncates nanos to millis before sampling, so 1_500_999_999 ns is recorded as 1500 ms.
        val bufferFullInMillis = TimeUnit.NANOSECONDS.toMillis(bufferFullness.bufferFullnessInNanos).toInt()
        frontBufferSizeMillisAggregator.addSample(bufferFullInMillis)
    }

    /**
     * See [QoeAggregatorInterface.handleFragmentDownloadedEvent]
     */
    override fun handleFragmentDownloadedEvent(downloadedFragment: ContentEventFragmentDownloaded) {
        updateBandwidthRelatedInfo(downloadedFragment)
        updateLatencyRelatedInfo(downloadedFragment)
        // The bitrate is taken from the downloaded fragment's own information holder, not from the
        // clamper.
        bitrateBpsAggregator.addSample(downloadedFragment.fragmentInformationHolder.bitrate)
        // Incremented only after all three fragment aggregators have taken their samples.
        sampleCount++
    }

    /**
     * See [QoeAggregatorInterface.handleManifestDownloadedEvent]
     */
    override fun handleManifestDownloadedEvent(manifestDownloaded: NewContentDownloadedEvent) {
        val manifestLatency = TimeUnit.NANOSECONDS.toMillis(manifestDownloaded.downloadStatistics.latencyInNanos).toInt()
        avgManifestLatencyMillisAggregator.addSample(manifestLatency)
        // Same pattern as bandwidth: the change is measured against the manifest average that
        // already includes this sample.
        manifestLatencyChangeMillisAggregator.addSample(manifestLatency - this.avgManifestLatencyMillis)
        manifestLatencyMillisAggregator.addSample(manifestLatency)
        sampleCount++
    }

    /**
     * See [QoeAggregatorInterface.onBufferingStart]
     */
    override fun onBufferingStart() {
        // TimeSpan.now() is read separately for each tracker, so the two timestamps can differ
        // slightly.
        bufferingEventCountTracker.recordEvent(TimeSpan.now())
        bufferingEventDurationTracker.eventStart(TimeSpan.now())
    }

    /**
     * See [QoeAggregatorInterface.onBufferingStop]
     */
    override fun onBufferingStop() {
        // Only closes the duration measurement; the count was already recorded when buffering
        // started.
        bufferingEventDurationTracker.eventEnd(TimeSpan.now())
    }

    /**
     * Replaces any earlier clamper; maxBitrateBps and minBitrateBps read it on every access.
     */
    override fun setClamper(_clamper: QualityLevelClamper) {
        clamper = _clamper
    }
}
