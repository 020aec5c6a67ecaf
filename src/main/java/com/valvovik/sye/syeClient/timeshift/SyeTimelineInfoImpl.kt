/*
 * Copies playback type, current position and live position from a PlaybackPosition into an
 * immutable ISyeTimelineInfo, built only through create.
 */
package com.valvovik.sye.syeClient.timeshift

import com.valvovik.sye.syeClient.generated.PlaybackPosition
import com.valvovik.sye.syeClient.generated.enums.PlaybackType

internal class SyeTimelineInfoImpl private constructor(timelineInfo: PlaybackPosition) :
    ISyeTimelineInfo {

    override val showTimeline: Boolean
    override val playbackType: PlaybackType
    override val currentPosUtcMillis: Long
    override val livePosUtcMillis: Long

    init {
        // Set to false on every instance, whatever the PlaybackPosition holds.
        showTimeline = false
        playbackType = timelineInfo.playbackType
        currentPosUtcMillis = timelineInfo.currentPosUtcMillis
        livePosUtcMillis = timelineInfo.livePosUtcMillis
    }

    companion object {
        @JvmStatic
        fun create(timelineInfo: PlaybackPosition?): ISyeTimelineInfo? {
            // A null PlaybackPosition yields null.
            timelineInfo ?: return null
            return SyeTimelineInfoImpl(timelineInfo)
        }
    }

}
