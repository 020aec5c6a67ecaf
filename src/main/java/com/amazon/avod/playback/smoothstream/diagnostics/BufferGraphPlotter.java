/*
 * Draws a stacked area graph of buffer levels: the native buffer as a band rising from the
 * baseline, with the in-memory buffer stacked on top of it, both scaled against the configured
 * maximum buffer duration. init must run before draw, because it creates the paints and sets the
 * bar area height that every drawing step uses. Each draw call paints the grid lines first, then
 * the key, then the data, so the data lies over the grid. Plotting starts at the point in the
 * collector's sorted set that findStartingIterator picks for the current playhead.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * This is a bar graph widget that shows the native buffer with the in-memory buffer stacked on top of it. Start the y axis at the bottom by
 * convention so "up" is more.
 */
class BufferGraphPlotter extends GraphPlotter {

    private static final String NATIVE_BUFFER = "Native Buffer";
    private static final String MEMORY_BUFFER = "Memory Buffer";
    private static final int BOTTOM_AXIS_MARGIN = 0;
    private static final int TOP_AXIS_MARGIN = 40;
    private boolean mIsCompactViewEnabled;
    /**
     * Pixel height of the bar area. init sets it to the view height less TOP_AXIS_MARGIN, which
     * leaves room for the key above the bars; it is zero until then.
     */
    private int mBarGraphHeight;
    private Paint mNativeBarPaint;
    private Paint mMemoryBarPaint;
    private Paint mRectPaint;
    private final int mMaxBufferSeconds;
    private final DebugGraphViewConfig mDebugGraphViewConfig;

    public BufferGraphPlotter() {
        this(DebugGraphViewConfig.INSTANCE);
    }

    /**
     * Paints stay null and the bar height stays zero until init is called.
     */
    public BufferGraphPlotter(@Nonnull final DebugGraphViewConfig debugGraphViewConfig) {
        mBarGraphHeight = BOTTOM_AXIS_MARGIN;
        mNativeBarPaint = null;
        mMemoryBarPaint = null;
        mRectPaint = null;
        mDebugGraphViewConfig = Preconditions.checkNotNull(debugGraphViewConfig, "debugGraphViewConfig");
        // The value is read once, so later changes to the config do not rescale this plotter.
        mMaxBufferSeconds = mDebugGraphViewConfig.getMaxBufferDuration().getTotalSeconds();
    }

    /**
     * Pops points until the deque is empty. Points were pushed to the front, so they come back
     * newest first and the path returns along the bar tops in reverse x order, which closes the
     * outline of the filled area.
     */
    private static void addPointsToPath(final Deque<PointF> points, final Path path) {
        while (!points.isEmpty()) {
            final PointF point = points.pop();
            path.lineTo(point.x, point.y);
        }
    }

    /**
     * Maps a value to a pixel: y over range gives a fraction of height, subtracted from origin.y
     * because screen y grows downward. For range 120000, height 200 and y 60000, the point sits
     * 100 px above the origin.
     */
    private PointF createPoint(final PointF origin, final float x, final float y, final float range, final int height) {
        return new PointF(x, origin.y - (y / range * height));
    }

    private void drawAxis(final Canvas canvas, final int seconds) {
        super.drawAxis(canvas, seconds, mBarGraphHeight);
        if (mIsCompactViewEnabled) {
            // Compact view fills a translucent backdrop the size of the view behind the graph,
            // shifted 50 px left of the origin.
            canvas.drawRect(mOrigin.x - 50.0f, mOrigin.y + BOTTOM_AXIS_MARGIN - getHeight(), mOrigin.x - 50.0f + getWidth(), BOTTOM_AXIS_MARGIN + mOrigin.y,
                    mRectPaint);
        }
        final int maxSeconds = mMaxBufferSeconds;
        // Grid lines fall every 30 s strictly below the maximum: a 120 s maximum gives lines at
        // 30, 60 and 90, and a maximum of 30 s or less gives none.
        for (int i = 30; i < maxSeconds; i += 30) {
            drawHorizontalAxis(canvas,
                    createPoint(mOrigin, mOrigin.x, i, seconds, mBarGraphHeight),
                    String.valueOf(i),
                    "",
                    mLightAxisPaint,
                    mYAxisTextPaint);
        }
    }

