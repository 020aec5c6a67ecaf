package com.valvovik.sye.syeClient.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.valvovik.sye.syeClient.logging.Logger2
import com.valvovik.sye.syeClient.util.LogCategories.LogCategory
import com.valvovik.sye.syeClient.video.codec.VideoDecoderListener
import com.valvovik.sye.syeClient.video.display.DisplaySurface
import com.valvovik.sye.syeClient.video.display.MutableResolution
import com.valvovik.sye.syeClient.video.display.VideoResolution2

class SyeVideoSurfaceView : SurfaceView, DisplaySurface {

    private val tag = SyeVideoSurfaceView::class.java.name
    private val logger = Logger2.configureTag(tag, LogCategory.Video)
    /**
     * Defaults to true and changes only through setUseNewRenderer; isNewRendererMode reports it.
     */
    private var useNewRenderer = true

    /**
     * Set only by onVideoStreamSizeChanged; onMeasure reads it to get the video aspect ratio.
     */
    private val videoSize = MutableResolution()
    private val surfaceSize = MutableResolution()
    /**
     * Holds the last size chosen by onMeasure or taken in surfaceCreated; surfaceChanged compares
     * against it, and getResolution hands out a new MutableResolution built from it.
     */
    private val resolution = MutableResolution()

    private var listener: VideoDecoderListener? = null


    constructor(context: Context) : super(context) {
        setupSurfaceCallbacks()
    }


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupSurfaceCallbacks()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupSurfaceCallbacks()
    }

    private fun setupSurfaceCallbacks() {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // This compares against the measured size, not surfaceSize, so a surfaceChanged
                // that reports the size onMeasure just chose does not start another redraw and
                // layout pass.
                if (!resolution.matchesSize(width, height)) {
                    logger.verbose(tag, "surfaceChanged ${width}x$height need update was=${resolution.width}x${resolution.height}")
                    surfaceSize.setSize(width, height)
                    requestRedraw()
                } else {
                    logger.verbose(tag, "surfaceChanged no update ${width}x$height")
                }
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                val w = this@SyeVideoSurfaceView.width
                val h = this@SyeVideoSurfaceView.height

                logger.verbose(tag, "surfaceCreated ${w}x$h")
                // SurfaceView normally skips drawing; clearing this flag lets the invalidate in
                // requestRedraw lead to a draw.
                setWillNotDraw(false)

                surfaceSize.setSize(w, h)
                resolution.setSize(w, h)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }
        })
    }

    private fun requestRedraw() {
        // Posting runs invalidate and requestLayout on the view's handler thread; when the view is
        // not attached, handler is null and nothing is scheduled.
        handler?.post(object : Runnable {
            override fun run() {
                invalidate()
                requestLayout()
            }
        })
    }

    override fun addListener(listener: VideoDecoderListener) {
        this.listener = listener
    }

    override fun getAvailableSurface(surfaceReceiver: DisplaySurface.SurfaceReceiver) {

        val sh = holder
        val latchedSurface = sh.surface
        // The == true check also covers a null surface, which then takes the wait-for-creation
        // path.
        if (latchedSurface?.isValid == true) {
            logger.verbose(tag, "getAvailable surface ok")
            surfaceReceiver.onSurfaceReady(latchedSurface)
        } else {
            logger.verbose(tag, "getAvailable surface first returns ${latchedSurface?.isValid}")
            // This callback removes itself on the first surfaceCreated, so the receiver gets the
            // new surface only once.
            sh.addCallback(object : SurfaceHolder.Callback {

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                }

                override fun surfaceCreated(holder: SurfaceHolder) {
                    logger.verbose(tag, "getAvailable surface async ok")
                    holder.removeCallback(this)
                    surfaceReceiver.onSurfaceReady(holder.surface)
                }

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                }
            })
        }
    }

    override fun getContainingView(): View {
        return this
    }

    override fun getListener(): VideoDecoderListener? {
        return listener
    }

    override fun getResolution(): VideoResolution2 {
        // Returns a new MutableResolution built from the field rather than the field itself.
        return MutableResolution(resolution)
    }

    override fun isNewRendererMode(): Boolean {
        logger.verbose(tag, "isNewRendererMode = $useNewRenderer")
        return useNewRenderer
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var newW = MeasureSpec.getSize(widthMeasureSpec)
        var newH = MeasureSpec.getSize(heightMeasureSpec)

        // A zero dimension becomes 1, so before any stream size is known the ratio is 1 and the
        // view is fitted as a square.
        val w = videoSize.width.takeIf { it != 0 } ?: 1
        val h = videoSize.height.takeIf { it != 0 } ?: 1
        val videoRatio = w.toDouble() / h

        /* Set the window size to one matching the video aspect ratio */
        if (newH > (newW / videoRatio).toInt()) {
            newH = (newW / videoRatio).toInt()
        } else {
            newW = (newH * videoRatio).toInt()
        }

        val w2spec = MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY)
        val h2spec = MeasureSpec.makeMeasureSpec(newH, MeasureSpec.EXACTLY)
        // The fitted size is recorded on every measure pass, so surfaceChanged can tell whether
        // the surface already matches it.
        resolution.setSize(newW, newH)

        // Measuring again with EXACTLY specs makes the fitted size the measured dimensions,
        // replacing the result of the first super call.
        super.onMeasure(w2spec, h2spec)
    }

    override fun onVideoStreamSizeChanged(width: Int, height: Int) {
        logger.verbose(tag, "onVideoStreamSizeChanged = ${width}x$height")
        videoSize.setSize(width, height)
        // A new stream size changes the ratio used by onMeasure, so a layout pass is requested.
        requestRedraw()
    }

    override fun removeListener() {
        listener = null
    }

    override fun resetSurfaceReceiver() {
    }

    fun setUseNewRenderer(isNewRenderer: Boolean) {
        useNewRenderer = isNewRenderer
    }


}
