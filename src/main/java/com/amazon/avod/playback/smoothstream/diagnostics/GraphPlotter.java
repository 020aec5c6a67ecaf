package com.amazon.avod.playback.smoothstream.diagnostics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.amazon.avod.media.TimeSpan;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Graph plotter base class. This class contains all the common functionality used to create the
 * default diagnostic graphs available throughout the rendered video view.
 * <p>Note that any sub classes of this are packaged private so as to encourage usage through
 * the {@link DiagnosticDataCollector}
 */
public abstract class GraphPlotter {
    /** Graph length is in milliseconds. */
    protected static final long GRAPH_SIZE_MS = 300000L; // 5 minutes.
    /** Last point margin in milliseconds. */
    protected static final long LAST_POINT_MARGIN_MS = 30000L; // 30 seconds
    /** Left Axis margin. */
    protected static final int LEFT_AXIS_MARGIN = 50;
    /** Right Axis margin. */
    protected static final int RIGHT_AXIS_MARIN = 0;
    /**
     * Number of data labels in the graph.
     * num_tics = NUM_LABELS - 1{@literal Note: }we have a mark that goes off the chart
     */
    protected static final int NUM_LABELS = 10;
    /** The proportion of the image height to use for medium strokes. */
    private static final float MEDIUM_STROKE_WIDTH_RATIO = 0.005f;

    /**
     * The main paint used to plot the axis. We also use it to draw line segments for all of the
     * graphs (bandwidth, buffering, etc). The line segments are a different color than the axis.
     */
    protected Paint mAxisPaint = null;

    /** The paint used to do calculations and draw the text labels for the X-axis. */
    protected Paint mXAxisTextPaint = null;

    /**
     * The paint used to do calculations and draw the text labels for the Y-axis. We need this,
     * mainly because we cannot reuse an existing paint, temporarily, while it's text align isn't
     * Align.RIGHT. That causes the right justification to be calculated incorrect.
     */
    protected Paint mYAxisTextPaint = null;

    /**
     * Light gray axis paint, only to be used for plotting the tics on the graph for data points.
     */
    protected Paint mLightAxisPaint = null;

    /** Point location of origin. */
    protected PointF mOrigin;

    /** X location of the first X label. */
    protected float mFirstXLocation;

    // The width/height of the graph, not the Surface that it resides on.
    private int mWidth;
    private int mHeight;

    /** The stroke width to use for medium strokes. Scaled based on the graph height. */
    protected float mMediumStrokeWidth;

    /**
     * Calculates the origin of the axes on the graphics context.
     * @param location point that defines the upper left hand origin
     * @param xOffset X offset by which to get the correct axes origin
     * @param yOffset Y offset by which to get the correct axes origin
     * @return the location of the axes origin.
     */
    protected PointF calculateAxesOrigin(final PointF location, final int xOffset, final int yOffset) {
        // Android canvas y grows downward, so subtracting yOffset moves the origin up while
        // xOffset moves it right.
        return new PointF(location.x + xOffset, location.y - yOffset);
    }

    /**
     * Draws the graph on the canvas.
     * @param canvas the graphics canvas class to draw to.
     * @param dataCollector diagnostic data collector object.
     */
    public abstract void draw(Canvas canvas, DiagnosticDataCollector dataCollector);

    /**
     * Draws the basic outline on the game surface.
     * @param canvas the graphics class to draw to.
     * @param yLocation the Y location to draw to.
     * @param yLabelRound value to calculate Y rounded labels.
     */
    protected void drawAxis(final Canvas canvas, final int yLocation, final int yLabelRound) {
        // draw an axis with 0 at the baseline, and N at the top
        // Draw 0 label
        drawHorizontalAxis(canvas, mOrigin, "0", "", mAxisPaint, mYAxisTextPaint);

        // draw the vertical axis line
        canvas.drawLine(mOrigin.x, mOrigin.y, mOrigin.x, mOrigin.y - yLocation, mAxisPaint);

        // Draw the top label
        drawHorizontalAxis(canvas, new PointF(mOrigin.x, mOrigin.y - yLocation),
                String.format("%d", yLabelRound), "", mAxisPaint, mYAxisTextPaint);
    }

