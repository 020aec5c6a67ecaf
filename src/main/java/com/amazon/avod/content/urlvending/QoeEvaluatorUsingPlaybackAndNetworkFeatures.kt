package com.amazon.avod.content.urlvending

import com.amazon.avod.content.event.ContentManagementEventBus

/**
 * This class is created only for QoE feature data collection. In this version,
 * all network features as well as the bitrate and buffer related features
 * from playback are counted in.
 */
class QoeEvaluatorUsingPlaybackAndNetworkFeatures(contentEventDispatcher: ContentManagementEventBus, qoeConfig: QoeConfigInterface) : QoeEvaluator(contentEventDispatcher, qoeConfig) {
    /**
     * This is the equation to calculate QoE value.
     */
    override fun reCalculateQoe() {
        // Bitrate, buffer size and bandwidth raise QoE. Latency, manifest latency, buffering time
        // and buffering event count lower it. Each term enters with equal weight.
        setQoeValue(((((bitrateInput + frontBufferSizeInput + bandwidthChangeInput - latencyChangeInput - manifestLatencyChangeInput - timeSpentBufferingInput - numOfBufferingEventInput)
                + bandwidthInput) - latencyInput) - manifestLatencyInput))
    }

}
