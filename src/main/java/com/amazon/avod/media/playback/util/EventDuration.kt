package com.amazon.avod.media.playback.util

import com.amazon.avod.media.TimeSpan

class EventDuration(val startTime: TimeSpan) {
    var endTime: TimeSpan? = null

    fun end(endTime: TimeSpan) {
        this.endTime = endTime
    }

    /**
     * Until end is called this is measured against TimeSpan.now(), so it grows on each read.
     */
    val duration: TimeSpan
        get() {
            return endTime?.let { endTime ->
                // If endTime exists, the event already has a fixed duration
                TimeSpan.difference(startTime, endTime)
            } ?: run {
                // Otherwise, report the current duration so far since the event is still ongoing
                TimeSpan.difference(startTime, TimeSpan.now())
            }
        }
}
