/*
 * Decodes one video track with an Android MediaCodec in asynchronous callback mode and renders
 * decoded frames to a Surface, timed against each frame's presentation timestamp. Construction
 * starts a dedicated handler thread, then configures and starts the codec; producers push frames
 * with queueFrame or replace the backlog with queueFrames. The input callback peeks at the head of
 * the shared queue and records the frame's display flags by timestamp. It then feeds either
 * codec-config data, when the parameter sets change, or the frame payload. The output callback
 * looks those flags up by presentation time, uses the render controller to render, skip or sleep,
 * and releases the buffer. onStart tears everything down and leaves the codec and renderer null.
 */
package com.valvovik.sye.syeClient.video.codec.impl

import android.annotation.TargetApi
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.valvovik.sye.syeClient.NativeSyeAPI
import com.valvovik.sye.syeClient.SyeAPI
import com.valvovik.sye.syeClient.exception.SyeException
import com.valvovik.sye.syeClient.generated.VideoFrame
import com.valvovik.sye.syeClient.generated.enums.VideoCodec
import com.valvovik.sye.syeClient.logging.Logger2
import com.valvovik.sye.syeClient.util.LogCategories
import com.valvovik.sye.syeClient.video.ISyeVideoTrack
import com.valvovik.sye.syeClient.video.SyeVideoTrackImpl.Companion.toCodec
import com.valvovik.sye.syeClient.video.SyeVideoTrackImpl.Companion.toMimeType
import com.valvovik.sye.syeClient.video.codec.VideoDecoderListener
import com.valvovik.sye.syeClient.video.display.MutableResolution
import com.valvovik.sye.syeClient.video.display.VideoResolution2
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.HashMap
import java.util.LinkedList
import java.util.Queue

/**
 * Extends MediaCodec.Callback, which needs API 21; on API 23 and later the callbacks are bound to
 * this instance's handler thread, and earlier releases use the single-argument setCallback.
 */
