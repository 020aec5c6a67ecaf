package com.amazon.avod.playback.smoothstream.diagnostics

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import com.amazon.avod.content.urlvending.ContentUrl
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.config.MediaConfigBase
import com.amazon.avod.util.DataUnit
import java.util.TreeSet
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.min

/**
 * Class for plotting CDN aggregated bandwidth, latency data and QoE
 */
class CdnGraphPlotter: GraphPlotter() {
    private val config = CdnGraphConfig
    /**
     * Latency above this is clamped to the top of the plot. Values below minLatency are not
     * clamped. With 0..500 and cdnGraphHeight 270, a latency of 250 lands 135 px above mOrigin.y.
     * maxLatency must differ from minLatency or the scale divides by zero.
     */
    private val maxLatency = config.maxLatency
    private val minLatency = config.minLatency
    /**
     * In Kbps. Bandwidth is converted from bits to kilobits before clamping, so 12,000,000 bps
     * becomes 12000 Kbps, which is 0.24 of the 0..50000 range.
     */
    private val maxBandwidth = config.maxBandwidth
    private val minBandwidth = config.minBandwidth
    /**
     * QoE is scaled the same way: with -3..3, a value of 0 sits at half of cdnGraphHeight.
     */
    private val maxQoe = config.maxQoe
    private val minQoe = config.minQoe
    /**
     * These stay zero until init runs.
     */
    private var cdnGraphWidth = 0
    private var cdnGraphHeight = 0
    /**
     * These paints are assigned in init. Calling draw before init throws an
     * UninitializedPropertyAccessException.
     */
    private lateinit var latencyPaint: Paint
    private lateinit var latencyPointPaint: Paint
    private lateinit var bandwidthPaint: Paint
    private lateinit var bandwidthPointPaint: Paint
    private lateinit var qoePaint: Paint
    private lateinit var qoePointPaint: Paint
    private lateinit var axisTextPaint: Paint
    private lateinit var rectPaint: Paint
    private lateinit var axisLinePaint: Paint
    private lateinit var cdnPaint: Paint

    /**
     * Scales the latency point
     */
    private fun createLatencyPoint(xPointLocation: Float, latency: Int) =
            PointF(xPointLocation, mOrigin.y -
                                   (min(maxLatency, latency) - minLatency).toFloat() /
                                   (maxLatency - minLatency) *
                                   cdnGraphHeight)

    /**
     * Scales the bandwidth point
     */
    private fun createBandwidthPoint(xPointLocation: Float, bandwidth: Int) =
            PointF(xPointLocation, mOrigin.y -
                                   (min(maxBandwidth, DataUnit.BITS.toKiloBits(bandwidth.toFloat()).toInt()) - minBandwidth).toFloat() /
                                   (maxBandwidth - minBandwidth) *
                                   cdnGraphHeight)

    /**
     * Scales the QoE point
     */
    private fun createQoePoint(xPointLocation: Float, qoeValue: Float) =
            PointF(xPointLocation, mOrigin.y -
                                   (min(maxQoe, qoeValue) - minQoe) /
                                   (maxQoe - minQoe) *
                                   cdnGraphHeight)

    /**
     * @param playHeadTimeStamp the current playhead time stamp
     * @param aggregatedDataPoints TreeSet containing the aggregated data points
     * Draws the bandwidth graph from the current play head timestamp to the last time stamp starting from the origin
     * of this graph
     */
    private fun drawBandwidthGraph(
            canvas: Canvas,
            playHeadTimeStamp: TimeSpan,
            aggregatedDataPoints: TreeSet<AggregatedDataPoint>
    ) {
        // next() is called without hasNext(); this is reached only from drawGraphs, after it has
        // checked that the set is not empty.
        val itr = findStartingIterator(aggregatedDataPoints, playHeadTimeStamp)
        var prevDataPoint: AggregatedDataPoint = itr.next()

        // This timestamp is the reference for every x position in this pass.
        val firstTimeStamp = prevDataPoint.timeStamp.totalMilliseconds
        var prevPoint = createBandwidthPoint(getXLocationFromTimeStamp(prevDataPoint.timeStamp, firstTimeStamp),
                prevDataPoint.aggregatedBandwidthBps)

        while (itr.hasNext()) {
            val currentDataPoint: AggregatedDataPoint = itr.next()
            val currentXPointLocation = getXLocationFromTimeStamp(currentDataPoint.timeStamp, firstTimeStamp)
            // Samples outside the open range between mFirstXLocation and mFirstXLocation +
            // cdnGraphWidth are skipped. prevPoint is not advanced for them, so the next drawn
            // segment joins from the last point that was drawn.
            if (currentXPointLocation > mFirstXLocation &&
                currentXPointLocation < mFirstXLocation + cdnGraphWidth) {
                val currentPoint = createBandwidthPoint(currentXPointLocation, currentDataPoint.aggregatedBandwidthBps)
                // The returned point becomes the start of the next segment.
                prevPoint = drawLineSegment(canvas, currentPoint, prevPoint, bandwidthPaint, bandwidthPointPaint)
            }
        }
    }

