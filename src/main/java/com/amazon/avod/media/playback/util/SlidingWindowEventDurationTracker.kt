package com.amazon.avod.media.playback.util

import com.amazon.avod.media.TimeSpan
import com.google.common.collect.Lists
import java.util.LinkedList

/**
 * A sliding window event duration tracker: when the duration of the
 * latest event has been measured, queries for total duration will aggregate all
 * events contained within [windowLength] of the current time.
 *
 * For example, with a window of 5 seconds, the following window starts and ends would each contribute
 * these durations to the aggregate total
 * a start of now minus 7 seconds, an end of now minus 3 seconds means 2 seconds
 * a start of now minus 7 seconds, an end of now minus 4 seconds means 1 second
 * a start of now minus 4 seconds, an end of now minus 2 seconds means 2 seconds
 */
class SlidingWindowEventDurationTracker(length: TimeSpan) {
    /**
     * Finished events in the order they ended; ones wholly before the window are dropped during
     * queries.
     */
    private val eventDurations: LinkedList<EventDuration> = Lists.newLinkedList()
    /**
     * Non-null while an event is open; only one event is open at a time.
     */
    private var currentEventDuration: EventDuration? = null
    private val windowLength: TimeSpan

    /**
     * Informs the tracker a new event has just started.
     * @return `true` if the start of this event was successfully recorded, `false` otherwise
     */
    @Synchronized
    fun eventStart(eventStartTime: TimeSpan): Boolean {
        // A second start while an event is open is rejected rather than replacing it.
        if (currentEventDuration == null) {
            currentEventDuration = EventDuration(eventStartTime)
            return true
        } else {
            return false
        }
    }

    /**
     * Informs the tracker the current event has just stopped.
     * @return `true` if the end of this event was successfully recorded, `false` otherwise
     */
    fun eventEnd(eventEndTime: TimeSpan): Boolean {
        synchronized(this) {
            val ongoingEvent = currentEventDuration
            if (ongoingEvent != null) {
                ongoingEvent.end(eventEndTime)
                // The event is given its end time before it joins the list of finished events.
                eventDurations.add(ongoingEvent)
                currentEventDuration = null
                return true
            } else {
                return false
            }
        }
    }

    /**
     * @return Total occurrence time in milliseconds of the event that happened in the specified window.
     */
    @Synchronized
    fun getTotalDurationInMillis(): Int {
        var totalDurationMillis = 0
        val timeNow = TimeSpan.now()
        val windowStartTime = TimeSpan.difference(timeNow, windowLength)
        val iterator = eventDurations.iterator()
        while (iterator.hasNext()) {
            val eventDuration = iterator.next()
            // Starts inside the window, so its full duration counts.
            if (eventDuration.startTime.greaterThan(windowStartTime)) {
                totalDurationMillis += eventDuration.duration.totalMilliseconds.toInt()
            } else if (eventDuration.endTime!!.greaterThan(windowStartTime)) {
                totalDurationMillis += TimeSpan.difference(eventDuration.endTime, windowStartTime).totalMilliseconds.toInt()
            } else {
                // This event is completely outside the window coverage, remove from list since it no longer counts
                iterator.remove()
            }
        }

        currentEventDuration?.run {
            // The open event may have started before the window, so its share is capped at the
            // window length.
            totalDurationMillis += Math.min(duration.totalMilliseconds, windowLength.totalMilliseconds).toInt()
        }

        return totalDurationMillis
    }

    init {
        windowLength = length
    }
}
