/*
 * Buffers incoming video frames and runs one decoder sink per registered display surface, creating
 * each sink only once that surface hands over an Android Surface. Track events drive the flow:
 * onVideoTracks stores the allowed track list, and onVideoTrackChange either starts decoding
 * through setResolution or parks a pending track until every sink has reported a reset through
 * onDecoderFinished. queueFrame trims the buffer so it begins at the latest IDR frame already due,
 * appends the frame and passes it to matching sinks. A new sink is first handed the whole buffer
 * so it can start from that IDR frame. The inputBuffer monitor guards the buffer and the
 * registration of new sinks, while the manager's own monitor guards surface and decoder changes.
 */
package com.valvovik.sye.syeClient.video.decoder

import android.view.Surface
import com.valvovik.sye.syeClient.NativeSyeAPI
import com.valvovik.sye.syeClient.exception.SyeException
import com.valvovik.sye.syeClient.generated.VideoFrame
import com.valvovik.sye.syeClient.generated.enums.VideoCodec
import com.valvovik.sye.syeClient.logging.Logger2
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener
import com.valvovik.sye.syeClient.util.LogCategories
import com.valvovik.sye.syeClient.video.ISyeVideoTrack
import com.valvovik.sye.syeClient.video.SyeVideoTrackImpl
import com.valvovik.sye.syeClient.video.codec.BaseVideoDecoderListener
import com.valvovik.sye.syeClient.video.codec.VideoDecoderListener
import com.valvovik.sye.syeClient.video.codec.impl.SyeVideoDecoder
import com.valvovik.sye.syeClient.video.codec.impl.VideoDecoderSink
import com.valvovik.sye.syeClient.video.codec.impl.VideoDecoderUtil
import com.valvovik.sye.syeClient.video.display.DisplaySurface
import java.util.Collections
import java.util.LinkedList

/**
 * One instance receives both the player's track events and the display side's surface and frame
 * calls.
 */
class VideoManager(private val playerNumber: Int) : IVideoTrackListener, VideoTrackManager {
    private var currentTrack: ISyeVideoTrack? = null
    private var pendingTrack: ISyeVideoTrack? = null
    private val displaySurfaces: MutableSet<DisplaySurface> = Collections.synchronizedSet(HashSet())
    /**
     * The value type is nullable, but only constructed sinks are ever put here; a lookup gives
     * null for a surface whose Surface has not arrived yet.
     */
    private val decoders: MutableMap<DisplaySurface, VideoDecoderSink?> =
        Collections.synchronizedMap(HashMap())
    private var tracksSupported = false
    private var tracks: List<ISyeVideoTrack> = ArrayList()
    /**
     * Frames in arrival order. The list also serves as the lock for buffer access and for handing
     * a new sink its backlog.
     */
    private val inputBuffer: LinkedList<VideoFrame> = LinkedList()
    private val tag = "SyeVideoManager_P$playerNumber"
    private val logger = Logger2.configureTag(tag, LogCategories.LogCategory.Video)
    /**
     * Set by setResolution and cleared by the reset paths; while it is true, a newly bound surface
     * gets a decoder at once.
     */
    private var decodingStarted = false
    /**
     * Counts onReset callbacks since the last switch; onDecoderFinished compares it with the
     * number of sinks in the map.
     */
    private var endedDecoderCount = 0

    /**
     * Always records the track as current, but starts decoders only on the first call after a
     * reset; later calls just replace currentTrack and leave running sinks alone.
     */
    private fun setResolution(track: ISyeVideoTrack) {
        currentTrack = track
        if (!decodingStarted) {
            decodingStarted = true
            for (displaySurface in displaySurfaces) {
                startDecoder(track, displaySurface)
            }
        }
    }

    /**
     * Asynchronous: the sink is built only when the surface delivers an Android Surface through
     * the receiver, with the given track and the full track list.
     */
    private fun startDecoder(track: ISyeVideoTrack, displaySurface: DisplaySurface) {
        displaySurface.getAvailableSurface(object : DisplaySurface.SurfaceReceiver {
            override fun onSurfaceReady(surface: Surface) {
                Logger2.verbose(tag, "onSurface available")
                val videoDecoderSink: VideoDecoderSink
                try {
                    videoDecoderSink = SyeVideoDecoder(
                        track, tracks, surface, object : BaseVideoDecoderListener(displaySurface) {
                            override fun onVideoSizeChanged(width: Int, height: Int) {
                                displaySurface.onVideoStreamSizeChanged(width, height)
                                displaySurface.getListener()?.onVideoSizeChanged(width, height)
                            }

                            override fun onFrameRendered(localTimeMicros: Long) {
                                Logger2.verbose(
                                    tag,
                                    "decoding started at ${NativeSyeAPI.getLocalTimeMicros()} us"
                                )
                                displaySurface.getListener()?.onFrameRendered(localTimeMicros)
                            }

                            override fun onFrameDropped(localTimeMicros: Long) {
                                Logger2.verbose(
                                    tag,
                                    "first frame rendered at $localTimeMicros us"
                                )
                                displaySurface.getListener()?.onFrameDropped(localTimeMicros)
                            }

                            override fun onReset() {
                                Logger2.verbose(tag, "decoding ended")
                                onDecoderFinished()
                            }

                            override fun onError(error: String) {
                                Logger2.warn(tag, "decoder warning: $error")
                                displaySurface.getListener()?.onError(error)
                            }

                            override fun onWarning(warning: String?) {
                                Logger2.debug(tag, "decoder error: ${warning!!}")
                                displaySurface.getListener()?.onError(warning)
                            }
                        }, playerNumber
                    )
                    Logger2.verbose(tag, "decoder is configured")
                } catch (e: Exception) {
                    // Raised inside onSurfaceReady, so it reaches the caller of that callback, not
                    // the caller of startDecoder.
                    throw SyeException(e.message)
                }
                // Queueing the backlog and registering the sink in one block under the lock
                // queueFrame also holds means a frame arriving in between cannot be missed: it
                // lands either in the backlog or goes through the map.
                synchronized(inputBuffer) {
                    videoDecoderSink.queueFrames(inputBuffer)
                    decoders[displaySurface] = videoDecoderSink
                }
            }

            override fun onSurfaceLost() {
                Logger2.verbose(tag, "onSurfaceDestroyed")
                stopDecoder(displaySurface)
            }
        })
    }