    /**
     * Draws the aggregated bandwidth text based on CDN with the latest aggregated bandwidth.
     */
    private fun drawBandwidthText(canvas: Canvas, collector: DiagnosticDataCollector) {
        var bandwidthText = BANDWIDTH
        // last() is the final element in the set's ordering. With no samples, only the prefix is
        // shown.
        if (collector.aggregatedDataPoints.isNotEmpty()) {
            val lastDataPoint = collector.aggregatedDataPoints.last()
            // Display bandwidth in kilobits
            val bandwidthInUnit = DataUnit.BITS.toKiloBits(lastDataPoint.aggregatedBandwidthBps.toFloat())
            bandwidthText = String.format("%s%s Kbps", BANDWIDTH, bandwidthInUnit)
        }
        canvas.drawText(bandwidthText, mOrigin.x, mOrigin.y - cdnGraphHeight - 20f, bandwidthPaint)
    }

    /**
     * Draws the CDN name the stream is being downloaded from.
     * The CDN name is looked up on every draw rather than stored.
     */
    @Suppress("Detekt.StringConcatenationTermNotAllowed")
    private fun drawCdnText(canvas: Canvas, collector: DiagnosticDataCollector) {
        val contentSessionContext = collector.context

        var currStreamingCdnText = CDN_TEXT
        val contentUrlSelector = contentSessionContext.contentUrlSelector
        if (contentUrlSelector != null) {
            val currentContentUrl: ContentUrl = contentUrlSelector.getCurrentContentUrl()
            // Without a URL selector, the text is just the prefix.
            currStreamingCdnText += currentContentUrl.getCdnName();
        }

        // Draw the cdn name centered at the top of the screen.
        val bounds = Rect()
        cdnPaint.getTextBounds(currStreamingCdnText, 0, currStreamingCdnText.length, bounds)
        val widthOfTextInPixels = abs(bounds.left - bounds.right)
        // This centers the text over the plot. With cdnGraphWidth 950 and text 200 px wide, it
        // starts 375 px right of the origin. Both halves use integer division.
        val startTextXcoordinate = (cdnGraphWidth / 2) - widthOfTextInPixels / 2
        canvas.drawText(currStreamingCdnText, mOrigin.x + startTextXcoordinate, mOrigin.y - cdnGraphHeight - 40f,
                cdnPaint)
    }

    /**
     * @param collector: the data collector which has information about latency and bandwidth
     * Draw the aggregated latency and bandwidth on the canvas
     */
    private fun drawGraphs(canvas: Canvas, collector: DiagnosticDataCollector) {
        val playHeadTimeStamp = collector.playHeadInNanos.let { TimeSpan(it) }
        val aggregatedDataPoints: TreeSet<AggregatedDataPoint> = collector.aggregatedDataPoints

        // All three traversals and the label start are read under the set's own monitor, so they
        // see the same contents and the emptiness check above stays true while they run.
        synchronized(aggregatedDataPoints) {
            if (!aggregatedDataPoints.isEmpty()) {
                // Any graph type other than SHOW_BANDWIDTH plots QoE. SHOW_QOE is the default.
                if (config.graphType == CdnGraphType.SHOW_BANDWIDTH) {
                    drawBandwidthGraph(canvas, playHeadTimeStamp, aggregatedDataPoints)
                } else {
                    drawQoeGraph(canvas, playHeadTimeStamp, aggregatedDataPoints)
                }
                // Latency is drawn after the bandwidth or QoE curve, so it sits on top where they
                // overlap.
                drawLatencyGraph(canvas, playHeadTimeStamp, aggregatedDataPoints)

                // The same starting sample as the curves, so the x labels begin at the first
                // plotted timestamp.
                val itr = findStartingIterator(aggregatedDataPoints, playHeadTimeStamp)
                val firstSample: AggregatedDataPoint = itr.next()
                drawLabels(canvas, firstSample.timeStamp.totalMilliseconds)
            }
        }
    }

