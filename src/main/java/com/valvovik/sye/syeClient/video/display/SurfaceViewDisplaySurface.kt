/*
 * Adapts a SurfaceView to DisplaySurface. It registers itself as the holder callback, hands the
 * Surface to a single receiver once the surface is valid, and letterboxes the view to the stream's
 * aspect ratio. A receiver set through getAvailableSurface gets the surface at once if it is
 * already valid, otherwise from surfaceCreated; surfaceDestroyed reports the loss and drops the
 * receiver. Three sizes are tracked: the stream size from the decoder, the surface size from the
 * holder, and the view size chosen by layout.
 */
package com.valvovik.sye.syeClient.video.display

import android.os.Handler
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.valvovik.sye.syeClient.logging.Logger2
import com.valvovik.sye.syeClient.util.LogCategories
import com.valvovik.sye.syeClient.video.codec.VideoDecoderListener
import com.valvovik.sye.syeClient.video.display.DisplaySurface.SurfaceReceiver

internal class SurfaceViewDisplaySurface(private val surfaceView: SurfaceView) :
    SurfaceHolder.Callback, DisplaySurface {
    private var surfaceReceiver: SurfaceReceiver? = null
    private var listener: VideoDecoderListener? = null
    private val tag: String
    private val logger: Logger2

    /**
     * Nothing in this class changes this, so it stays true.
     */
    private var newRendererMode: Boolean = true
    private val streamSize: MutableResolution
    private val surfaceSize: MutableResolution
    private val viewSize: MutableResolution

    // Resizes the view to the stream's aspect ratio within the surface, centered
    private fun updateLayout() {
        // Layout runs on the view's handler thread. The handler is null while the view is
        // detached, and in that case the update is skipped.
        surfaceView.handler?.post {
            val h = surfaceSize.height
            val w = surfaceSize.width
            val svw = streamSize.width
            val svh = streamSize.height
            val newWidth: Int
            val newHeight: Int

            if (streamSize.isValid()) {
                // The ratio is height over width; stream 1280x720 gives 0.5625. On a 1080x1920
                // surface, 1080*0.5625=607 is below 1920, so the view becomes 1080x607.
                val lAR = svh.toDouble() / svw
                if (h > (w * lAR).toInt()) {
                    newWidth = w
                    newHeight = (w * lAR).toInt()
                } else {
                    // fit to the surface height
                    newHeight = h
                    // On a 1920x1080 surface with ratio 0.5625, 1920*0.5625=1080 is not below
                    // 1080, so the height is 1080 and the width is 1080/0.5625=1920.
                    newWidth = (h / lAR).toInt()
                }
            } else {
                // no valid stream size: use the whole surface
                newWidth = w
                newHeight = h
            }
            // left and top are used only in the log line below.
            val left = (w - newWidth) / 2
            val top = (h - newHeight) / 2
            logger.verbose(
                tag, "updateLayout: streamRes=" + svw + "x" + svh + " screen=" + w + "x" + h
                        + " newView=" + newWidth + "x" + newHeight + " offset=" + left + "," + top
                        + " viewLR=" + surfaceView.left + "," + surfaceView.top
            )
            // viewSize is set before the params change, so when surfaceChanged reports the new
            // size it matches and no second relayout follows.
            viewSize.setSize(newWidth, newHeight)

            val lp = surfaceView.layoutParams
            lp.width = newWidth
            lp.height = newHeight
            // Reassigning the params makes the view request a new layout.
            surfaceView.setLayoutParams(lp)
        }
    }

    private fun updateSurfaceSize(surfaceView: SurfaceView) {
        val w = surfaceView.width
        val h = surfaceView.height
        // Enables the view's own drawing, then seeds both the surface and view sizes from the
        // view's current dimensions.
        surfaceView.setWillNotDraw(false)
        surfaceSize.setSize(w, h)
        viewSize.setSize(w, h)
    }

    override fun addListener(listener: VideoDecoderListener) {
        this.listener = listener
    }

    override fun removeListener() {
        this.listener = null
    }

    /**
     * Synchronized with surfaceCreated and surfaceDestroyed so the receiver is not replaced while
     * they are using it.
     */
    @Synchronized
    override fun getAvailableSurface(receiver: SurfaceReceiver) {
        surfaceReceiver = receiver
        val holder = surfaceView.holder
        val surface = holder.surface
        if (surface != null && surface.isValid) {
            logger.verbose(tag, "getAvailable surface ok")
            // The receiver stays stored, so a later surfaceCreated will call onSurfaceReady on it
            // again.
            surfaceReceiver!!.onSurfaceReady(surface)
        } else {
            // Otherwise the receiver waits for surfaceCreated.
            logger.verbose(tag, "getAvailable surface first returns " + if (surface != null) surface.isValid else "null")
        }
    }

    @Synchronized
    override fun resetSurfaceReceiver() {
        surfaceReceiver = null
    }

    override fun getContainingView(): View {
        return surfaceView
    }

    override fun getListener(): VideoDecoderListener? {
        return listener
    }

    override fun getResolution(): VideoResolution2 {
        return MutableResolution(viewSize)
    }

    override fun isNewRendererMode(): Boolean {
        logger.verbose(tag, "isNewRendererMode = $newRendererMode")
        return newRendererMode
    }

    override fun onVideoStreamSizeChanged(width: Int, height: Int) {
        logger.verbose(tag, "onVideoStreamSizeChanged = " + width + "x" + height)
        // Until a valid stream size arrives, updateLayout makes the view fill the whole surface.
        streamSize.setSize(width, height)
        updateLayout()
    }

    companion object {
        /**
         * Shared counter that numbers each instance's tag, starting at 1.
         */
        private var instanceCount = 1
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        synchronized(this) {
            // Sizes are read from the view before the receiver gets the new surface.
            updateSurfaceSize(surfaceView)

            if (surfaceReceiver != null) {
                logger.verbose(tag, "getAvailable surface async ok")
                surfaceReceiver!!.onSurfaceReady(holder.surface)
            }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // The check is against the last laid-out view size, so the resize that updateLayout itself
        // causes does not trigger another layout.
        if (!viewSize.matchesSize(width, height)) {
            logger.verbose(
                tag, ("surfaceChanged "
                        + width + "x" + height + " need update was=" + viewSize.width + "x" + viewSize.height)
            )
            surfaceSize.setSize(width, height) // Update surface immediately, but not the view
            updateLayout()
        } else {
            logger.verbose(tag, "surfaceChanged no update " + width + "x" + height)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        synchronized(this) {
            logger.verbose(tag, "surfaceDestroyed")
            // The receiver is dropped after onSurfaceLost, so a decoder must call
            // getAvailableSurface again to get the next surface.
            if (surfaceReceiver != null) surfaceReceiver!!.onSurfaceLost()
            surfaceReceiver = null
        }
    }

    init {
        tag = "SurfaceViewDisplaySurf_" + instanceCount++
        logger = Logger2.factory.configureTag(tag, LogCategories.LogCategory.Video)

        streamSize = MutableResolution()
        surfaceSize = MutableResolution()
        viewSize = MutableResolution()

        // Registers for holder callbacks, then reads sizes at once if the surface already exists,
        // because surfaceCreated may already have fired.
        surfaceView.holder.addCallback(this)
        if ((surfaceView.holder.surface != null) && surfaceView.holder.surface.isValid) {
            updateSurfaceSize(surfaceView)
        }
    }
}
