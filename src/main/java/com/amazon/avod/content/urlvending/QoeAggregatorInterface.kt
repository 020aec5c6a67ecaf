package com.amazon.avod.content.urlvending

import com.amazon.avod.content.event.ContentEventBufferFullnessChanged
import com.amazon.avod.content.event.ContentEventFragmentDownloaded
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper

/**
 * Read-only QoE metrics plus the event hooks that feed them. Values are in the units their names
 * state.
 */
interface QoeAggregatorInterface {
    /**
     * Returns network name.
     */
    val networkName: String

    /**
     * Updates the buffer fullness.
     */
    fun handleBufferFullnessChangedEvent(bufferFullness: ContentEventBufferFullnessChanged)

    /**
     * Updates the bandwidth, latency, and bitrate.
     */
    fun handleFragmentDownloadedEvent(downloadedFragment: ContentEventFragmentDownloaded)

    /**
     * Update the manifest latency.
     */
    fun handleManifestDownloadedEvent(contentDownloaded: NewContentDownloadedEvent)

    /**
     * Called when buffering starts.
     */
    fun onBufferingStart()

    /**
     * Called when buffering stops.
     */
    fun onBufferingStop()

    /**
     * Returns the average bandwidth.
     */
    val avgBandwidthBps: Int

    /**
     * Returns the average latency.
     */
    val avgLatencyMillis: Int

    /**
     * Returns the average manifest latency.
     */
    val avgManifestLatencyMillis: Int

    /**
     * Returns the bandwidth.
     */
    val bandwidthBps: Int

    /**
     * Returns the bandwidth change.
     */
    val bandwidthChangeBps: Int

    /**
     * Returns the bitrate.
     */
    val bitrateBps: Int

    /**
     * Returns the front buffer size in millis.
     */
    val frontBufferSizeMillis: Int

    /**
     * Returns the latency change.
     */
    val latencyChangeMillis: Int

    /**
     * Returns the latency.
     */
    val latencyMillis: Int

    /**
     * Returns the manifest latency change.
     */
    val manifestLatencyChangeMillis: Int

    /**
     * Returns the manifest latency.
     */
    val manifestLatencyMillis: Int

    /**
     * In QoeAggregator this is 0 until a clamper is set.
     */
    val maxBitrateBps: Int

    /**
     * A Long in millis, unlike the other Int metrics. It comes from config, not from samples.
     */
    val maxFrontBufferSizeMillis: Long

    /**
     * In QoeAggregator this is 0 until a clamper is set.
     */
    val minBitrateBps: Int

    /**
     * The number of buffering starts within the tracking window.
     */
    val numOfBufferingEvent: Int

    /**
     * The number of samples.
     */
    var sampleCount: Int

    /**
     * Total buffering time within the same window as numOfBufferingEvent.
     */
    val timeSpentBufferingMillis: Int

    /**
     * Sets the quality level clamper.
     */
    fun setClamper(_clamper: QualityLevelClamper)
}
