package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig
import com.amazon.avod.experiments.MobileWeblab
import com.amazon.avod.experiments.WeblabTreatment
import com.amazon.avod.util.DLog

/**
 * The retention policies a live stream can use: a plain sliding window around the play head, one
 * whose future part follows the heuristics and the live edge, or one whose end never moves back.
 */
enum class LiveRetentionPolicy {
    SLIDING_WINDOW,
    DYNAMIC_DURATION_SLIDING_WINDOW,
    ASCENDING_LIVE_EDGE_SLIDING_WINDOW;

    companion object {
        /**
         * Where the configuration is enabled, the configured policy; otherwise the weblab's
         * treatment picks it: T1 the dynamic window, T2 the ascending one, anything else (or no
         * weblab) the plain sliding window.
         */
        fun getLiveRetentionPolicy(config: SmoothStreamingPlaybackConfig, weblab: MobileWeblab?): LiveRetentionPolicy {
            if (config.isLiveRetentionPolicyConfigEnabled) {
                return valueOf(config.liveRetentionPolicy)
            }
            val policy = when (weblab?.currentTreatment) {
                WeblabTreatment.T1 -> DYNAMIC_DURATION_SLIDING_WINDOW
                WeblabTreatment.T2 -> ASCENDING_LIVE_EDGE_SLIDING_WINDOW
                else -> SLIDING_WINDOW
            }
            DLog.logf("LiveRetentionPolicy from weblab treatment %s: %s", weblab?.currentTreatment, policy)
            return policy
        }
    }
}
