/*
 * Open playback event that adds a free-text description to its event time.
 */
package com.amazon.avod.playback.event.playback

import com.amazon.avod.media.TimeSpan
import com.amazon.avod.playback.event.PlaybackEvent

open class HighFrameRateQualityEvent(eventTime: TimeSpan, val description: String) : PlaybackEvent(eventTime)
