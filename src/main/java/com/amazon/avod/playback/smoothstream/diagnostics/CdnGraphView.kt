package com.amazon.avod.playback.smoothstream.diagnostics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import com.google.common.annotations.VisibleForTesting
import com.google.common.base.Preconditions
import android.widget.ImageView

/**
 * A transparent [ImageView] which draws bitmap CdnSelectionGraph graph.
 */
class CdnGraphView @VisibleForTesting constructor(
    context: Context,
    private val mCdnPlotter: CdnGraphPlotter
) : ImageView(context), DiagnosticUpdateListener {
    /**
     * Assigned only by init, so init must run before any update, or diagnosticDataUpdated throws
     * on first access.
     */
    private lateinit var mCanvas: Canvas

    constructor(context: Context) : this(context, CdnGraphPlotter())

    private fun draw(canvas: Canvas, dataCollector: DiagnosticDataCollector) {
        // Clearing to transparent first stops each plot from stacking on top of the previous one
        // in the same bitmap.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        mCdnPlotter.draw(canvas, dataCollector)
    }

    /**
     * Updates graph state and redraw [ImageView].
     *
     * @param collector contains diagnostic data
     */
    override fun diagnosticDataUpdated(collector: DiagnosticDataCollector) {
        Preconditions.checkNotNull(collector, "collector")
        // The canvas doubles as the lock, so draws into the shared bitmap never overlap.
        synchronized(mCanvas) {
            draw(mCanvas, collector)
            invalidate()
        }
    }

    /**
     * Initializes [CdnGraphPlotter], [Canvas] and [Bitmap].
     */
    fun init(screenWidth: Int, screenHeight: Int) {
        // Set this view to be invisible.
        imageAlpha = 0

        // Set up the Plotter for performing the data plotting
        val streamingPlotOffsetX = screenWidth - CDN_PLOT_RIGHT_MARGIN
        // Screen Y grows downward, so the top edge is the origin minus the height. For 1920x1080:
        // bottom-left (1198, 1069.2), top-right (1870, 691.2).
        val streamingPlotOffsetY = screenHeight * CDN_PLOT_Y_ORIGIN_FACTOR
        mCdnPlotter.init(
            PointF(
                streamingPlotOffsetX - screenWidth * CDN_PLOT_WIDTH_RATIO,
                streamingPlotOffsetY
            ),
            PointF(
                streamingPlotOffsetX,
                streamingPlotOffsetY - screenHeight * CDN_PLOT_HEIGHT_RATIO
            ),
            false
        )

        // Create a bitmap with transparent pixels to clear the pixels in the canvas.
        val plotBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888)
        // Without density scaling, one bitmap pixel maps to one screen pixel, matching the
        // screen-sized coordinates above.
        plotBitmap.density = Bitmap.DENSITY_NONE
        mCanvas = Canvas(plotBitmap)
        // The plot is shown through the background, which imageAlpha leaves unaffected.
        background = BitmapDrawable(resources, plotBitmap)
    }

    companion object {
        /**
         * These variables define the graph plot region relative to the screen dimension. The plot is
         * defined by
         * - X: starting point (Bottom Left), end point (Bottom Right)
         * - Y: starting point (Bottom Left), end point (Top Left)
         * Currently, the Plot is the bottom right section of the screen.
         */
        private const val CDN_PLOT_Y_ORIGIN_FACTOR = 0.99f
        private const val CDN_PLOT_RIGHT_MARGIN = 50f
        private const val CDN_PLOT_WIDTH_RATIO = 0.35f
        private const val CDN_PLOT_HEIGHT_RATIO = 0.35f
    }
}