    /**
     * Once the entry is removed, queueFrame no longer feeds this surface and onDecoderFinished
     * waits for one sink fewer.
     */
    private fun stopDecoder(displaySurface: DisplaySurface) {
        synchronized(this@VideoManager) {
            Logger2.verbose(tag, "stopDecoder")
            val decoder = decoders[displaySurface]
            decoder?.onStart()
            decoders.remove(displaySurface)
        }
    }

    /**
     * Stops all decoders and resets their surfaces
     */
    private fun resetDecoders() {
        synchronized(this@VideoManager) {
            decodingStarted = false
            // Keys are copied first because stopDecoder removes entries from the map; iterating
            // the live key set while removing would throw ConcurrentModificationException.
            val set: MutableSet<DisplaySurface> = HashSet(decoders.size)
            set.addAll(decoders.keys)
            for (displaySurface in set) {
                displaySurface.resetSurfaceReceiver()
                stopDecoder(displaySurface)
            }
            decoders.clear()
        }
    }

    /**
     * Removes old frames from the input buffer while guaranteed
     * to keep the first element to start with an IDR-frame.
     */
    private fun trimInputBuffer() {
        // Only queueFrame calls this, inside its inputBuffer lock. Example: F0 (IDR, past), F1
        // (past), F2 (IDR, past), F3 (future) gives i = 2 and idrIndex = 2, so F0 and F1 are
        // removed and F2 leads.
        val now = NativeSyeAPI.getLocalTimeMicros()
        val iterator = inputBuffer.iterator()
        var i = -1
        var idrIndex = -1
        while (iterator.hasNext()) {
            val frame = iterator.next()
            // Frames are taken to be in time order: the scan stops at the first frame not yet due,
            // and later frames are never inspected.
            if (frame.localTimeMicros >= now) {
                break
            }
            i++
            if (frame.isIDRFrame) {
                idrIndex = i
            }
        }
        // With no frames already due, i stays -1 and nothing is removed; if due frames contain no
        // IDR, the buffer is kept as it is.
        if (i >= 0) {
            if (idrIndex < 0) {
                Logger2.warn(tag, "old frames not starting with IDR, should not be possible")
            } else {
                for (n in 0 until idrIndex) {
                    inputBuffer.remove()
                }
                val peek = inputBuffer.peek()
                if (peek != null) {
                    if (!peek.isIDRFrame) {
                        Logger2.warn(tag, "isIDRFrame = false - should not happen")
                    }
                }
            }
        }
    }

    /**
     * Runs once per sink reset. With two sinks, the first reset only raises the count to 1; the
     * second makes it equal 2, and the switch proceeds.
     */
    private fun onDecoderFinished() {
        endedDecoderCount += 1
        if (endedDecoderCount == decoders.size) {
            endedDecoderCount = 0
            // This clears decodingStarted, so the setResolution call below starts decoders on
            // every surface.
            resetDecoders()
            // Without a pending track the sinks are torn down and nothing restarts. pendingTrack
            // is not cleared here.
            pendingTrack?.let { track ->
                synchronized(inputBuffer) {
                    val iterator = inputBuffer.iterator()
                    while (iterator.hasNext()) {
                        val videoFrame = iterator.next()
                        // Buffered frames of another codec are dropped so the new decoders'
                        // backlog holds only frames for the new track.
                        if (videoFrame.codec != SyeVideoTrackImpl.toCodec(track)) {
                            iterator.remove()
                        }
                    }
                }
                setResolution(track)
            }
        }
    }

    override fun getDisplaySurfaces(): MutableIterator<DisplaySurface> {
        // An iterator over the live set, not over a copy.
        return displaySurfaces.iterator()
    }