    /**
     * Draws the time stamp labels on the X axis
     */
    private fun drawLabels(canvas: Canvas, startTimeStamp: Long) {
        var labelPointStartingXoordinate = startTimeStamp
        var xLabelLocation = mOrigin.x
        val timeLabelIncrementMs = 30000L
        // axisTextPaint is shared with drawAxes, which sets RIGHT alignment. Each user must set
        // the alignment it needs before drawing.
        axisTextPaint.setTextAlign(Paint.Align.CENTER)

        // Ten labels 30 s apart cover 300 s from the first plotted sample. With cdnGraphWidth 950
        // they are spaced (950 - 5) / 10 = 94.5 px apart.
        for (i in 0 until 10) {
            val labelPoint = PointF(xLabelLocation, mOrigin.y)
            val label =
                    TimeSpan.fromMilliseconds(labelPointStartingXoordinate).toString(TimeUnit.SECONDS)
            drawXAxisLabel(canvas, labelPoint, label, axisTextPaint)
            labelPointStartingXoordinate += timeLabelIncrementMs
            xLabelLocation += (cdnGraphWidth.toFloat() - 5f) / 10
        }
    }

    /**
     * @param playHeadTimeStamp the current playhead time stamp
     * @param aggregatedDataPoints TreeSet containing the aggregated data points
     * Draws the latency graph from the current play head timestamp to the last time stamp starting fromn the origin of
     * this graph
     */
    private fun drawLatencyGraph(
            canvas: Canvas,
            playHeadTimeStamp: TimeSpan,
            aggregatedDataPoints: TreeSet<AggregatedDataPoint>
    ) {
        val itr = findStartingIterator(aggregatedDataPoints, playHeadTimeStamp)
        var prevDataPoint: AggregatedDataPoint = itr.next()

        val firstTimeStamp = prevDataPoint.timeStamp.totalMilliseconds
        var prevPoint = createLatencyPoint(getXLocationFromTimeStamp(prevDataPoint.timeStamp, firstTimeStamp),
                prevDataPoint.aggregatedLatencyMillis)

        while (itr.hasNext()) {
            val currentDataPoint: AggregatedDataPoint = itr.next()
            val currentXPointLocation = getXLocationFromTimeStamp(currentDataPoint.timeStamp, firstTimeStamp)
            if (currentXPointLocation > mFirstXLocation &&
                currentXPointLocation < mFirstXLocation + cdnGraphWidth) {
                val currentPoint = createLatencyPoint(currentXPointLocation, currentDataPoint.aggregatedLatencyMillis)
                prevPoint = drawLineSegment(canvas, currentPoint, prevPoint, latencyPaint, latencyPointPaint)
            }
        }
    }

    /**
     * Draws the aggregated latency text based on CDN with the latest aggregated latency.
     */
    private fun drawLatencyText(canvas: Canvas, collector: DiagnosticDataCollector) {
        var latencyText = LATENCY
        if (collector.aggregatedDataPoints.isNotEmpty()) {
            val lastDataPoint = collector.aggregatedDataPoints.last()

            latencyText = String.format("%s%s ms", LATENCY, lastDataPoint.aggregatedLatencyMillis)
        }

        // Draw the latency to the right of the screen
        val bounds = Rect()
        latencyPaint.getTextBounds(latencyText, 0, latencyText.length, bounds)
        val widthOfTextInPixels = abs(bounds.left - bounds.right)
        // This right-aligns the text with a 3 px margin. With width 950 and text 300 px wide, it
        // starts 647 px right of the origin.
        val startTextXcoordinate = cdnGraphWidth - widthOfTextInPixels - 3f
        canvas.drawText(latencyText, mOrigin.x + startTextXcoordinate, mOrigin.y - cdnGraphHeight - 20f, latencyPaint)
    }

    /**
     * @param playHeadTimeStamp the current playhead time stamp
     * @param aggregatedDataPoints TreeSet containing the aggregated data points
     * Draws the qoe graph from the current play head timestamp to the last time stamp starting from the origin
     * of this graph
     */
    private fun drawQoeGraph(
            canvas: Canvas,
            playHeadTimeStamp: TimeSpan,
            aggregatedDataPoints: TreeSet<AggregatedDataPoint>
    ) {
        val itr = findStartingIterator(aggregatedDataPoints, playHeadTimeStamp)
        var prevDataPoint: AggregatedDataPoint = itr.next()

        val firstTimeStamp = prevDataPoint.timeStamp.totalMilliseconds
        var prevPoint = createQoePoint(getXLocationFromTimeStamp(prevDataPoint.timeStamp, firstTimeStamp),
                prevDataPoint.qoeValue)

        while (itr.hasNext()) {
            val currentDataPoint: AggregatedDataPoint = itr.next()
            val currentXPointLocation = getXLocationFromTimeStamp(currentDataPoint.timeStamp, firstTimeStamp)
            if (currentXPointLocation > mFirstXLocation &&
                currentXPointLocation < mFirstXLocation + cdnGraphWidth) {
                val currentPoint = createQoePoint(currentXPointLocation, currentDataPoint.qoeValue)
                prevPoint = drawLineSegment(canvas, currentPoint, prevPoint, qoePaint, qoePointPaint)
            }
        }
    }