@TargetApi(21)
internal class SyeVideoDecoder(
    private val syeVideoTrack: ISyeVideoTrack,
    syeVideoTracks: List<ISyeVideoTrack>,
    private val surface: Surface,
    private val syeVideoDecoderListener: VideoDecoderListener,
    programIndex: Int
) :
    MediaCodec.Callback(),
    VideoDecoderSink {

    /**
     * Created in init and set to null by onStart; the output callback requires it to be non-null
     * and throws otherwise.
     */
    private var renderer: VideoRenderController? = null

    /**
     * Carries per-frame flags from the input side to the output side, because the codec hands back
     * only the presentation timestamp.
     */
    internal inner class PendingFrame(val displayImmediately: Boolean, val decodeOnly: Boolean)

    internal inner class PtsTracker {
        /**
         * Keyed by localTimeMicros, which becomes the buffer's presentationTimeUs; two frames with
         * the same timestamp share one entry, and the later frame overwrites the earlier one.
         */
        val pending: MutableMap<Long, PendingFrame?> = Collections.synchronizedMap(HashMap())
    }

    /**
     * The counter is shared by all instances, so programIndex 0 with a counter value of 3 gives
     * the label "P0_V3", and the next decoder gets V4.
     */
    private val instanceLabel = "P" + programIndex + "_V" + instanceCounter++
    private val tag = "SyeVideoDecoder_$instanceLabel"

    private val logger = Logger2.configureTag(tag, LogCategories.LogCategory.Video)

    private val stateLock: Any = Any()
    /**
     * Guarded by queueLock rather than the instance monitor, so producers never wait on a running
     * codec callback; queueFrames swaps in a new list instead of mutating this one.
     */
    private var inputQueue: Queue<VideoFrame> = LinkedList()
    private val queueLock: Any = Any()
    private var handlerThread: HandlerThread?
    private val handler: Handler
    /**
     * Fallback size for the second configure attempt when the track-sized format is rejected.
     */
    private val minResolution = MutableResolution(64, 64)
    /**
     * Assigned in configureCodec before createMediaFormat reads it, so that order must be kept.
     */
    private lateinit var maxResolution: VideoResolution2
    private var lastSampleNanos: Long = System.nanoTime()
    /**
     * The !! makes construction fail if the track maps to no codec; the value is exposed as
     * speedMode.
     */
    private val codecType: VideoCodec = toCodec(syeVideoTrack)!!
    private val ptsTracker = PtsTracker() // Thread safe
    /**
     * Evaluated once from the device model string; when true, an empty input queue makes the input
     * callback sleep 60 ms.
     */
    private val isPixel3a = Build.MODEL.startsWith("Pixel 3a")

    private var codec: MediaCodec? = null
    /**
     * Copies of the last parameter sets sent as codec config; both stay null until the first frame
     * that carries them.
     */
    private var pps: ByteArray? = null
    private var sps: ByteArray? = null
    private var lastPts: Long = 0
    private var releaseCounter = 0
    /**
     * Set by onStop and cleared by the input callback, which calls onReset the next time it finds
     * the queue empty.
     */
    private var endOfStream: Boolean = false
    /**
     * Makes onFrameRendered fire once, when the first data frame is queued to the codec, separate
     * from the first-render report on the output side.
     */
    private var firstFrameReported: Boolean = false

    /**
     * Builds the decoder format at the given size with a 60 fps frame rate; on API 23 and later it
     * also sets operating rate 60 and priority 0, the realtime class. The max width and height
     * come from maxResolution so the codec can accept streams up to that size. A null MIME type or
     * a rejected size surfaces as SyeException.
     */
    private fun createMediaFormat(track: ISyeVideoTrack, videoResolution: VideoResolution2): MediaFormat {
        Logger2.verboseLog(tag, "decoder starting resolution: ${videoResolution.width}x${videoResolution.height}")

        val mediaFormat =
            try {
                MediaFormat.createVideoFormat(toMimeType(track)!!, videoResolution.width, videoResolution.height)
            } catch (e: Exception) {
                Logger2.debug(tag, "Exception in createVideoFormat: " + e.message)
                throw SyeException(e.message)
            }

        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0)
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 60)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaFormat.setInteger("operating-rate", 60)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaFormat.setInteger("priority", 0)
        }

        mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, maxResolution.width)
        mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, maxResolution.height)

        return mediaFormat
    }

    init {
        Logger2.verboseLog(tag, "new SyeVideoDecoder + ")
        // The output callback implements pacing only for FREEZE_AND_DROP; any other mode only
        // logs.
        this.renderer = VideoRenderController(VideoRenderController.CatchUpMode.FREEZE_AND_DROP, syeVideoDecoderListener, tag)

        // The thread must be started before its looper is read, and the handler must exist before
        // configureCodec binds the callbacks to it.
        val thread = HandlerThread("SyeVideoDecoderHandlerThread_$instanceLabel")
        thread.start()
        this.handler = Handler(thread.looper)
        this.handlerThread = thread

        configureCodec(syeVideoTracks)
    }

    /**
     * Runs under the instance monitor, the same lock the codec callbacks take. It creates a
     * decoder for the track's MIME type and configures it at the track size. On
     * IllegalArgumentException or CodecException it retries once at 64x64, and a second failure
     * throws SyeException. An IllegalStateException from start is only logged.
     */
    private fun configureCodec(syeVideoTracks: List<ISyeVideoTrack>) {
        synchronized(this) {
            var configFailed = false
            try {
                val codecMimeType = toMimeType(syeVideoTrack) ?: throw NullPointerException()
                codec = MediaCodec.createDecoderByType(codecMimeType)
            } catch (e: IOException) {
                Logger2.debug(tag, "IOException: " + e.message)
                throw SyeException(e.message)
            } catch (e: IllegalArgumentException) {
                Logger2.debug(tag, "IllegalArgumentException: " + e.message)
                throw SyeException(e.message)
            } catch (e: NullPointerException) {
                Logger2.debug(tag, "NullPointerException: " + e.message)
                throw SyeException(e.message)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The callback is installed before configure, which MediaCodec requires for
                // asynchronous operation.
                codec?.setCallback(this, handler)
            } else {
                codec?.setCallback(this)
            }

            // Can't be null, we've just set it!
            val codec = codec ?: throw NullPointerException()
            // Derived from the codec and every track in the list, so one configuration can cover
            // the largest stream expected.
            maxResolution = VideoDecoderUtil.chooseMaxResolution(codec, syeVideoTrack, syeVideoTracks)
            var initialSize: VideoResolution2 = MutableResolution(syeVideoTrack.width, syeVideoTrack.height)

            val deviceInfo = SyeAPI.getDeviceInfo()
            // Devices whose manufacturer matches this prefix are configured at maxResolution
            // instead of the track size.
            if (deviceInfo.manufacturer.startsWith("Arcadyan")) {
                Logger2.verboseLog(tag, "device decoder needs custom init: defaulting to maximum supported resolution instead of actual track size")
                initialSize = maxResolution
            }

            // try with track size
            val mediaFormat =
                try {
                    createMediaFormat(syeVideoTrack, initialSize)
                } catch (e: Exception) {
                    Logger2.debug(tag, "Exception in getMediaFormat: " + e.message)
                    throw SyeException(e.message)
                }

            Logger2.verboseLog(tag, "codec created and mediaformat ok")

            try {
                // Only IllegalArgumentException and CodecException lead to the min-size retry;
                // IllegalStateException and CryptoException abort at once.
                codec.configure(mediaFormat, surface, null, 0)
            } catch (e: IllegalArgumentException) {
                Logger2.debug(tag, "Exception in codec.configure: " + e.message)
                configFailed = true
            } catch (e: MediaCodec.CodecException) {
                Logger2.debug(tag, "Exception in codec.configure: " + e.message)
                configFailed = true
            } catch (e: IllegalStateException) {
                Logger2.debug(tag, "IllegalStateException in codec.configure: " + e.message)
                throw SyeException(e.message)
            } catch (e: MediaCodec.CryptoException) {
                Logger2.debug(tag, "CryptoException in codec.configure: " + e.message)
                throw SyeException(e.message)
            }

            if (configFailed) {
                // second chance, try with min size
                val mediaFormat2 =
                    try {
                        Logger2.verboseLog(tag, "codec config failed first attempt, trying second with min-res")
                        createMediaFormat(syeVideoTrack, minResolution)
                    } catch (e: Exception) {
                        Logger2.debug(tag, "Exception in second getMediaFormat: " + e.message)
                        throw SyeException(e.message)
                    }

                try {
                    codec.configure(mediaFormat2, surface, null, 0)
                } catch (e: Exception) {
                    Logger2.debug(tag, "Exception in second codec.configure: " + e.message)
                    throw SyeException(e.message)
                }
            }

            Logger2.verboseLog(tag, "new SyeVideoDecoder - ")
            Logger2.verboseLog(tag, "start")
            try {
                codec.start()
            } catch (e: IllegalStateException) {
                // should not happen, we just configured it
                Logger2.verboseLog(tag, "video decoder not in configured mode: " + e.message)
            }
        }
    }

    /**
     * Frames whose codec differs from this track's codec are rejected by queueFrame and asserted
     * against in the input callback.
     */
    private fun matchesTrack(videoSample: VideoFrame): Boolean =
        videoSample.codec == toCodec(syeVideoTrack)

    /**
     * Takes the same monitor as the codec callbacks, so a callback that is already running
     * finishes first. Flush and stop may throw if the codec was already released; release runs in
     * the finally block either way. The handler thread is then quit safely and the renderer
     * dropped, so the object cannot be restarted.
     */
    override fun onStart() {
        synchronized(this) {
            Logger2.verboseLog(tag, "stop +")
            codec?.also {
                try {
                    it.flush()
                    it.stop()
                } catch (ex: IllegalStateException) {
                    Logger2.verboseLog(tag, "decoder is in the released state")
                } finally {
                    it.release()
                }
            }

            codec = null

            Logger2.verboseLog(tag, "decoder released")
            inputQueue.clear()

            handlerThread?.quitSafely()
            handlerThread = null

            renderer = null
            Logger2.verboseLog(tag, "stop -")
        }
    }

    /**
     * Only the queue is locked, so this never blocks behind a codec callback that holds the
     * instance monitor.
     */
    override fun queueFrame(sample: VideoFrame) {
        if (!matchesTrack(sample)) {
            Logger2.verboseLog(tag, "onVideoSample send to wrong decoder")
        } else {
            this.lastPts = sample.localTimeMicros
            synchronized(queueLock) {
                inputQueue.offer(sample)
            }
            this.lastSampleNanos = System.nanoTime()
        }
    }

    /**
     * Replaces the whole backlog with a copy of the given queue, discarding frames not yet fed;
     * unlike queueFrame, it does no codec check.
     */
    override fun queueFrames(inputBuffer: Queue<VideoFrame>) {
        synchronized(queueLock) {
            inputQueue = LinkedList(inputBuffer)
        }
    }

    /**
     * Only raises the flag; the listener's reset happens later, when the input callback first
     * finds the queue empty.
     */
    override fun onStop() {
        Logger2.verboseLog(tag, "finish")
        endOfStream = true
    }

    override val speedMode: VideoCodec get() =
        codecType

    /**
     * Codec errors are passed on as warnings only; the decoder is neither stopped nor reset here.
     */
    override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
        syeVideoDecoderListener.onWarning(e.message)
    }

    /**
     * Fills one input buffer per call, either with parameter sets, one frame's payload, or
     * nothing. If the buffer cannot be fetched, it returns without queuing anything.
     */
    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
        synchronized(this) {
            val byteBuffer: ByteBuffer?

            try {
                byteBuffer = codec.getInputBuffer(index)
            } catch (e: MediaCodec.CodecException) {
                Logger2.warn(tag, "decoder error, msg:" + e.message)
                return
            } catch (e: IllegalStateException) {
                Logger2.warn(tag, "decoder is not in the running state, msg:" + e.message)
                return
            }

            val videoSample: VideoFrame?
            synchronized(queueLock) { videoSample = if (inputQueue.isNotEmpty()) inputQueue.peek() else null }
            if (videoSample != null) {
                // Recorded before submission so the output callback can find the flags under the
                // same timestamp.
                ptsTracker.pending[videoSample.localTimeMicros] =
                    PendingFrame(videoSample.isDisplayImmediately, videoSample.isDecodeOnly)
            }

            if (videoSample != null) {
                assert(matchesTrack(videoSample))

                val spsLength = videoSample.sps.size
                // True when both parameter sets are non-empty and either one differs from the
                // stored copy or nothing is stored yet. For example, on the first frame pps is
                // null, the elvis gives false, its negation is true, and an update follows; on the
                // next buffer the same frame compares equal and takes the data path.
                val spsPpsUpdate = videoSample.pps.isNotEmpty() && spsLength > 0 &&
                    (!(pps?.contentEquals(videoSample.pps) ?: false) ||
                        !(sps?.contentEquals(videoSample.sps) ?: false))

                if (spsPpsUpdate) {
                    // Copied so that later changes to the sample's arrays cannot affect the next
                    // comparison.
                    sps = videoSample.sps.copyOf()
                    pps = videoSample.pps.copyOf()
                }

                if (spsPpsUpdate) {
                    val spsLen = videoSample.sps.size
                    val ppsLen = videoSample.pps.size
                    byteBuffer!!.put(videoSample.sps, 0, spsLen)
                    byteBuffer.put(videoSample.pps, 0, ppsLen)
                    // SPS and PPS are packed back to back in one buffer flagged as codec config;
                    // with a 20-byte SPS and a 5-byte PPS, the submitted length is 25.
                    codec.queueInputBuffer(index, 0, spsLen + ppsLen, videoSample.localTimeMicros, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                } else {
                    val dataLength = videoSample.data.size
                    // This throw comes before the try, so the finally that removes the frame does
                    // not run for it.
                    if (dataLength == 0) {
                        Logger2.debug(tag, "onInputBufferAvailable video sample dataLength is null")
                        throw SyeException("got a OldVideoSample with null data")
                    }
                    try {
                        byteBuffer!!.put(videoSample.data, 0, dataLength)
                        codec.queueInputBuffer(index, 0, dataLength, videoSample.localTimeMicros, 0)
                        if (!firstFrameReported) {
                            firstFrameReported = true
                            syeVideoDecoderListener.onFrameRendered(NativeSyeAPI.getLocalTimeMicros())
                        }
                    } catch (e: Exception) {
                        Logger2.warn(tag, "warning, frame dropped, bug in the HW decoder")
                        syeVideoDecoderListener.onError("frame dropped, bug in HW decoder")
                    } finally {
                        synchronized(queueLock) { inputQueue.remove() }
                    }
                }
            } else {
                Logger2.debug(tag, "onInputBufferAvailable: videoSample is null")
                // inject an empty buffer
                codec.queueInputBuffer(index, 0, 0, 0, 0)
                if (endOfStream) {
                    syeVideoDecoderListener.onReset()
                    endOfStream = false
                } else {
                    // This sleep holds the instance monitor, so other callbacks wait for it.
                    if (isPixel3a) {
                        try {
                            Thread.sleep(60)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs for each decoded buffer: looks up the flags recorded at input, decides through the
     * render controller whether and when to show the frame, and releases the buffer exactly once
     * on every path past the state probe.
     */
    override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
        synchronized(this) {
            try {
                // The buffer is fetched only to probe the codec state; on CodecException or
                // IllegalStateException the callback returns without releasing the index.
                codec.getOutputBuffer(index)
            } catch (e: MediaCodec.CodecException) {
                Logger2.warn(tag, "decoder error, msg:" + e.message)
                return
            } catch (e: IllegalStateException) {
                Logger2.warn(tag, "decoder is not in the running state, msg:" + e.message)
                return
            }

            // Config outputs are released unrendered before the timestamp lookup, so the pending
            // entry stays for the data frame with the same timestamp.
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                Logger2.verboseLog(tag, "video decoder: codec config buffer")
                codec.releaseOutputBuffer(index, false)
            } else {
                // End-of-stream and negative indexes are only logged; the buffer still goes
                // through the render path below.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    Logger2.debug(tag, "BUFFER_FLAG_END_OF_STREAM")
                } else if (index < 0) {
                    Logger2.debug(tag, "index<0 $index")
                }

                val pts = info.presentationTimeUs
                // A missing entry makes both flags false, so the frame is paced normally.
                val pendingFrameItem = ptsTracker.pending[pts]
                val displayImmediately = pendingFrameItem?.displayImmediately ?: false
                val decodeOnly = pendingFrameItem?.decodeOnly ?: false
                ptsTracker.pending.remove(pts)

                val controller = renderer ?: throw NullPointerException()
                // Microseconds become milliseconds, so 5_040_000 becomes 5040; against a now of
                // 5000 ms, delayMs is 40, and a positive delay means the frame is due in the
                // future.
                val ptsMs = info.presentationTimeUs / 1000
                var isFrameShown = VideoRenderController.RenderResult.SPEED_NONE
                if (controller.catchUpMode == VideoRenderController.CatchUpMode.FREEZE_AND_DROP) {
                    val nowMs = NativeSyeAPI.getLocalTimeMicros() / 1000
                    val delayMs = ptsMs - nowMs

                    val firstRender: Boolean
                    // The first output frame updates the sync state and is flagged as rendered,
                    // with an error sent when it is more than 100 ms ahead of now.
                    if (!controller.firstFrameRendered) {
                        if (delayMs > 100) {
                            Logger2.warn(controller.tag, "first rendering happens in $delayMs after now")
                            controller.listener.onError("first image rendered in the future in $delayMs ms")
                        }
                        controller.updateSyncState(delayMs)
                        controller.firstFrameRendered = true
                        controller.listener.onFrameRendered(NativeSyeAPI.getLocalTimeMicros())
                        firstRender = true
                    } else {
                        firstRender = false
                    }
                    if (firstRender) {
                        controller.listener.onFrameRendered(NativeSyeAPI.getLocalTimeMicros())
                    }

                    // Frames flagged displayImmediately bypass the lateness checks and are always
                    // rendered.
                    if (displayImmediately) {
                        if (delayMs > 100) {
                            Logger2.warn(controller.tag, "first rendering happens in $delayMs after now")
                            controller.listener.onError("first image rendered in the future in $delayMs ms")
                        }
                        controller.updateSyncState(delayMs)
                        controller.listener.onFrameRendered(NativeSyeAPI.getLocalTimeMicros())
                        Logger2.verboseLog(controller.tag, "render immediately frame rendering at pts=$delayMs ms from now")
                        controller.onRender()
                        isFrameShown = VideoRenderController.RenderResult.SPEED_FAST
                    } else {
                        val ptsWentBack: Boolean
                        // A previousPts of 0 means no earlier frame, so the backward check is
                        // skipped.
                        if (controller.previousPts != 0L && ptsMs < controller.previousPts) {
                            Logger2.debug(
                                controller.tag,
                                "pts older than the last rendered one, shouldn't happen - pts=" + ptsMs +
                                    " previousPts=" + controller.previousPts
                            )
                            ptsWentBack = true
                        } else {
                            ptsWentBack = false
                        }

                        if (ptsWentBack) {
                            // A frame older than the last one is not rendered and is reported as
                            // dropped for lagging.
                            controller.baseTime = 50
                            isFrameShown = VideoRenderController.RenderResult.SPEED_SLOW
                        } else {
                            // For 30 fps, previousPts 1000 and ptsMs 1033 give a baseTime of 33; a
                            // 100 ms gap or the first frame, where previousPts is 0, caps it at
                            // 50.
                            controller.baseTime = Math.min(50L, ptsMs - controller.previousPts)
                            // While STARTING, late frames are skipped without an error report, and
                            // the first on-time frame switches the state to SMOOTH and renders.
                            if (controller.state == VideoRenderController.RenderState.STARTING) {
                                if (controller.isLate(delayMs)) {
                                    Logger2.verboseLog(controller.tag, "drop ingore warning at pts=$delayMs ms from now")
                                    isFrameShown = VideoRenderController.RenderResult.SPEED_SKIP
                                } else {
                                    controller.state = VideoRenderController.RenderState.SMOOTH
                                    controller.onRender()
                                    Logger2.verboseLog(controller.tag, "smooth rendering started")
                                    isFrameShown = VideoRenderController.RenderResult.SPEED_FAST
                                }
                            } else if (controller.state == VideoRenderController.RenderState.SMOOTH) {
                                if (controller.isLate(delayMs)) {
                                    Logger2.warn(controller.tag, "dropped frame at pts=$delayMs ms from now")
                                    isFrameShown = VideoRenderController.RenderResult.SPEED_SLOW
                                } else {
                                    // wait until shortly before the frame is due, keeping a minimum gap to the last render
                                    var sleepMs = 0L
                                    // With ptsMs 1066 and baseTime 33, targetMs is 1000, and now
                                    // 990 gives a sleep of 10. If lastRenderTime is 995,
                                    // earliestMs is 1005, and since 990 + 10 is below 1005 the
                                    // sleep becomes 15. The sleep runs on the handler thread while
                                    // holding the monitor.
                                    val targetMs = ptsMs - (if (controller.previousPts == 0L) 30L else 2L * controller.baseTime)
                                    if (nowMs < targetMs) {
                                        sleepMs = targetMs - nowMs
                                    }
                                    val earliestMs = controller.lastRenderTime + 10
                                    if (nowMs + sleepMs < earliestMs) {
                                        sleepMs = earliestMs - nowMs
                                    }
                                    if (controller.frameCounter++ == 2_000) {
                                        controller.frameCounter = 0
                                    }
                                    if (sleepMs != 0L) {
                                        try {
                                            Thread.sleep(sleepMs)
                                        } catch (e: InterruptedException) {
                                            e.printStackTrace()
                                        }
                                    }
                                    controller.onRender()
                                    isFrameShown = VideoRenderController.RenderResult.SPEED_FAST
                                }
                            } else {
                                Logger2.debug(controller.tag, "shouldn't be here")
                                isFrameShown = VideoRenderController.RenderResult.SPEED_NONE
                            }
                        }
                    }
                    // Updated for every frame in this mode, including skipped and dropped ones, so
                    // the next gap and the backward check use it.
                    controller.previousPts = ptsMs
                } else {
                    Logger2.debug(controller.tag, "type " + controller.catchUpMode + " not supported")
                }

                // decodeOnly overrides the pacing result: such frames are never shown.
                if (decodeOnly) {
                    Logger2.verboseLog(tag, "decodeOnly = true")
                    codec.releaseOutputBuffer(index, false)
                } else if (isFrameShown == VideoRenderController.RenderResult.SPEED_FAST) {
                    if (releaseCounter++ == 2_000) {
                        releaseCounter = 0
                    }
                    // The presentation time is passed as the render timestamp after converting
                    // microseconds to nanoseconds, so 5_000_000 becomes 5_000_000_000.
                    codec.releaseOutputBuffer(index, info.presentationTimeUs * 1_000)
                } else {
                    // Only SPEED_SLOW is reported as lagging; SPEED_SKIP and SPEED_NONE frames are
                    // released silently.
                    if (isFrameShown == VideoRenderController.RenderResult.SPEED_SLOW) {
                        syeVideoDecoderListener.onError("frame dropped, lagging")
                    }
                    codec.releaseOutputBuffer(index, false)
                }
            }
        }
    }

    /**
     * Crop bounds are inclusive, hence the +1: a coded height of 1088 with crop-top 0 and
     * crop-bottom 1079 gives 1080. This callback does not take the instance monitor, and it resets
     * baseTime to 50 only when a renderer is still present.
     */
    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        var width = format.getInteger(MediaFormat.KEY_WIDTH)
        if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
            width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left")
        }
        var height = format.getInteger(MediaFormat.KEY_HEIGHT)
        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top")
        }
        Logger2.info(tag, "onOutputFormatChanged ${width}x${height}")
        syeVideoDecoderListener.onVideoSizeChanged(width, height)
        renderer?.baseTime = 50
    }

    companion object {
        /**
         * Shared by all instances and starting at 1; read and incremented once per construction to
         * build instanceLabel.
         */
        private var instanceCounter = 1
    }
}