    @Synchronized
    override fun queueFrame(frame: VideoFrame) {
        // An undefined codec throws IllegalArgumentException before anything is buffered.
        require(VideoCodec.parseValue(frame.codec.value) != VideoCodec.Undefined) { "video sample type is undefined" }
        val nanoTime = System.nanoTime()

        synchronized(inputBuffer) {
            // Trimming before appending keeps the buffer starting at an IDR frame, so a sink
            // created later gets a decodable backlog.
            trimInputBuffer()
            inputBuffer.offer(frame)
            for (displaySurface in decoders.keys) {
                val decoder = decoders[displaySurface]
                // Every frame is buffered, but it is passed only to sinks whose speedMode equals
                // its codec.
                if (decoder != null && frame.codec == decoder.speedMode) {
                    decoder.queueFrame(frame)
                }
            }
        }
    }

    /**
     * Takes the surface out of service: resets its receiver, stops its decoder while decoding
     * runs, removes its listener and drops it from the set.
     */
    @Synchronized
    override fun addDisplaySurface(displaySurface: DisplaySurface) {
        Logger2.verbose(tag, "removeDisplaySurface")
        displaySurface.resetSurfaceReceiver()
        if (decodingStarted) {
            stopDecoder(displaySurface)
        }
        displaySurface.removeListener()
        displaySurfaces.remove(displaySurface)
    }

    @Synchronized
    override fun bindListener(
        surface: DisplaySurface,
        syeVideoDecoderListener: VideoDecoderListener,
    ) {
        Logger2.verbose(tag, "addDisplaySurface")
        surface.addListener(syeVideoDecoderListener)
        if (decodingStarted) {
            // currentTrack is set by setResolution before decodingStarted first turns true.
            startDecoder(currentTrack!!, surface)
        }
        displaySurfaces.add(surface)
    }

    /**
     * Same teardown as resetDecoders, but it also empties the frame buffer; currentTrack and
     * pendingTrack are left as they are.
     */
    @Synchronized
    override fun reset() {
        decodingStarted = false
        val set: MutableSet<DisplaySurface> = HashSet(decoders.size)
        set.addAll(decoders.keys)
        for (displaySurface in set) {
            displaySurface.resetSurfaceReceiver()
            stopDecoder(displaySurface)
        }
        synchronized(inputBuffer) {
            inputBuffer.clear()
        }
        decoders.clear()
    }

    override fun onVideoTrackChange(from: ISyeVideoTrack?, to: ISyeVideoTrack) {
        var shouldWaitForFinish = false
        // Tracks whose MIME types differ (ignoring case) cannot share a running decoder. The new
        // track is parked and every decoder is stopped, and the switch completes in
        // onDecoderFinished once all of them have reset. With no decoder in the map, nothing would
        // report a reset, so the switch is made at once.
        if (decodingStarted) {
            // With no current track, no MIME types are compared, shouldWaitForFinish stays false
            // and setResolution runs directly.
            currentTrack?.let { currentTrack ->
                val current = SyeVideoTrackImpl.toMimeType(currentTrack)!!
                val newTrack = SyeVideoTrackImpl.toMimeType(to)!!
                // Example: "video/avc" and "VIDEO/AVC" count as equal, so there is no wait; two
                // different MIME types force the wait.
                shouldWaitForFinish = !current.equals(newTrack, true)
            }
            if (shouldWaitForFinish && decoders.isEmpty()) {
                synchronized(displaySurfaces) {
                    for (displaySurface in displaySurfaces) {
                        displaySurface.resetSurfaceReceiver()
                    }
                }
                synchronized(inputBuffer) {
                    inputBuffer.removeAll { it.codec != SyeVideoTrackImpl.toCodec(to) }
                }
                // Cleared so that setResolution below starts decoders on every surface with the
                // new track.
                decodingStarted = false
                shouldWaitForFinish = false
            }
            if (shouldWaitForFinish) {
                // currentTrack keeps the old track until onDecoderFinished calls setResolution
                // with this one.
                pendingTrack = to
                if (currentTrack != null) {
                    for (sink in getDisplaySurfaces()) {
                        val decoder = decoders[sink]
                        decoder?.onStop()
                    }
                }
                // Returning skips setResolution; the switch finishes from the sinks' onReset
                // callbacks.
                return
            }
        }
        setResolution(to)
    }

    override fun onVideoTracks(syeVideoTrackList: List<ISyeVideoTrack>) {
        // An empty list clears the stored tracks but leaves tracksSupported as it was.
        if (syeVideoTrackList.isEmpty()) {
            tracks = ArrayList()
            return
        }

        // Codec mixing is allowed only when VideoDecoderUtil.isEnabled(); otherwise every entry
        // must share the first entry's codecName.
        var allowMixed = VideoDecoderUtil.isEnabled()
        if (!allowMixed) {
            val codecName = syeVideoTrackList[0].codecName
            allowMixed = !syeVideoTrackList.any { it.codecName != codecName }
        }

        tracksSupported = allowMixed
        // Example: [h264, hevc] with mixing disabled sets tracksSupported to false and throws
        // IllegalArgumentException, and tracks keeps its previous list.
        require(tracksSupported) { "track list unsupported" }
        tracks = syeVideoTrackList
    }
}
