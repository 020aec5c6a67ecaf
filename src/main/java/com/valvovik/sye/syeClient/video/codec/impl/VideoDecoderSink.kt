/*
 * Internal sink a decoder feeds: it is started, given frames one at a time or as a queue, then
 * stopped, and it exposes a VideoCodec value.
 */
package com.valvovik.sye.syeClient.video.codec.impl

import com.valvovik.sye.syeClient.generated.VideoFrame
import com.valvovik.sye.syeClient.generated.enums.VideoCodec
import java.util.Queue

internal interface VideoDecoderSink {
    fun onStart()
    fun queueFrame(frame: VideoFrame)
    fun queueFrames(frames: Queue<VideoFrame>)
    fun onStop()
    val speedMode: VideoCodec
}
