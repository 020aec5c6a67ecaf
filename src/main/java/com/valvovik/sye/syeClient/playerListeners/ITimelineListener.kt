/*
 * Receives timeline information whenever it updates.
 */
package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.timeshift.ISyeTimelineInfo

interface ITimelineListener {
    fun onTimelineUpdate(timelineInfo: ISyeTimelineInfo)
}