    private void drawData(final Canvas canvas, final TimeSpan currentTime, final TreeSet<DiagnosticDataPoint> dataSet) {
        // Holds the set's monitor while iterating, so code that changes the set under the same
        // lock cannot alter it mid-walk.
        synchronized (dataSet) {
            if (!dataSet.isEmpty()) {
                final Iterator<DiagnosticDataPoint> it = findStartingIterator(dataSet, currentTime);
                DiagnosticDataPoint lastPair = it.next();
                // The first point's time is the x reference that getXLocationFromTimeStamp uses
                // for every later point.
                final long startTimeMillis = lastPair.getTimeStamp().getTotalMilliseconds();
                PointF nativePoint;
                final float currentX = getXLocationFromTimeStamp(lastPair.getTimeStamp(), startTimeMillis);
                final Path nativePath = new Path();
                nativePath.moveTo(currentX, mOrigin.y);
                final Path memoryPath = new Path();
                memoryPath.moveTo(currentX, mOrigin.y);
                final Deque<PointF> nativePointList = new ArrayDeque<PointF>();
                final Deque<PointF> memoryPointList = new ArrayDeque<PointF>();
                while (lastPair != null) {
                    // Only video fragments that are not upgrades are plotted; other points are
                    // skipped but still advance the iterator.
                    if (lastPair.getStreamType() == StreamType.VIDEO && lastPair.getFragmentType() != FragmentType.UPGRADE) {
                        final float fragmentXLocation = getXLocationFromTimeStamp(lastPair.getTimeStamp(), startTimeMillis);
                        nativePoint = this.createPoint(mOrigin, fragmentXLocation,
                                TimeUnit.NANOSECONDS.toMillis(lastPair.getNativeBufferTimeInNanoseconds()),
                                TimeUnit.SECONDS.toMillis(mMaxBufferSeconds), mBarGraphHeight);
                        nativePointList.push(nativePoint);
                        // The native outline moves forward along the baseline while its tops are
                        // stacked for the return leg. The memory outline moves forward along the
                        // native tops, which form its floor.
                        nativePath.lineTo(fragmentXLocation, mOrigin.y);
                        memoryPath.lineTo(nativePoint.x, nativePoint.y);
                        // The memory point is measured up from the native top and scaled into the
                        // space left above it. With a bar height of 200 and a native top 50 px
                        // above the origin, the height is 200 - 49 = 151, so half the maximum
                        // buffer adds 75.5 px.
                        memoryPointList.push(this.createPoint(nativePoint, fragmentXLocation,
                                TimeUnit.NANOSECONDS.toMillis(lastPair.getInMemoryBufferTimeInNanoseconds()),
                                TimeUnit.SECONDS.toMillis(mMaxBufferSeconds), mBarGraphHeight - (int)Math.abs(mOrigin.y - 1.0f - nativePoint.y)));
                    }
                    lastPair = it.hasNext() ? it.next() : null;
                }
                addPointsToPath(nativePointList, nativePath);
                addPointsToPath(memoryPointList, memoryPath);
                canvas.drawPath(nativePath, mNativeBarPaint);
                // The memory band is painted after the native band, so it lies over it where they
                // meet.
                canvas.drawPath(memoryPath, mMemoryBarPaint);
            }
        }
    }

    private void drawKey(final Canvas canvas) {
        // The key starts 5 px right of the origin and 5 px above the top of the bar area, inside
        // the space kept by TOP_AXIS_MARGIN.
        PointF originCopy = new PointF(mOrigin.x + 5.0f, mOrigin.y - mBarGraphHeight - 5.0f);
        originCopy = this.writeText(canvas, NATIVE_BUFFER, originCopy, mNativeBarPaint);
        this.writeText(canvas, MEMORY_BUFFER, originCopy, mMemoryBarPaint);
    }

    private PointF writeText(final Canvas canvas, final String text, final PointF coordinates, final Paint paint) {
        canvas.drawText(text, coordinates.x, coordinates.y, paint);
        // Moves the x coordinate in place by the text width plus 5 px and returns the same object,
        // so consecutive labels sit side by side.
        coordinates.x += paint.measureText(text) + 5.0f;
        return coordinates;
    }

    @Override
    public void draw(final Canvas canvas, final DiagnosticDataCollector diagnosticDataCollector) {
        drawAxis(canvas, mMaxBufferSeconds);
        drawKey(canvas);
        drawData(canvas, new TimeSpan(diagnosticDataCollector.getPlayHeadInNanos()), diagnosticDataCollector.getDiagnosticDataPoints());
    }

    @Override
    public void init(final PointF origin, final PointF dimension, final boolean isCompactViewEnabled) {
        initBase(origin, dimension, BOTTOM_AXIS_MARGIN);
        mIsCompactViewEnabled = isCompactViewEnabled;
        mBarGraphHeight = getHeight() + BOTTOM_AXIS_MARGIN - TOP_AXIS_MARGIN;
        mMemoryBarPaint = new Paint();
        mMemoryBarPaint.setColor(-29696);
        mMemoryBarPaint.setStrokeWidth(5.0f);
        mMemoryBarPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mMemoryBarPaint.setTextSize(16.0f);
        mMemoryBarPaint.setAlpha(164);
        mNativeBarPaint = new Paint();
        mNativeBarPaint.setColor(-65536);
        mNativeBarPaint.setStrokeWidth(5.0f);
        mNativeBarPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mNativeBarPaint.setTextSize(16.0f);
        mNativeBarPaint.setAlpha(164);
        // mRectPaint stays null outside compact view, which matches drawAxis, since it uses this
        // paint only in compact view.
        if (mIsCompactViewEnabled) {
            mRectPaint = new Paint();
            mRectPaint.setColor(-16777216);
            mRectPaint.setAlpha(100);
            mRectPaint.setStyle(Paint.Style.FILL);
        }
    }
}
