package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy

import com.amazon.avod.content.ContentSessionContext
import com.amazon.avod.content.ContentSessionState
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig
import com.amazon.avod.content.dash.quality.heuristic.Heuristics
import com.amazon.avod.content.smoothstream.SmoothStreamingURI
import com.amazon.avod.playback.util.DLog

import java.util.concurrent.TimeUnit

/**
 * Retains targetFragments that overlap a live sliding window around the play head. The window starts
 * pastBufferInSeconds before the play head and ends at the play head plus the clipped future buffer; its end
 * does not move backwards unless the play head jumps back.
 */
class AscendingLiveEdgeSlidingWindowPolicy(private val contentSessionState: ContentSessionState,
                                           private val heuristics: Heuristics?,
                                           private val playbackConfig: SmoothStreamingPlaybackConfig,
                                           private val liveStreamingConfig: LiveStreamingPlaybackConfig) : RetentionPolicy {
    // Last computed retention window (start, end) in nanos.
    private var prevLiveWindow = Pair(0L, 0L)

    /**
     * Uses the shared singleton configs. The primary constructor lets other config instances be
     * passed in.
     */
    constructor(contentSessionState: ContentSessionState,
                heuristics: Heuristics?) : this(contentSessionState,
                                                heuristics,
                                                SmoothStreamingPlaybackConfig.INSTANCE,
                                                LiveStreamingPlaybackConfig.getInstance())

    override fun shouldRetain(targetFragment: SmoothStreamingURI?,
                              playHeadNanos: Long,
                              context: ContentSessionContext): Boolean {
        try {
            // A null or expired fragment is rejected before the window is computed, so
            // prevLiveWindow is not updated on this path.
            if (targetFragment == null || targetFragment.isExpired()) {
                DLog.devf("AscendingLiveEdgeSlidingWindowPolicy: targetFragment %s is expired, playHeadNanos: %d ",
                          targetFragment,
                          playHeadNanos)
                return false
            }

            // The end of the media time window is the anchor for the future buffer. The name says
            // start, but the value read is the window end.
            val optimalTimeWindowStart = contentSessionState.getMediaTimeWindowEndNanos()

            val futureBufferInNanos =
                    TimeUnit.SECONDS.toNanos(liveStreamingConfig.getLiveStreamingFutureBufferSizeSeconds(heuristics).toLong())
            val maxBufferGeneratedByABRInNanos =
                    TimeUnit.SECONDS.toNanos(playbackConfig.getStreamingFutureBufferSizeSeconds(heuristics).toLong())
            // The future buffer is clamped to the ABR maximum and reduced by the live dynamic front margin.
            val liveDynamicFrontMargin = contentSessionState.getLiveDynamicFrontMargin()
            val currentFrontMargin = liveDynamicFrontMargin.getCurrentFrontMarginNanos()
            // Example: window end 100 s, future buffer 30 s, play head 90 s, front margin 5 s
            // gives 100 + 30 - 90 - 5 = 35 s. With an ABR maximum of 20 s, the result is 20 s. A
            // play head near or past the window end can make this negative.
            val clippedFutureBufferInNanos = Math.min(maxBufferGeneratedByABRInNanos,
                                                      optimalTimeWindowStart + futureBufferInNanos - playHeadNanos - currentFrontMargin)

            // if playhead jumps back more than the ABR buffer before the previous window end (prevLiveWindow.second),
            // then reset the value and treat playhead as a new one in terms of computing the retention window.
            if (playHeadNanos < prevLiveWindow.second - maxBufferGeneratedByABRInNanos) {
                DLog.devf("reset AscendingLiveEdgeSlidingWindowPolicy context#prevLiveWindow")
                prevLiveWindow = Pair(0L, 0L)
            }

            //Don't retain anything before the past buffer limit
            val pastBufferInNanos = TimeUnit.SECONDS.toNanos(
                    playbackConfig.getStreamingPastBufferSizeSeconds(heuristics).toLong())
            // Clamped at zero so that a play head less than pastBufferInNanos into the media does
            // not give a negative start.
            val mediaTimeWindowStartNanos = Math.max(playHeadNanos - pastBufferInNanos, 0)
            // The end never drops below the previous end, so it only grows until the reset above
            // clears prevLiveWindow.
            val mediaTimeWindowEndNanos = Math.max(playHeadNanos + clippedFutureBufferInNanos,
                                                   prevLiveWindow.second)
            val retentionWindowsInNanos = Pair(mediaTimeWindowStartNanos, mediaTimeWindowEndNanos)
            // The window is stored on every call that gets this far, whether or not this fragment
            // is retained. The next call builds on it.
            prevLiveWindow = retentionWindowsInNanos
            val fragmentStartTimeInNanos = targetFragment.getPresentationTimeInNanos()
            val fragmentEndTimeInNanos = fragmentStartTimeInNanos + targetFragment.getDurationInNanos()
            val recomputedRetentionWindowsInNanos = Pair(
                Math.max(retentionWindowsInNanos.first, fragmentStartTimeInNanos),
                Math.min(retentionWindowsInNanos.second, fragmentEndTimeInNanos))
            // The overlap test is inclusive. A fragment that ends exactly at the window start, or
            // starts exactly at its end, is retained.
            return recomputedRetentionWindowsInNanos.first <= recomputedRetentionWindowsInNanos.second
        } catch (e: IndexOutOfBoundsException) {
            // An index error from any of the calls above is logged, and the fragment is not
            // retained.
            DLog.exceptionf(e, "AscendingLiveEdgeSlidingWindowPolicy throwing IOOBE: ")
            return false
        }
    }
}
