/*
 * Contract between a video decoder and a display target. The decoder registers a listener,
 * requests a Surface through a receiver that is told when it is ready or lost, and reports stream
 * size changes so the display can lay itself out again.
 */
package com.valvovik.sye.syeClient.video.display

import android.view.Surface
import android.view.View
import com.valvovik.sye.syeClient.video.codec.VideoDecoderListener

interface DisplaySurface {
    fun addListener(vdl: VideoDecoderListener)
    fun removeListener()

    interface SurfaceReceiver {
        fun onSurfaceReady(surface: Surface)
        fun onSurfaceLost()
    }

    fun getAvailableSurface(receiver: SurfaceReceiver)
    fun resetSurfaceReceiver()
    fun getContainingView(): View
    fun getListener(): VideoDecoderListener?
    fun onVideoStreamSizeChanged(width: Int, height: Int)
    fun isNewRendererMode(): Boolean
    fun getResolution(): VideoResolution2
}
