package com.valvovik.sye.syeClient.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.closedCaptions.CaptionBlock
import com.valvovik.sye.syeClient.closedCaptions.CaptionPainter
import com.valvovik.sye.syeClient.closedCaptions.CaptionRenderTarget
import com.valvovik.sye.syeClient.closedCaptions.cea608.Cea608Painter
import com.valvovik.sye.syeClient.closedCaptions.cea708.Cea708Captions
import com.valvovik.sye.syeClient.closedCaptions.cea708.Cea708Painter

/**
 * A view which renders closed captions.
 */
open class SyeClosedCaptionView : View, CaptionRenderTarget {
    private val tag = "SyeClosedCaptionView"
    private lateinit var painter608: CaptionPainter
    private lateinit var painter708: CaptionPainter
    private var currentCaptions: CaptionBlock? = null
    /**
     * The view which is used as a base for rendering captions. Typically a surface or texture view.
     * Will be set by [BasicSyePlayerView] upon setup of the view.
     */
    private var videoClientView: View? = null

    constructor(context: Context) : this(context, null) {
        initPainters(context)
    }

    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPainters(context)
    }

    private fun initPainters(context: Context) {
        painter608 = Cea608Painter(this)
        painter708 = Cea708Painter(this)
        // Makes sure onDraw runs for this view.
        setWillNotDraw(false)
    }

    /**
     * Erases any text that is currently shown
     */
    fun clearText() {
        // render and clearText may run off the UI thread. The lock shared with onDraw keeps
        // currentCaptions from changing mid-draw, and postInvalidate may be called from any
        // thread.
        synchronized(this) {
            currentCaptions = null
            postInvalidate()
        }
    }

    /**
     * Draws closed caption texts on top of the whole view.
     */
    override fun onDraw(canvas: Canvas) {
        synchronized(this) {
            val captionsToRender = currentCaptions

            if (captionsToRender != null) {

                if (captionsToRender.type == CCType.NTSCC) {
                    captionsToRender.captions.forEach {
                        painter608.draw(it, canvas)
                    }
                } else if (captionsToRender.type == CCType.DTVCC && videoClientView != null) {
                    // This is reached only after setVideoClientView has run, so DTVCC captions are
                    // not drawn before that.
                    val videoView = checkNotNull(videoClientView)

                    for (display in (captionsToRender as Cea708Captions).frames) {
                        /**
                         * Only render captions whose base dimensions match the current video view.
                         */
                        val matchingBaseSizesExcludingPlaybackRate =
                                display.baseHeight == videoView.height &&
                                        display.baseWidth == videoView.width

                        // captions with a base width of zero are drawn in every view.
                        val isDontCare = display.baseWidth == 0

                        // For example, a frame with base 1280x720 is drawn only while the video
                        // view measures exactly 1280x720 pixels. Several matching frames are drawn
                        // in turn.
                        if (matchingBaseSizesExcludingPlaybackRate || isDontCare) {
                            (painter708 as Cea708Painter).drawWindows(display.windows, canvas)
                        }
                    }
                }

            }
        }
    }

    /**
     * Stores NTSC and DTV closed captions for drawing and requests a redraw.
     */
    override fun render(captions: CaptionBlock) {
        synchronized(this) {
            // Other caption types are ignored, and the previous block stays shown.
            if (captions.type == CCType.NTSCC || captions.type == CCType.DTVCC) {
                // Only the latest block is kept, and it replaces the previous one rather than
                // adding to it.
                currentCaptions = captions
                postInvalidate()
            }
        }
    }

    /**
     * See [videoClientView]
     */
    fun setVideoClientView(v: View) {
        videoClientView = v
    }

}
