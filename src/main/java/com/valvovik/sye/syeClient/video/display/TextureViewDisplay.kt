/*
 * Shows video on a TextureView by handing a Surface built from its SurfaceTexture to a receiver,
 * and scales the view so the stream fits inside it. getAvailableSurface installs a listener that
 * rescales on size changes and releases the Surface on destroy. If the texture already exists, the
 * Surface is delivered at once. Otherwise a SurfaceAvailableListener wraps that listener, delivers
 * the Surface on the first availability callback, then puts the wrapped listener back.
 * onVideoStreamSizeChanged stores the stream size and posts a new transform to the view's handler.
 */
package com.valvovik.sye.syeClient.video.display

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.view.View
import com.valvovik.sye.syeClient.logging.Logger2
import com.valvovik.sye.syeClient.util.LogCategories
import com.valvovik.sye.syeClient.video.codec.VideoDecoderListener

class TextureViewDisplay(private val textureView: TextureView) : DisplaySurface {
    private var listener: VideoDecoderListener? = null
    private val logger = Logger2.configureTag("TextureViewDisplaySurf", LogCategories.LogCategory.Video)
    private var newRendererMode = true
    private var surface: Surface? = null
    /**
     * The stream size starts at 1 so a transform computed before the first size report divides by
     * 1, not 0.
     */
    private var videoWidth = 1
    private var videoHeight = 1

    private fun createSurface(texture: SurfaceTexture): Surface {
        // Any earlier Surface still valid is released first, so only the newest one is kept.
        surface?.run { if (isValid) release() }
        surface = Surface(texture)
        return surface!!
    }

    private fun updateTransform() {
        // The handler is null while the view is detached, and then no transform is applied.
        textureView.handler?.post {
            val streamWidth = videoWidth.toFloat()
            val streamHeight = videoHeight.toFloat()
            val scaleX = textureView.width / streamWidth
            val scaleY = textureView.height / streamHeight
            // For a 1920x1080 view and a 640x480 stream, scaleX is 3 and scaleY is 2.25, so scale
            // is 2.25, giving x scale 0.75, y scale 1 and x shift 640*0.75/2 = 240, which centres
            // a 1440-wide picture.
            val scale = Math.min(scaleX, scaleY)
            // Fit the video inside the view keeping its aspect ratio, centred
            val transform = ViewTransforms.ViewTransform(
                scale / scaleX,
                scale / scaleY,
                streamWidth * (scaleX - scale) / 2.0f,
                (scaleY - scale) * streamHeight / 2.0f
            )
            val matrix = Matrix()

            // Scaling comes first and the shift is applied after it, so the shift is in view
            // pixels.
            matrix.setScale(transform.scaleX, transform.scaleY)
            matrix.postTranslate(transform.translateX, transform.translateY)

            textureView.setTransform(matrix)
        }
    }

    override fun addListener(listener: VideoDecoderListener) {
        this.listener = listener
    }

    override fun getAvailableSurface(surfaceReceiver: DisplaySurface.SurfaceReceiver) {
        textureView.setSurfaceTextureListener(object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {}

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                updateTransform()
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // The receiver is told first, then the Surface created from this texture is
                // released here; returning true lets the TextureView release the SurfaceTexture.
                surfaceReceiver.onSurfaceLost()
                this@TextureViewDisplay.surface?.run { if (isValid) release() }
                this@TextureViewDisplay.surface = null
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        })
        // isAvailable means surfaceTexture is set, which the non-null assertion relies on.
        if (textureView.isAvailable) {
            val texture: SurfaceTexture = textureView.surfaceTexture!!
            surfaceReceiver.onSurfaceReady(createSurface(texture))
        } else {
            // This replaces the listener set just above, which the wrapper captures as its
            // delegate.
            textureView.surfaceTextureListener = SurfaceAvailableListener(surfaceReceiver, textureView)
        }
    }

    override fun getContainingView(): View {
        return textureView
    }

    override fun getListener(): VideoDecoderListener? {
        return listener
    }

    /**
     * Reports the view's size, not the stream's, as a new object on each call.
     */
    override fun getResolution(): VideoResolution2 {
        val res = MutableResolution()
        res.setSize(textureView.width, textureView.height)
        return res
    }

    override fun isNewRendererMode(): Boolean {
        Logger2.verbose("TextureViewDisplaySurf", "isNewRendererMode = $newRendererMode")
        return newRendererMode
    }

    override fun onVideoStreamSizeChanged(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        updateTransform()
    }

    override fun removeListener() {
        listener = null
    }

    override fun resetSurfaceReceiver() {
        // Do nothing
    }

    private abstract inner class DelegatingSurfaceTextureListener(private val textureView: TextureView) :
        TextureView.SurfaceTextureListener {
        /**
         * Captured when the wrapper is built, so it is whichever listener was installed just
         * before.
         */
        private val delegate: TextureView.SurfaceTextureListener? = textureView.surfaceTextureListener

        protected abstract fun onSurfaceTextureReady(surfaceTexture: SurfaceTexture)

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            onSurfaceTextureReady(surface)
            // Restoring the delegate makes this wrapper act only on the first availability
            // callback.
            textureView.surfaceTextureListener = delegate
            delegate?.onSurfaceTextureAvailable(surface, width, height)
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            if (delegate != null) {
                delegate.onSurfaceTextureSizeChanged(surface, width, height)
            }
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            // With no delegate this returns false, so the TextureView does not release the
            // SurfaceTexture itself.
            return delegate != null && delegate.onSurfaceTextureDestroyed(surface)
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            delegate?.onSurfaceTextureUpdated(surface)
        }
    }

    private inner class SurfaceAvailableListener(
        private val surfaceReceiver: DisplaySurface.SurfaceReceiver,
        textureView: TextureView
    ) : DelegatingSurfaceTextureListener(textureView) {
        override fun onSurfaceTextureReady(surfaceTexture: SurfaceTexture) {
            surfaceReceiver.onSurfaceReady(createSurface(surfaceTexture))
        }
    }
}
