package com.amazon.avod.playback.smoothstream.diagnostics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Provides a transparent surface to draw graphs for degugging purposes.
 *
 */
class GraphSurfaceView extends ImageView implements DiagnosticUpdateListener {
    /**
     * returns the diagnostics config that can be overwritten for testing purposes.
     */
    private final DebugGraphViewConfig mDebugGraphViewConfig;

    /**
     * These same instances are added to mGraphList in init, so setAxisScaleForBandWidth changes
     * the plotter that is drawn.
     */
    private final BandwidthGraphPlotter mBandwidthPlotter;
    private final BufferGraphPlotter mBufferPlotter;

    /**
     * List of graphs to draw onto the surface.
     */
    private final List<GraphPlotter> mGraphList = Lists.newArrayList();

    /**
     * Null until init runs. diagnosticDataUpdated locks and draws on it, so an update before init
     * throws NullPointerException.
     */
    private Canvas mCanvas;

    public GraphSurfaceView(final Context context) {
        this(context, new BandwidthGraphPlotter(), new BufferGraphPlotter(), DebugGraphViewConfig.INSTANCE);
    }

    @VisibleForTesting
    GraphSurfaceView(@Nonnull final Context context, @Nonnull final BandwidthGraphPlotter bandwidthPlotter,
                     @Nonnull final BufferGraphPlotter bufferPlotter, @Nonnull final DebugGraphViewConfig debugGraphViewConfig) {
        super(context);
        mBandwidthPlotter = Preconditions.checkNotNull(bandwidthPlotter, "bandwidthPlotter");
        mBufferPlotter = Preconditions.checkNotNull(bufferPlotter, "bufferPlotter");
        mDebugGraphViewConfig = Preconditions.checkNotNull(debugGraphViewConfig, "debugGraphViewConfig");
    }

    /**
     * The whole bitmap is cleared with PorterDuff CLEAR first. Without it, each frame would draw
     * over the previous one.
     */
    private void drawLoop(final Canvas canvas, final DiagnosticDataCollector diagnosticMetadata) {

        // clear the area before drawing.  We can't set it to a color or matrix, or SrcAtop, or
        // lighten, or darken..
        // Might help: http://www.codeproject.com/Articles/183061/Alpha-Blending-in-Android
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        /**
         * Iterate through the diagnostics data sequences and draw each one we have added to the
         * list of graphs.
         */
        for (final GraphPlotter graph : mGraphList) {
            // Drawn in list order: bandwidth first, then buffer.
            graph.draw(canvas, diagnosticMetadata);
        }
    }

    /**
     * Draws the diagnostic data that are being collected by the data/event controller
     * onto the game surface.
     * @param dataCollector diagnostic data collector object.
     */
    @Override
    public void diagnosticDataUpdated(@Nonnull final DiagnosticDataCollector dataCollector) {
        Preconditions.checkNotNull(dataCollector, "collector");

            // The lock on the shared canvas serializes concurrent updates drawing into the same
            // bitmap.
            synchronized (mCanvas) {
                drawLoop(mCanvas, dataCollector);

                // Draw the canvas (usually done in update)
                invalidate(); // Good explanation of dead vs active threads + UI update:
                // http://stackoverflow.com/questions/11705310/running-and-updating-android-canvas-line-by-line
            }
    }

    /**
     * Initializes the GraphSurfaceView as well as the plotters.
     * @param width the width of the {@link GraphSurfaceView} object
     * @param height the height of the {@link GraphSurfaceView} object
     * @param isCompact a flag that indicates whether the graph is to be rendered in compact mode
     *                  or not.
     */
    public void init(final int width, final int height, final boolean isCompact) {
        final int alpha = 0; // transparency: 0 = transparent, 255 = opaque
        // Alpha 0 applies to the image content only. The graphs live in the background bitmap and
        // stay visible.
        this.setImageAlpha(alpha);

        // Split the view into two 'strips,' one for the bandwidth graph and the other for the
        // buffer graph:
        // - The top strip will be used to plot the bandwidth in kilobits per second.
        // - The bottom strip will be used to plot the buffer in seconds.
        final float viewLeft, viewTop, strip1Height, strip2Height, viewRight;

        // Compact mode takes every offset and size, including width, as fractions from the config.
        // Regular mode uses the full view width.
        if (isCompact) {
            viewLeft = width * mDebugGraphViewConfig.getCompactViewStartXOffset();
            viewTop = height * mDebugGraphViewConfig.getCompactViewStartYOffset();
            strip1Height = height * mDebugGraphViewConfig.getCompactBandwidthGraphHeightFactor();
            strip2Height = height * mDebugGraphViewConfig.getCompactBufferGraphHeightFactor();
            viewRight = width * mDebugGraphViewConfig.getCompactViewGraphWidthFactor();
        } else {
            viewLeft = width * mDebugGraphViewConfig.getRegularViewStartXOffset();
            viewTop = height * mDebugGraphViewConfig.getRegularViewStartYOffset();
            strip1Height = height * mDebugGraphViewConfig.getRegularBandwidthGraphHeightFactor();
            strip2Height = height * mDebugGraphViewConfig.getRegularBufferGraphHeightFactor();
            viewRight = width;
        }

        // Strips stack upward from viewTop. For example, viewTop 900, strip1 300 and strip2 200
        // give bandwidth from 900 to 600 and buffer from 600 to 400.
        mBandwidthPlotter.init(new PointF(viewLeft, viewTop), new PointF(viewLeft + viewRight, viewTop - strip1Height), isCompact);
        mBufferPlotter.init(new PointF(viewLeft, viewTop - strip1Height), new PointF(viewRight + viewLeft, viewTop - strip1Height - strip2Height), isCompact);

        // Append the individual plotters to the list so they are drawn when calling drawLoop.
        mGraphList.add(mBandwidthPlotter);
        // The list is never cleared, so each init call appends both plotters again.
        mGraphList.add(mBufferPlotter);

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // DENSITY_NONE keeps the bitmap from being density-scaled, so plot coordinates map
        // one-to-one to view pixels.
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        mCanvas = new Canvas(bitmap);
        // Set as the background, not the image, so setImageAlpha(0) above does not hide the
        // graphs.
        GraphSurfaceView.this.setBackground(new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * Sets the scale for bandwidth axis (in kbps).
     *
     * @param newScale Desired scale to use in the Bandwidth axis.
     */
    public void setAxisScaleForBandWidth(final DiagnosticsController.BandwidthScale newScale) {
        mBandwidthPlotter.setAxisScale(newScale);
    }
}
