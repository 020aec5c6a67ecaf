/*
 * Contract for a component that learns the video tracks and track switches, queues video frames,
 * keeps display surfaces, binds decoder listeners to them, and can be reset.
 */
package com.valvovik.sye.syeClient.video.decoder

import com.valvovik.sye.syeClient.generated.VideoFrame
import com.valvovik.sye.syeClient.video.ISyeVideoTrack
import com.valvovik.sye.syeClient.video.codec.VideoDecoderListener
import com.valvovik.sye.syeClient.video.display.DisplaySurface

interface VideoTrackManager {
    fun onVideoTracks(videoTracks: List<ISyeVideoTrack>)
    fun onVideoTrackChange(from: ISyeVideoTrack?, to: ISyeVideoTrack)
    fun queueFrame(videoFrame: VideoFrame)
    fun getDisplaySurfaces(): Iterator<DisplaySurface>
    fun addDisplaySurface(displaySurface: DisplaySurface)
    fun bindListener(displaySurface: DisplaySurface, listener: VideoDecoderListener)
    fun reset()
}
