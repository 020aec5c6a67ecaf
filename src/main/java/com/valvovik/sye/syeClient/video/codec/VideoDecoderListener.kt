/*
 * Callbacks a video decoder sends about size changes, rendered or dropped frames, errors, warnings
 * and resets.
 */
package com.valvovik.sye.syeClient.video.codec

interface VideoDecoderListener {
    fun onVideoSizeChanged(width: Int, height: Int)
    fun onFrameRendered(timestamp: Long)
    fun onError(msg: String)
    fun onFrameDropped(pts: Long)
    fun onWarning(msg: String?)
    fun onReset()
}
