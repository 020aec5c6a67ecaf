package com.amazon.avod.content.urlvending

import com.amazon.avod.content.event.ContentManagementEventBus

/**
 * This class is created only for QoE feature data collection. In this version,
 * all network features can be counted in. There shall be no bitrate and buffer related
 * features from playback.
 */
class QoeEvaluatorUsingNetworkFeatures(contentEventDispatcher: ContentManagementEventBus, qoeConfig: QoeConfigInterface) : QoeEvaluator(contentEventDispatcher, qoeConfig) {
    /**
     * This is the equation to calculate QoE value.
     */
    override fun reCalculateQoe() {
        // Bandwidth terms add and latency terms subtract, so a faster link raises QoE and slower
        // responses lower it. No weights are applied in this method.
        setQoeValue((((bandwidthChangeInput - latencyChangeInput - manifestLatencyChangeInput) + bandwidthInput) - latencyInput) - manifestLatencyInput)
    }

}