    /**
     * A helper method to draw an axis and a label.
     * @param canvas the graphics class to draw to.
     * @param location location on the baseline (starting point).
     * @param leftLabel name of the left-hand Y label
     * @param rightLabel name of the right-hand label
     * @param linePaint the {@link Paint} object that contains the line style to draw
     * @param textPaint the {@link Paint} object that contains the text style to draw
     */
    protected void drawHorizontalAxis(final Canvas canvas, final PointF location,
            final String leftLabel, final String rightLabel, final Paint linePaint, final Paint textPaint) {

        // draw a right axis label
        final Rect textBounds = new Rect();
        // The right label is measured first so the horizontal line can stop short of it by its
        // width plus padding.
        textPaint.getTextBounds(rightLabel, 0, rightLabel.length(), textBounds);

        // the left label is placed just before the start of the line
        float xPosition = location.x;

        // draw the line
        final float textPadding = 3;
        // The line ends at graph width minus LEFT_AXIS_MARGIN, minus the right label's width,
        // minus 3 px padding.
        canvas.drawLine(location.x,
                        location.y,
                        location.x + (getWidth() - LEFT_AXIS_MARGIN + RIGHT_AXIS_MARIN) - Math.abs(textBounds.right - textBounds.left) - textPadding,
                        location.y,
                        linePaint);

        // draw the label
        canvas.drawText(rightLabel,
                   location.x + (getWidth() - LEFT_AXIS_MARGIN + RIGHT_AXIS_MARIN),
                   location.y + (float) Math.abs(textBounds.top - textBounds.bottom) / 2,
                   textPaint);

        // draw a left Y axis label
        textPaint.getTextBounds(leftLabel, 0, leftLabel.length(), textBounds);
        // The left label is anchored 3 px before the line start. With the right-aligned Y paint
        // used by drawAxis, the text ends at that point.
        xPosition -= textPadding;

        // draw the label
        canvas.drawText(leftLabel, xPosition, location.y + (float) Math.abs(textBounds.top - textBounds.bottom) / 2, textPaint);
    }

    /**
     * Used to draw a single line segment onto the graphics canvas.
     * @param graphicsObj reference to the graphics object.
     * @param currentPoint last data point recorded in the graph.
     * @param previousPoint previous point used in the graph.
     * @param linePaint the Paint to use to draw the line segment.
     * @param pointPaint the Paint to use to draw a marker at the end of the line segment. null to
     * disable the marker.
     * @return the current point location.
     */
    protected PointF drawLineSegment(final Canvas graphicsObj, final PointF currentPoint,
            final PointF previousPoint, final Paint linePaint, final Paint pointPaint) {

        // The marker is drawn even when there is no previous point, with a radius equal to the
        // medium stroke width.
        if (pointPaint != null) {
            graphicsObj.drawCircle(currentPoint.x, currentPoint.y, mMediumStrokeWidth, pointPaint);
        }

        // No line is drawn for the first point of a series (previousPoint null) or when linePaint
        // is null.
        if (linePaint != null && previousPoint != null) {
            graphicsObj.drawLine(previousPoint.x, previousPoint.y, currentPoint.x, currentPoint.y, linePaint);
        }

        // Returned so the caller can pass it back as previousPoint for the next segment.
        return currentPoint;
    }

    /**
     * Draws the x-axis label ticks in the graph.
     * @param canvas the graphics class to draw to.
     * @param location point location in the graph.
     * @param xLabel name of the label.
     * @param xLabelPaint {@link Paint} object that contains the text style to draw.
     */
    protected void drawXAxisLabel(final Canvas canvas, final PointF location, final String xLabel, final Paint xLabelPaint) {
        final Rect textBounds = new Rect();
        // Text height is measured with mXAxisTextPaint, not the passed paint, so the label offset
        // follows that paint's size.
        mXAxisTextPaint.getTextBounds(xLabel, 0, xLabel.length(), textBounds);

        // The tick extends 3 px below the axis. The label baseline sits 7 px plus the text height
        // below it.
        canvas.drawLine(location.x, location.y, location.x, location.y + 3, xLabelPaint);

        canvas.drawText(xLabel, location.x, location.y + 7 + (float)Math.abs(textBounds.top - textBounds.bottom), xLabelPaint);
    }

    /**
     * Finds the point after which we need to start plotting, so we can stay within the 5 min
     * data window.
     * @param treeSetDataPoints TreeSet obj containing all the data points.
     * @param playHeadTime the current playhead
     * @return an ascending iterator positioned so that the following items are included in the plot.
     */
    protected <T extends DataPoint> Iterator<T> findStartingIterator(TreeSet<T> treeSetDataPoints,
                                                                     final TimeSpan playHeadTime)
    {
        // next() throws NoSuchElementException on an empty set. Callers must pass at least one
        // point.
        final Iterator<T> descendingIterator = treeSetDataPoints.descendingIterator();
        final Iterator<T> ascendingIterator = treeSetDataPoints.iterator();
        final TimeSpan latestPoint = descendingIterator.next().getTimeStamp();
        final long navigationLeeway = LAST_POINT_MARGIN_MS;
        // Cut-off is latest minus 300,000 ms plus 30,000 ms. For example, a latest point at
        // 400,000 ms gives 130,000 ms, a 270 s window.
        final long graphSizeCutOffTime = latestPoint.getTotalMilliseconds() - GRAPH_SIZE_MS + navigationLeeway;
        // Index of the newest point. It is decremented once for each newer point that stays inside
        // the window.
        final long findStartIndex = treeSetDataPoints.size() - 1;
        int startPointIndex = (int)findStartIndex;

        // find the oldest data point to the left of the graph (between the playhead and the right
        // end of the graph
        while (descendingIterator.hasNext() && graphSizeCutOffTime <= descendingIterator.next().getTimeStamp()
                .getTotalMilliseconds()) {
            // next() in the loop condition also consumes the first point older than the cut-off,
            // so the second loop starts one point further back.
            startPointIndex--;
        }

        // go through now between highest and the playhead, find the first start index
        while (descendingIterator.hasNext()) {
            final TimeSpan timeStamp = descendingIterator.next().getTimeStamp();
            if (playHeadTime.getTotalMilliseconds() > timeStamp.getTotalMilliseconds()) {
                break;
            } else {
                startPointIndex--;
            }
        }
        // iterate up to the startIndex in the foreach
        for (int i = 0; i < startPointIndex - 1; i++) {
            ascendingIterator.next();
        }

        return ascendingIterator;
    }

