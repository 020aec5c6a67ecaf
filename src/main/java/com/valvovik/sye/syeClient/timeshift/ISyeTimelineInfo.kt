package com.valvovik.sye.syeClient.timeshift

import com.valvovik.sye.syeClient.generated.enums.PlaybackType

/**
 * Wrapper class for PlaybackPosition.
 */
interface ISyeTimelineInfo {
    val showTimeline: Boolean
    val playbackType: PlaybackType

    /**
     * @return Current playback position.
     */
    val currentPosUtcMillis: Long

    /**
     * Both positions use UTC milliseconds, so they compare directly.
     */
    val livePosUtcMillis: Long
}
