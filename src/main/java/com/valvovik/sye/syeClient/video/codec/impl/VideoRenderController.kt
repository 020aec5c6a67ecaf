/*
 * Holds the render pacing state for one stream: its catch-up mode, whether the first frame was
 * shown, a base time, the last render time, the previous pts, a frame counter and the starting or
 * smooth state. onRender stamps the local clock. updateSyncState classifies a stream offset as
 * late or early through isLate.
 */
package com.valvovik.sye.syeClient.video.codec.impl

import com.valvovik.sye.syeClient.NativeSyeAPI
import com.valvovik.sye.syeClient.logging.Logger2
import com.valvovik.sye.syeClient.util.LogCategories
import com.valvovik.sye.syeClient.video.codec.VideoDecoderListener

class VideoRenderController(
    type: CatchUpMode,
    val listener: VideoDecoderListener,
    streamTag: String
) {
    enum class CatchUpMode {
        FAST_FORWARD, SLOW_FORWARD, FREEZE_AND_DROP
    }

    var firstFrameRendered = false
    val catchUpMode: CatchUpMode
    val tag: String
    private val logger: Logger2

    private var syncState = SyncState.ON_TIME
    var baseTime = 0L
    var lastRenderTime = 0L
    var previousPts = 0L
    var frameCounter = 0
    var state = RenderState.STARTING

    init {
        // Derives the renderer tag from the decoder's stream tag by swapping that name. A tag
        // without the substring is kept unchanged.
        tag = streamTag.replace("SyeVideoDecoder", "SyeVideoRenderer")
        logger = Logger2.factory.configureTag(tag, LogCategories.LogCategory.Video)
        catchUpMode = type
    }

    /**
     * Integer sync codes. syncState starts at ON_TIME, but updateSyncState only ever assigns LATE
     * or EARLY.
     */
    object SyncState {
        const val ON_TIME: Int = 1
        const val LATE: Int = 2
        const val EARLY: Int = 3
    }

    /**
     * STARTING skips late frames until one arrives in time; SMOOTH paces every frame.
     */
    enum class RenderState {
        STARTING, SMOOTH
    }

    /**
     * What became of one decoded frame: SPEED_FAST rendered, SPEED_SLOW dropped as late, SPEED_SKIP
     * skipped while starting, SPEED_NONE not handled.
     */
    enum class RenderResult {
        SPEED_NONE, SPEED_FAST, SPEED_SLOW, SPEED_SKIP
    }

    object SpeedMode {
        const val SPEED_SLOW = 1
        const val SPEED_NORMAL = 2
        const val SPEED_FAST = 3
        const val SPEED_FASTER = 4
        const val SPEED_MAX = 5
    }

    fun onRender() {
        // The local clock is in microseconds, so dividing by 1000 stores milliseconds.
        lastRenderTime = NativeSyeAPI.getLocalTimeMicros() / 1000
    }

    fun updateSyncState(timeInStream: Long) {
        // Any offset at or above -60, including 0, counts as EARLY.
        syncState = if (isLate(timeInStream)) SyncState.LATE else SyncState.EARLY
    }

    fun isLate(timeInStream: Long): Boolean {
        // Late means more than 60 behind: -61 is late, -60 is not.
        return timeInStream < -60
    }

    companion object {
        /**
         * Lookup arrays holding every speed code and every sync code in ascending order.
         */
        private val speedValues =
            intArrayOf(SpeedMode.SPEED_SLOW, SpeedMode.SPEED_NORMAL, SpeedMode.SPEED_FAST, SpeedMode.SPEED_FASTER, SpeedMode.SPEED_MAX)
        private val syncValues =
            intArrayOf(SyncState.ON_TIME, SyncState.LATE, SyncState.EARLY)
    }
}