    /**
     * @return height of graph.
     */
    protected int getHeight() {
        return mHeight;
    }

    /**
     * @return width of graph.
     */
    protected int getWidth() {
        return mWidth;
    }

    /**
     * @param playHeadTime the current playhead
     * @param startTime start time of the graph
     * @return X location of last point in the graph.
     */
    protected float getXLocationFromTimeStamp(final TimeSpan playHeadTime, final long startTime) {
        final float offsetWidth = 5f;
        // Fraction of the 5 minute window covered. For example, playhead 150,000 ms with start 0
        // gives 0.5, which maps to mid-width.
        final float xLabelWidth = (float)(playHeadTime.getTotalMilliseconds() - startTime) / GRAPH_SIZE_MS;
        // The 5 px offset matches the gap mFirstXLocation adds after the axis, so the last point
        // lands at the right edge.
        final float screenWidth = getWidth() - LEFT_AXIS_MARGIN + RIGHT_AXIS_MARIN - offsetWidth;

        return mFirstXLocation + (xLabelWidth * screenWidth);
    }

    /**
     * Initializes the graph.
     * @param origin The point whose coordinates are used to initialize the axes of the graph.
     * @param maxPoint The point such that the difference between it and the origin defines the
     * width and the height of graphs written to the canvas.
     * @param isCompact a flag that indicates whether the graph is to be rendered in compact mode
     * or not.
     */
    public abstract void init(PointF origin, PointF maxPoint, boolean isCompact);

    /**
     * Performs basic initialization prior to full graph initialization. Each subclass must call
     * this method as part of its init functions.
     * @param origin The point whose coordinates are used to initialize the axes of the graph.
     * @param maxPoint The point such that the difference between it and the origin defines the
     * width and the height of graphs written to the canvas.
     * @param yValueSliceOffset axis Y calculate correct offset
     */
    protected void initBase(final PointF origin, final PointF maxPoint, final int yValueSliceOffset) {
        mOrigin = origin;
        // Absolute values let maxPoint sit above the origin, as GraphSurfaceView passes it.
        mWidth = (int)Math.abs(origin.x - maxPoint.x);
        mHeight = (int)Math.abs(origin.y - maxPoint.y);

        // Shifts right by LEFT_AXIS_MARGIN to leave room for the Y labels, and up by
        // yValueSliceOffset.
        mOrigin = calculateAxesOrigin(origin, LEFT_AXIS_MARGIN, yValueSliceOffset);

        // X data starts 5 px right of the vertical axis.
        mFirstXLocation = mOrigin.x + 5f;

        // Also create the Paint objects for the axis and axis labels.
        mAxisPaint = new Paint();
        mAxisPaint.setColor(Color.RED);
        // fairly thick
        final int strokeWidth = 2;
        mAxisPaint.setStrokeWidth(strokeWidth);

        // The X-axis label paint, used for calculations and drawing
        mXAxisTextPaint = new Paint();
        mXAxisTextPaint.setColor(Color.RED); // may want to use a tick paint rather than RED
        // smallish text
        final int textSize = 14;
        mXAxisTextPaint.setTextSize(textSize);
        // Centered so each X label sits directly under its tick.
        mXAxisTextPaint.setTextAlign(Paint.Align.CENTER);

        // The Y-axis tick paint used for drawing only
        mYAxisTextPaint = new Paint();
        mYAxisTextPaint.setColor(Color.RED);
        mYAxisTextPaint.setTextSize(textSize);
        // Right-aligned so Y labels end just left of the axis (see drawHorizontalAxis).
        mYAxisTextPaint.setTextAlign(Paint.Align.RIGHT);

        mLightAxisPaint = new Paint();
        mLightAxisPaint.setColor(Color.GRAY);
        mLightAxisPaint.setStrokeWidth(strokeWidth);

        // Notice that we scale the stroke widths based on the image height
        mMediumStrokeWidth = getHeight() * MEDIUM_STROKE_WIDTH_RATIO;
    }
}