    /**
     * Draws the aggregated qoe text with the latest qoe value.
     */
    private fun drawQoeText(canvas: Canvas, collector: DiagnosticDataCollector) {
        var qoeText = QOE
        if (collector.aggregatedDataPoints.isNotEmpty()) {
            val lastDataPoint = collector.aggregatedDataPoints.last()

            // Shown to two decimals, matching the axis labels.
            qoeText = String.format("%s%.2f", QOE, lastDataPoint.qoeValue)
        }

        canvas.drawText(qoeText, mOrigin.x, mOrigin.y - cdnGraphHeight - 20f, qoePaint)
    }

    /**
     * Draws the aggregated text with the latest aggregated latency and bandwidth and current CDN.
     * Draw CDN text
     */
    private fun drawText(canvas: Canvas, collector: DiagnosticDataCollector) {
        if (config.graphType == CdnGraphType.SHOW_BANDWIDTH) {
            drawBandwidthText(canvas, collector)
        } else {
            drawQoeText(canvas, collector)
        }
        drawLatencyText(canvas, collector)
        drawCdnText(canvas, collector)
    }

    /**
     * @param lowerLeft the lower left corner of the graph area
     * @param upperRight the upper right corner of the graph area
     * Sets up the graph dimensions and allocates the paints
     */
    override fun init(
            lowerLeft: PointF,
            upperRight: PointF,
            isCompactViewEnabled: Boolean
    ) {
        super.initBase(lowerLeft, upperRight, BOTTOM_AXIS_MARGIN)

        // Subtract the width or height of a tentative top or bottom margin attributed to
        // the size of the text on the screen drawn either at the top or bottom of the screen
        // Also update the dynamics of the graph within the box of this screen
        cdnGraphHeight = height - BOTTOM_AXIS_MARGIN - TOP_AXIS_MARGIN
        // The 50 px matches the backdrop in drawAxes, which starts 50 px left of the origin.
        cdnGraphWidth = width - 50

        // Allocate Paint obj for latency line
        latencyPaint = Paint()
        latencyPaint.color = COLOR_LATENCY
        latencyPaint.typeface = Typeface.MONOSPACE
        latencyPaint.textSize = 20f

        // Allocate another Paint obj for latency point
        latencyPointPaint = Paint()
        latencyPointPaint.color = COLOR_LATENCY
        latencyPointPaint.style = Paint.Style.FILL_AND_STROKE

        bandwidthPaint = Paint()
        bandwidthPaint.color = COLOR_BANDWIDTH
        bandwidthPaint.typeface = Typeface.MONOSPACE
        bandwidthPaint.textSize = 20f

        // Allocate another Paint obj for bandwidth point
        bandwidthPointPaint = Paint()
        bandwidthPointPaint.color = COLOR_BANDWIDTH
        bandwidthPointPaint.style = Paint.Style.FILL_AND_STROKE

        qoePaint = Paint()
        qoePaint.color = COLOR_QOE
        qoePaint.typeface = Typeface.MONOSPACE
        qoePaint.textSize = 20f

        // Allocate another Paint obj for qoe point
        qoePointPaint = Paint()
        qoePointPaint.color = COLOR_QOE
        qoePointPaint.style = Paint.Style.FILL_AND_STROKE

        axisTextPaint = Paint()
        axisTextPaint.color = Color.WHITE
        axisTextPaint.textSize = 14f

        rectPaint = Paint()
        rectPaint.color = Color.BLACK
        // Partly transparent, so video stays visible behind the graph.
        rectPaint.alpha = 100
        rectPaint.style = Paint.Style.FILL

        axisLinePaint = Paint()
        axisLinePaint.color = Color.GRAY
        axisLinePaint.strokeWidth = 2f

        cdnPaint = Paint()
        cdnPaint.color = Color.WHITE
        cdnPaint.textSize = 25f
        cdnPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    /**
     * Draws the axises
     */
    private fun drawAxes(canvas: Canvas) {
        // Draw a rectangle
        canvas.drawRect(
            mOrigin.x - 50,
            mOrigin.y + BOTTOM_AXIS_MARGIN - height,
            mOrigin.x - 50 + width,
            mOrigin.y + BOTTOM_AXIS_MARGIN,
            rectPaint
        )
        axisTextPaint.textAlign = Paint.Align.RIGHT
        // Draw the axis lines on the graph
        for (i in 0..NUM_Y_LABELS) {
            // Integer division: (500 - 0) / 10 = 50 per step gives labels 0, 50, ... 500. Labels
            // match the ticks exactly only when the range divides evenly by NUM_Y_LABELS.
            val latencyLabel = (minLatency + (maxLatency - minLatency) / NUM_Y_LABELS * i).toString()

            // Float step: 6 / 10 = 0.6, so labels run -3.00 to 3.00.
            val qoeLabel = String.format("%.2f", (minQoe + (maxQoe - minQoe) / NUM_Y_LABELS * i))

            val bandwidthLabel = (minBandwidth + (maxBandwidth - minBandwidth) / NUM_Y_LABELS * i).toString()

            // i runs 0..NUM_Y_LABELS inclusive, giving 11 ticks, and the last one sits at the top
            // of the plot.
            val tick = PointF(mOrigin.x, mOrigin.y - cdnGraphHeight.toFloat() * (i.toFloat() / NUM_Y_LABELS))
            if (config.graphType == CdnGraphType.SHOW_BANDWIDTH) {
                drawHorizontalAxis(canvas, tick, bandwidthLabel, latencyLabel, axisLinePaint, axisTextPaint)
            } else {
                drawHorizontalAxis(canvas, tick, qoeLabel, latencyLabel, axisLinePaint, axisTextPaint)
            }
        }
    }

    /**
     * @param canvas: the current canvas on which features like data points are drawn
     * @param collector: data collector to obtain data point information
     */
    override fun draw(canvas: Canvas, collector: DiagnosticDataCollector) {
        // The backdrop is drawn first so that text, axes and curves paint over it.
        drawAxes(canvas)
        drawText(canvas, collector)
        drawGraphs(canvas, collector)
    }

    /**
     * Internal config class to define the min and max values of latency and bandwidth
     * aggregates.
     */
    object CdnGraphConfig : MediaConfigBase() {
        /**
         * Each value is read once, when this object is first initialized. The plotter also copies
         * them into its own fields, so a later config change is not seen by an existing plotter.
         */
        val graphType: CdnGraphType =
                newEnumConfigValue("cdnGraph_graphType", CdnGraphType.SHOW_QOE, CdnGraphType::class.java).value
        val maxLatency: Int = newIntConfigValue("cdnGraph_maxLatency", MAX_LATENCY).value
        val minLatency: Int = newIntConfigValue("cdnGraph_minLatency", MIN_LATENCY).value
        val maxBandwidth: Int = newIntConfigValue("cdnGraph_maxBandwidth", MAX_BANDWIDTH).value
        val minBandwidth: Int = newIntConfigValue("cdnGraph_minBandwidth", MIN_BANDWIDTH).value
        val maxQoe: Float = newFloatConfigValue("cdnGraph_maxQoe", MAX_QOE).value
        val minQoe: Float = newFloatConfigValue("cdnGraph_minQoe", MIN_QOE).value
    }

    enum class CdnGraphType {
        SHOW_QOE,
        SHOW_BANDWIDTH
    }

    // Constant variables
    companion object {
        private val COLOR_VIOLET: Int = Color.rgb(238, 130, 238)
        private val COLOR_SKY_BLUE: Int = Color.rgb(135, 206, 250)

        private val COLOR_LATENCY = COLOR_VIOLET
        private val COLOR_BANDWIDTH = COLOR_SKY_BLUE
        /**
         * Bandwidth and QoE share a color because only one of them is shown at a time.
         */
        private val COLOR_QOE = COLOR_SKY_BLUE
        private const val CDN_TEXT = "CDN: "

        private const val LATENCY = "Avg Latency: "
        private const val BANDWIDTH = "Avg Bandwidth: "
        private const val QOE = "QoE Value: "

        private const val BOTTOM_AXIS_MARGIN = 30
        private const val TOP_AXIS_MARGIN = 100
        private const val NUM_Y_LABELS = 10

        // Reduce the dynamics of this graph so that it does not take up the whole screen
        private const val MAX_LATENCY = 500
        private const val MIN_LATENCY = 0
        // In Kbps
        private const val MAX_BANDWIDTH = 50000
        private const val MIN_BANDWIDTH = 0
        private const val MAX_QOE = 3f
        private const val MIN_QOE = -3f
    }
}
