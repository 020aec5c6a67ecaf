/*
 * Draws a diagnostics graph on an Android Canvas: quality-level bitrates on a kilobit y-axis under
 * one of three scales (linear, logarithmic, or equally spaced by quality level), with downloaded
 * bitrate, bandwidth, errors, buffering, CDN switches and manifest refreshes placed along x by
 * timestamp. init must run first because it builds every Paint and the plot height. Each draw then
 * runs the one-time manifest setup, draws the axis (which records label positions), draws the key,
 * and finally the data series and the playhead. The data series, the labels and the playhead all
 * share the start timestamp that the diagnostic series returns. Every collector TreeSet is
 * iterated while holding its own monitor.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * This is the class that draw the overlay in video playback window.
 */
class BandwidthGraphPlotter extends GraphPlotter {
    /**
     * Headroom in kbps added above the highest video bitrate, so the top quality level sits below
     * the top edge. For example, a 6000000 bps top level gives a linear ceiling of 6000 + 500 =
     * 6500 kbps.
     */
    private static final int PADDING_ABOVE_MAX_BITRATE_KILOBITS_LINEAR = 500;
    // Padding in kilobits added above the max bitrate for the logarithmic and equally spaced scales.
    private static final int PADDING_ABOVE_MAX_BITRATE_KILOBITS_LOGARITHMIC = 4000;
    /**
     * In the equally spaced scale this ceiling is not a pixel range. It becomes the extra top key
     * in mBitrateIndexMap, one slot above the highest quality level.
     */
    private static final int PADDING_ABOVE_MAX_BITRATE_KILOBITS_EQUALLY_SPACED = 4000;

    /**
     * Subtracted together with BOTTOM_AXIS_MARGIN from the graph height to get the plot height. A
     * 300 px graph gives 300 - 40 - 25 = 235 px.
     */
    private static final int TOP_AXIS_MARGIN = 25;
    /**
     * Also passed to initBase and used to size the compact-view background rectangle in drawAxis.
     */
    private static final int BOTTOM_AXIS_MARGIN = 40;

    /**
     * Length of each dash on CDN-switch lines. The drawing loop steps by twice this length, so
     * dashes and gaps are equal.
     */
    private static final float DOTTED_LINE_LENGTH = 15.0f;
    /**
     * Length of the short vertical tick that marks a manifest refresh.
     */
    private static final float MANIFEST_REFRESH_MARKER_Y_AXIS_OFFSET = 10.0f;
    /**
     * Places the manifest-refresh tick halfway up the plot area.
     */
    private static final float MANIFEST_REFRESH_MARKER_POSITION_RATIO = 0.5F;

    /**
     * Offsets of the CDN switch summary text from the graph origin; the x offset is also used
     * for the key text.
     */
    private static final float CDN_TEXT_X_AXIS_OFFSET = 5.0f;
    /**
     * Measured downward from the top of the plot area (origin y minus plot height), so the CDN
     * summary sits 60 px below that top.
     */
    private static final float CDN_TEXT_Y_AXIS_OFFSET = 60.0f;
    /**
     * Trailing spaces pad this label to the 14-character width of the two bitrate labels, so the
     * values line up in the monospace key.
     */
    private static final String BANDWIDTH = "Bandwidth:    ";
    private static final String VIDEO_BITRATE = "Video Bitrate:";
    /**
     * Prefix placed inside the parenthesised cap text that follows the video bitrate in the key.
     */
    private static final String BITRATE_CAP = "Cap:";
    private static final String AUDIO_BITRATE = "Audio Bitrate:";
    // Resolution band labels shown in the key.
    private static final String SUB_SD = String.format("%s ,",
                                                       VideoResolution.ResolutionBand.SUB_SD.name());
    private static final String SD = String.format("%s ,",
                                                   VideoResolution.ResolutionBand.SD.name());
    private static final String HD = String.format("%s ,",
                                                   VideoResolution.ResolutionBand.HD.name());
    private static final String HD_1080P = String
            .format("%s ,", VideoResolution.ResolutionBand.HD_1080P.name());
    /**
     * Each band label except this last one ends in " ," because the labels are written side by
     * side as one legend row.
     */
    private static final String UHD = String.format("%s", VideoResolution.ResolutionBand.ULTRA_HD
            .name());
    // Color definitions for quality level and resolution points
    private static final int COLOR_LIGHT_BULE = Color.rgb(0x3e, 0x70, 0xa6);
    /**
     * Gold yellow and dark pink are shared: they mark baseline and audio bitrates, and also the SD
     * and ULTRA_HD resolution bands.
     */
    private static final int COLOR_GOLD_YELLOW = Color.rgb(0xbf, 0x9d, 0x29);
    private static final int COLOR_DARK_PINK = Color.rgb(0xa7, 0x1b, 0x40);
    /**
     * Thick strokes scale with graph height. A 300 px graph gives a 3 px width for error and
     * buffering bars and the error dot radius.
     */
    private static final float THICK_STROKE_WIDTH_RATIO = 0.01f;
    /**
     * Height in pixels of the plotting area between the two margins. It is set in init and read by
     * every drawer and by the scale mapping.
     */
    private int mLineGraphHeight = 0;
    /**
     * The "Point" paints fill dots. The "Line" paints draw connecting segments, and several also
     * carry a typeface and text size because drawKey writes key text with them.
     */
    private Paint mBitratePoint;
    private Paint mUpgradeBitratePoint;
    private Paint mBaselineBitratePoint;
    private Paint mAudioBitratePoint;
    private Paint mBitrateLine;
    private Paint mBitrateCapLine;
    private Paint mUpgradeBitrateLine;
    private Paint mBaselineBitrateLine;
    private Paint mAudioBitrateLine;
    private Paint mAudioBitrateCapLine;
    private Paint mResolutionSchemeLine;
    private Paint mRectPaint;
    private Paint mBandwidthPoint;
    private Paint mBandwidthErrorPoint;
    private Paint mCdnSwitchedLine;
    private Paint mQoeTriggeredCdnSwitchedLine;
    private Paint mCdnSwitchedText;
    private Paint mBufferingPoint;
    private Paint mBandwidthLine;
    private Paint mManifestRefreshLine;
    private Paint mPlayHeadLine;
    private Paint mPlayHeadText;
    private Paint mResolutionPaint;
    /**
     * Top of the active scale in kbps, chosen by setAxisScale. Plotted values are clamped to it,
     * and it is the axis maximum passed to the base drawAxis.
     */
    private int mMaxBitrate;
    /**
     * Bottom of the logarithmic scale in kbps: 75% of the lowest video or audio bitrate.
     */
    private int mMinBitrate;
    private int mMaxBitrateEqualSpacedBandwidth;
    private int mMaxBitrateLogarithmic;
    private int mMaxBitrateLinear;
    /**
     * Number of video quality levels. The equally spaced scale divides the plot into this many
     * plus one steps.
     */
    private int mNumQualityLevels;
    /**
     * log10 of mMinBitrate. The logarithmic mapping divides by it.
     */
    private double mLogMin;
    /**
     * Scale factor that maps the logarithmic ceiling to the full plot height; it is derived in
     * initForSession.
     */
    private double mHeightRatio;
    /**
     * Width in pixels derived from graph height in init. It is used as the error-bar stroke width
     * and as the error dot radius.
     */
    private float thickStrokeWidth;
    /**
     * Both createPoint and setAxisScale switch on this value, so it must hold a scale before the
     * first draw.
     */
    private DiagnosticsController.BandwidthScale mScale;
    private boolean mIsCompactViewEnabled;
    /**
     * Set once the manifest-derived maps and bounds are built. Nothing here clears it, so that
     * setup runs once per instance.
     */
    private boolean mInitForSession = false;
    /**
     * Ordered array of video quality levels by bitrate.
     */
    private QualityLevel[] mSortedVideoQualityLevels;
    /**
     * TreeMap to hold quality level points drawn on Y axis, <k,v> set to <bitrate, index>, indexed
     * by tree map get interval method.
     */
    private final TreeMap<Integer, Integer> mBitrateIndexMap = Maps.newTreeMap();
    /**
     * TreeMap to hold color pixel scheme assigned to each resolution.
     */
    private final TreeMap<Integer, Integer> mResolutionColorSchemeMap = Maps.newTreeMap();

    /**
     * HashMap holding the Y location on the axis of each quality level bitrate.
     */
    private final Map<Integer, Float> mBitrateYMap = Maps.newHashMap();
    /**
     * HashMap holding bitrate to resolution map.
     */
    private final Map<Integer, Integer> mBitrateResolutionMap = Maps.newHashMap();
    /**
     * Pixel distance from the origin up to the lowest quality level, refreshed by each drawAxis.
     * In the equally spaced scale this is exactly one step, and getEquispacedScalePoint uses it to
     * interpolate between neighbouring levels.
     */
    private float mSpaceBetweenYLabels;

    /**
     * Marks a bandwidth error with a full-height translucent bar and a dot at the reported
     * bitrate.
     */
    private final DataPointDrawer<ErrorDataPoint> mBandwidthErrorDataDrawer =
            new DataPointDrawer<ErrorDataPoint>() {
                @Override
                public void drawDataPoint(final Canvas canvas, final ErrorDataPoint bandwidthError,
                        final float xLocation) {
                    float originY = mOrigin.y;
                    float lineGraphYMax = originY - mLineGraphHeight;

                    canvas.drawLine(xLocation, mOrigin.y, xLocation, lineGraphYMax,
                                    mBandwidthErrorPoint);

                    long bps = bandwidthError.getBitrate();
                    // The bitrate is converted to kbps and capped at the scale top, so the dot
                    // never lands above the plot.
                    float cappedKbps = Math.min(mMaxBitrate, DataUnit.BITS.toKiloBits(bps));
                    PointF bandwidth = createPoint(xLocation, cappedKbps);
                    canvas.drawCircle(xLocation, bandwidth.y, thickStrokeWidth,
                                      mBandwidthErrorPoint);
                }
            };

    /**
     * Marks buffering with a full-height translucent bar. The data point itself is not inspected.
     */
    private final DataPointDrawer<BufferingDataPoint> mBufferingDataDrawer =
            new DataPointDrawer<BufferingDataPoint>() {
                @Override
                public void drawDataPoint(final Canvas canvas,
                        final BufferingDataPoint dataPoint,
                        final float xLocation) {
                    float originY = mOrigin.y;
                    float lineGraphYMax = originY - mLineGraphHeight;
                    canvas.drawLine(xLocation, mOrigin.y, xLocation, lineGraphYMax, mBufferingPoint);
                }
            };

    /**
     * Marks a CDN switch with a dashed vertical line. Switches whose failover rule id is "qoe" are
     * drawn in red; all others are drawn in white.
     */
    private final DataPointDrawer<CdnSwitchedDataPoint> mCdnSwitchedDataDrawer =
            new DataPointDrawer<CdnSwitchedDataPoint>() {
                @Override
                public void drawDataPoint(final Canvas canvas, final CdnSwitchedDataPoint cdnSwitch,
                        final float xLocation) {
                    // Walks upward from the origin in 30 px steps. Each step draws a 15 px dash
                    // and leaves a 15 px gap.
                    for (float yLocation = mOrigin.y;
                         yLocation > (mOrigin.y - mLineGraphHeight);
                         yLocation -= 2 * DOTTED_LINE_LENGTH) {

                        // Calling equals on the literal keeps a null rule id on the white branch
                        // instead of throwing.
                        if ("qoe".equals(cdnSwitch.getFailoverRuleId())) {
                            canvas.drawLine(xLocation, yLocation, xLocation,
                                            yLocation - DOTTED_LINE_LENGTH, mQoeTriggeredCdnSwitchedLine);
                        } else {
                            canvas.drawLine(xLocation, yLocation, xLocation,
                                            yLocation - DOTTED_LINE_LENGTH, mCdnSwitchedLine);
                        }
                    }
                }
            };
    /**
     * Draws a short tick at half the plot height, rising MANIFEST_REFRESH_MARKER_Y_AXIS_OFFSET
     * pixels above that point.
     */
    private final DataPointDrawer<ManifestRefreshDataPoint> mManifestRefreshDataDrawer =
            new DataPointDrawer<ManifestRefreshDataPoint>() {
                @Override
                public void drawDataPoint(final Canvas canvas,
                        final ManifestRefreshDataPoint dataPoint, final float xLocation) {
                    float yLocation = mOrigin.y - (MANIFEST_REFRESH_MARKER_POSITION_RATIO
                                                   * mLineGraphHeight);
                    canvas.drawLine(xLocation, yLocation, xLocation,
                                    yLocation - MANIFEST_REFRESH_MARKER_Y_AXIS_OFFSET,
                                    mManifestRefreshLine);
                }
            };

    /**
     * Populate bitrate index map.
     *
     * @param qualityLevels video quality levels
     */
    private void createBitrateIndexMap(final QualityLevel[] qualityLevels) {
        // Clearing first means each call replaces the mapping rather than merging into old levels.
        mBitrateIndexMap.clear();
        // Keys are truncated kbps and values are 1-based indices. Index 0 is left for the origin,
        // and the ceiling key takes mNumQualityLevels + 1, so mNumQualityLevels must already be
        // set. When two levels truncate to the same kbps, the later one's index wins.
        for (int i = 0; i < qualityLevels.length; i++) {
            mBitrateIndexMap.put((int) DataUnit.BITS.toKiloBits(qualityLevels[i].getBitrate()), i
                                                                                               + 1);
        }
        //This is added so that the maxBitrate co-ordinates can be figured out separately.
        mBitrateIndexMap.put(mMaxBitrate, mNumQualityLevels + 1);
    }

    /**
     * This handles all the logic to do draw quality levels, resolution points, data drawn by
     * drawData().
     */
    @Override
    public void draw(final Canvas canvas, final DiagnosticDataCollector dataCollector) {
        // initForSession returns true on every path, so drawing always continues; the call matters
        // for its one-time setup.
        if (!initForSession(dataCollector.getContext())) {
            return;
        }


        // Draws quality levels
        drawAxis(canvas,  dataCollector.getVideoFragmentQualityCounter());
        // Draws key at the top of the graph
        drawKey(canvas, dataCollector);

        // Runs after drawAxis, because the equally spaced mapping used while plotting data reads
        // the mSpaceBetweenYLabels value that drawAxis has just refreshed.
        drawData(canvas, dataCollector);

    }

    /**
     * Sets up geometry through initBase, derives the plot height and the thick stroke width from
     * the graph height, then builds every Paint that the drawers and the key use. It must run
     * before draw.
     */
    @Override
    public void init(final PointF origin, final PointF graphSize,
            final boolean isCompactViewEnabled) {
        super.initBase(origin, graphSize, BOTTOM_AXIS_MARGIN);
        mIsCompactViewEnabled = isCompactViewEnabled;

        final int bitrateColor = Color.RED;
        final int upgradeColor = COLOR_LIGHT_BULE;
        final int baselineColor = COLOR_GOLD_YELLOW;
        final int audioColor = COLOR_DARK_PINK;
        // For a 300 px graph: 300 - 40 - 25 = 235 px of plotting height.
        mLineGraphHeight = getHeight() - BOTTOM_AXIS_MARGIN - TOP_AXIS_MARGIN;

        thickStrokeWidth = THICK_STROKE_WIDTH_RATIO * getHeight();

        mBitratePoint = new Paint();
        mBitratePoint.setColor(bitrateColor);
        mBitratePoint.setStyle(Paint.Style.FILL_AND_STROKE);

        mUpgradeBitratePoint = new Paint();
        mUpgradeBitratePoint.setColor(upgradeColor);
        mUpgradeBitratePoint.setStyle(Paint.Style.FILL_AND_STROKE);

        mBaselineBitratePoint = new Paint();
        mBaselineBitratePoint.setColor(baselineColor);
        mBaselineBitratePoint.setStyle(Paint.Style.FILL_AND_STROKE);

        mAudioBitratePoint = new Paint();
        mAudioBitratePoint.setColor(audioColor);
        mAudioBitratePoint.setStyle(Paint.Style.FILL_AND_STROKE);

        mBitrateLine = new Paint();
        mBitrateLine.setColor(bitrateColor);
        mBitrateLine.setTypeface(Typeface.MONOSPACE);
        mBitrateLine.setTextSize(16);

        mBitrateCapLine = new Paint();
        mBitrateCapLine.setColor(Color.BLUE);
        mBitrateCapLine.setTypeface(Typeface.MONOSPACE);
        mBitrateCapLine.setTextSize(16);

        mUpgradeBitrateLine = new Paint();
        mUpgradeBitrateLine.setColor(upgradeColor);
        mUpgradeBitrateLine.setTextSize(16);

        mBaselineBitrateLine = new Paint();
        mBaselineBitrateLine.setColor(baselineColor);
        mBaselineBitrateLine.setTextSize(16);

        mAudioBitrateLine = new Paint();
        mAudioBitrateLine.setColor(audioColor);
        mAudioBitrateLine.setTypeface(Typeface.MONOSPACE);
        mAudioBitrateLine.setTextSize(16);

        mAudioBitrateCapLine = new Paint();
        mAudioBitrateCapLine.setColor(Color.CYAN);
        mAudioBitrateCapLine.setTypeface(Typeface.MONOSPACE);
        mAudioBitrateCapLine.setTextSize(16);

        mBandwidthPoint = new Paint();
        mBandwidthPoint.setColor(Color.YELLOW);
        // Half alpha on bandwidth dots and on the error, buffering and CDN markers lets the
        // bitrate lines beneath them stay visible.
        mBandwidthPoint.setAlpha(128);
        mBandwidthPoint.setStyle(Paint.Style.FILL_AND_STROKE);

        mBandwidthErrorPoint = new Paint();
        mBandwidthErrorPoint.setColor(Color.MAGENTA);
        mBandwidthErrorPoint.setAlpha(128);
        mBandwidthErrorPoint.setStrokeWidth(thickStrokeWidth);
        mBandwidthErrorPoint.setStyle(Paint.Style.FILL_AND_STROKE);

        mBufferingPoint = new Paint();
        mBufferingPoint.setColor(Color.CYAN);
        mBufferingPoint.setAlpha(128);
        mBufferingPoint.setStrokeWidth(thickStrokeWidth);

        mBandwidthLine = new Paint();
        mBandwidthLine.setColor(Color.YELLOW);
        mBandwidthLine.setStrokeWidth(2);
        mBandwidthLine.setTypeface(Typeface.MONOSPACE);
        mBandwidthLine.setTextSize(16);

        mCdnSwitchedLine = new Paint();
        mCdnSwitchedLine.setColor(Color.WHITE);
        mCdnSwitchedLine.setAlpha(128);
        mCdnSwitchedLine.setStyle(Paint.Style.FILL_AND_STROKE);
        mCdnSwitchedLine.setStrokeWidth(mMediumStrokeWidth);

        mQoeTriggeredCdnSwitchedLine = new Paint();
        mQoeTriggeredCdnSwitchedLine.setColor(Color.RED);
        mQoeTriggeredCdnSwitchedLine.setAlpha(128);
        mQoeTriggeredCdnSwitchedLine.setStyle(Paint.Style.FILL_AND_STROKE);
        mQoeTriggeredCdnSwitchedLine.setStrokeWidth(mMediumStrokeWidth);

        mCdnSwitchedText = new Paint();
        mCdnSwitchedText.setColor(Color.WHITE);
        mCdnSwitchedText.setAlpha(255);
        mCdnSwitchedText.setStrokeWidth(2);
        mCdnSwitchedText.setTextSize(16);

        mManifestRefreshLine = new Paint();
        mManifestRefreshLine.setColor(Color.GREEN);
        mManifestRefreshLine.setStrokeWidth(mMediumStrokeWidth);

        mPlayHeadLine = new Paint();
        mPlayHeadLine.setColor(Color.GREEN);
        mPlayHeadLine.setStrokeWidth(mMediumStrokeWidth);

        mPlayHeadText = new Paint();
        mPlayHeadText.setColor(Color.GREEN);
        mPlayHeadText.setTextSize(16);
        mPlayHeadText.setTextAlign(Paint.Align.CENTER);

        mResolutionPaint = new Paint();
        mResolutionPaint.setTextSize(14);
        mResolutionPaint.setTextAlign(Paint.Align.RIGHT);

        mResolutionSchemeLine = new Paint();
        mResolutionSchemeLine.setStrokeWidth(mMediumStrokeWidth);
        mResolutionSchemeLine.setTypeface(Typeface.MONOSPACE);
        mResolutionSchemeLine.setTextSize(16);

        // The backing rectangle paint exists only in compact view, and drawAxis uses it only under
        // the same flag.
        if (mIsCompactViewEnabled) {
            mRectPaint = new Paint();
            mRectPaint.setColor(Color.BLACK);
            mRectPaint.setAlpha(100);
            mRectPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Points mMaxBitrate at the ceiling computed for the chosen scale. Before initForSession has
     * run, all three ceilings are still 0. initForSession therefore calls this again with the
     * stored scale once they are known. A null scale makes the switch throw NullPointerException.
     */
    public void setAxisScale(final DiagnosticsController.BandwidthScale scale) {
        mScale = scale;
        switch (mScale) {
            case LINEAR:
                mMaxBitrate = mMaxBitrateLinear;
                break;
            case LOGARITHMIC:
                mMaxBitrate = mMaxBitrateLogarithmic;
                break;
            case EQUISPACED:
                mMaxBitrate = mMaxBitrateEqualSpacedBandwidth;
                break;
            default:
                break;
        }
    }

    /**
     * Draw quality levels, quality points and its resolutions on to the left Y side.
     *
     * @param canvas Canvas object to be drawn upon
     */
    private void drawAxis(final Canvas canvas, final VideoFragmentQualityCounter videoQualityCounter) {
        // The base class draws the axis for the current ceiling and plot height. The bitrate
        // labels are then layered on top.
        super.drawAxis(canvas, mMaxBitrate, mLineGraphHeight);
        if (mIsCompactViewEnabled) {
            // In compact view, shades a box the full graph width and height behind the plot. The
            // box starts 50 px left of the origin and reaches down through the bottom margin.
            canvas.drawRect(mOrigin.x - 50.0f, mOrigin.y + BOTTOM_AXIS_MARGIN
                                               - getHeight(), mOrigin.x - 50.0f
                                                              + getWidth(), mOrigin.y + BOTTOM_AXIS_MARGIN,
                            mRectPaint);
        }

        final QualityLevel[] sortedQualityLevels = mSortedVideoQualityLevels;
        final int sampleCountForAllBitrateLevels = videoQualityCounter.getTotalSampleCount();

        // For each quality level, computes its axis point on the current scale, records that y,
        // and draws its label. The label shows the level's kbps, its share of video fragment
        // samples, and its resolution height in the band colour.
        for (final QualityLevel qualityLevel : sortedQualityLevels) {
            // Draw corresponding data point
            PointF point = createPoint(mOrigin.x, DataUnit.BITS.toKiloBits(qualityLevel.getBitrate
                    ()));

            // Refilled every frame, so a scale change moves the recorded positions on the next
            // draw.
            mBitrateYMap.put((int) DataUnit.BITS.toKiloBits(qualityLevel.getBitrate()), point
                    .y);
            // Each level's truncated kbps was entered by initForSession from the same array, so
            // this unboxing lookup finds a value.
            final int resolutionHeight = mBitrateResolutionMap.get(
                    (int) DataUnit.BITS.toKiloBits(qualityLevel.getBitrate()));
            final int sampleCountForBitrate = videoQualityCounter
                    .getSampleCountForBitrate(qualityLevel.getBitrate());
            // Uses integer percent. For example, 37 of 120 samples gives 3700 / 120 = 30, so the
            // label is " 37(30%) ". With no samples at all the label reads " No data. ", which
            // avoids dividing by zero.
            final String bitrateSampleCountPercentageString = sampleCountForAllBitrateLevels > 0 ?
                    String.format(" %s(%s%%) ",
                                  sampleCountForBitrate,
                            (sampleCountForBitrate * 100)
                            / sampleCountForAllBitrateLevels) : " No data. ";

            // Draw the bitrate label on the axis line, with its sample share and resolution
            // height.
            drawHorizontalAxis(canvas,
                               point,
                               String.valueOf((int) DataUnit.BITS
                                       .toKiloBits(qualityLevel.getBitrate())),
                               bitrateSampleCountPercentageString
                               + "(" + String.valueOf(resolutionHeight) + ")",
                               mLightAxisPaint,
                               getResolutionPaint(resolutionHeight));
        }

        // Reads element 0 of the sorted levels, so at least one video quality level is needed. The
        // result is the gap that equally spaced interpolation treats as one step.
        mSpaceBetweenYLabels = mOrigin.y - mBitrateYMap.get(
                (int) DataUnit.BITS.toKiloBits(mSortedVideoQualityLevels[0].getBitrate()));
    }

    /**
     * Draws the collected data points, the time labels and the playhead. The logic is broken
     * down into different methods for each type of information to be drawn for better
     * readability.
     *
     * @param canvas         Canvas object.
     * @param dataCollector diagnostic data collector object.
     */
    private void drawData(final Canvas canvas, final DiagnosticDataCollector dataCollector) {
        // The playhead is used both to pick where each series starts and to place the playhead
        // marker.
        final TimeSpan playHeadInNanos = new TimeSpan(dataCollector.getPlayHeadInNanos());
        // The diagnostic series runs first because it returns the start timestamp in milliseconds.
        // Every other series, the time labels and the playhead are positioned against that value.
        final long startTimeStamp = drawDiagnosticPoints(canvas, dataCollector, playHeadInNanos);
        drawBandwidthErrorDataPoints(canvas, dataCollector, playHeadInNanos, startTimeStamp);
        drawBufferingDataPoints(canvas, dataCollector, playHeadInNanos, startTimeStamp);
        drawCdnSwitchedDataPoints(canvas, dataCollector, playHeadInNanos, startTimeStamp);
        drawManifestRefreshDataPoints(canvas, dataCollector, playHeadInNanos, startTimeStamp);

        // Labels start at the same timestamp as the data, so they line up with the plotted points.
        drawLabels(canvas, startTimeStamp);

        // Draw playhead at its current position
        float xPosition = getXLocationFromTimeStamp(playHeadInNanos, startTimeStamp);
        // Keep the playhead from being drawn left of the first x location.
        xPosition = Math.max(this.mFirstXLocation, xPosition);
        // The playhead is a full-height line; the max above pins it to the first x location when
        // its timestamp maps further left.
        canvas.drawLine(xPosition, mOrigin.y, xPosition,
                        mOrigin.y - mLineGraphHeight, mPlayHeadLine);
        // The time text is centred on the playhead line (the paint aligns to CENTER) and sits 3 px
        // above the top of the plot.
        canvas.drawText(playHeadInNanos.toString(), xPosition,
                        mOrigin.y - mLineGraphHeight - 3, mPlayHeadText);
    }

    private void drawBandwidthErrorDataPoints(final Canvas canvas,
                                              final DiagnosticDataCollector dataCollector, final TimeSpan currentTimeSpan,
                                              final long startTimeStamp) {
        // Error points are plotted by the drawer that adds a bitrate dot to each bar.
        drawDataPoints(canvas, dataCollector.getErrorDataPoints(),
                       currentTimeSpan, startTimeStamp,
                       mBandwidthErrorDataDrawer);
    }

    private void drawBufferingDataPoints(final Canvas canvas,
                                         final DiagnosticDataCollector dataCollector, final TimeSpan currentTimeSpan,
                                         final long startTimeStamp) {
        // Buffering events become full-height bars.
        drawDataPoints(canvas, dataCollector.getBufferingDataPoints(),
                       currentTimeSpan, startTimeStamp,
                       mBufferingDataDrawer);
    }

    private void drawCdnSwitchedDataPoints(final Canvas canvas,
                                           final DiagnosticDataCollector dataCollector, final TimeSpan currentTimeSpan,
                                           final long startTimeStamp) {
        final TreeSet<CdnSwitchedDataPoint> cdnSwitchedDataPoints = dataCollector
                .getCdnSwitchedDataPoints();
        // Plots every visible switch as a dashed line, then writes one summary line.
        drawDataPoints(canvas, cdnSwitchedDataPoints,
                       currentTimeSpan, startTimeStamp,
                       mCdnSwitchedDataDrawer);

        // The CDN summary text is drawn all the way at the start of the graph
        if (!cdnSwitchedDataPoints.isEmpty()) {
            // The summary is anchored just right of the y-axis, below the key rows.
            final PointF locationPoint = new PointF(mOrigin.x + CDN_TEXT_X_AXIS_OFFSET,
                                                    mOrigin.y - mLineGraphHeight
                                                    + CDN_TEXT_Y_AXIS_OFFSET);
            // Shows only the last switch in the set's ordering, as old CDN to new CDN. The text is
            // drawn even when that switch falls left of the visible range.
            final String cdnSummary =
                    "Old CDN: " + cdnSwitchedDataPoints.last().getOldCdn()
                    + " -> New CDN: " + cdnSwitchedDataPoints.last().getNewCdn();
            canvas.drawText(cdnSummary, locationPoint.x, locationPoint.y, mCdnSwitchedText);
        }
    }

    private void drawManifestRefreshDataPoints(final Canvas canvas,
            @Nonnull final DiagnosticDataCollector dataCollector, final TimeSpan currentTimeSpan,
            final long startTimeStamp) {
        // Fails fast with the message "collector" before any drawing when the collector is null.
        Preconditions.checkNotNull(dataCollector, "collector");
        drawDataPoints(canvas, dataCollector.getManifestRefreshDataPoints(), currentTimeSpan,
                startTimeStamp, mManifestRefreshDataDrawer);
    }

    /**
     * Shared walk for the event series. It starts from findStartingIterator's position, converts
     * each timestamp to x against the shared start, and hands only points right of mFirstXLocation
     * to the drawer.
     */
    private <T extends DataPoint> void drawDataPoints(final Canvas canvas,
                                                      final TreeSet<T> dataPoints,
                                                      @Nonnull final TimeSpan currentTimeSpan, final long startTimeStamp,
                                                      final DataPointDrawer<T> drawer) {
        // The whole walk runs under the set's own monitor. A TreeSet iterator fails fast on
        // structural changes during iteration, so writers need to lock the same object.
        synchronized (dataPoints) {
            if (!dataPoints.isEmpty()) {
                final Iterator<T>
                        iterator = findStartingIterator(dataPoints, currentTimeSpan);
                while (iterator.hasNext()) {
                    final T dataPoint = iterator.next();
                    float xLocation = getXLocationFromTimeStamp(dataPoint.getTimeStamp(),
                                                                startTimeStamp);
                    // The check is strict, so a point landing exactly on the first x location is
                    // skipped.
                    if (xLocation > this.mFirstXLocation) {
                        drawer.drawDataPoint(canvas, dataPoint, xLocation);
                    }
                }
            }
        }
    }

    /**
     * Plots the main series: video bitrate (split into upgrade, baseline and other fragment
     * lines), bandwidth dots, the average-bandwidth line and the audio bitrate line. Each series
     * keeps its own previous point, so segments only join points of the same series. The first
     * visited point's timestamp in milliseconds is returned as the x reference, or 0 when the set
     * is empty.
     */
    private long drawDiagnosticPoints(final Canvas canvas,
                                      final DiagnosticDataCollector dataCollector, final TimeSpan currentTimeSpan) {
        long startTimeStamp = 0L;
        PointF bandwidthPoint;
        PointF averageBandwidthPoint;
        PointF videoBitratePoint = null;
        PointF upgradeBitratePoint = null;
        PointF baselineBitratePoint = null;
        PointF audioBitratePoint = null;

        final TreeSet<DiagnosticDataPoint> diagnosticPoints = dataCollector
                .getDiagnosticDataPoints();
        synchronized (diagnosticPoints) {
            if (!diagnosticPoints.isEmpty()) {
                final Iterator<DiagnosticDataPoint> iterator
                        = findStartingIterator(diagnosticPoints, currentTimeSpan);
                // The first point from the starting iterator fixes startTimeStamp. Every x
                // location, this series and all the others included, is measured against it.
                DiagnosticDataPoint previousDataPoint = iterator.next();
                startTimeStamp = previousDataPoint.getTimeStamp().getTotalMilliseconds();
                bandwidthPoint = null;
                averageBandwidthPoint = null;

                // previousDataPoint holds the next point to draw. It becomes null after the last
                // one, which ends the loop.
                while (previousDataPoint != null) {
                    // Each pass draws the point fetched on the previous pass, until the iterator
                    // has no more points.
                    final DiagnosticDataPoint currentDataPoint = previousDataPoint;
                    final long downloadRate = currentDataPoint.getDownloadRate();
                    final long averageDownloadRate =
                            currentDataPoint.getAverageDownloadRate();

                    final float xLocation = getXLocationFromTimeStamp(
                            currentDataPoint.getTimeStamp(), startTimeStamp);

                    // Bandwidth and average bandwidth are plotted only from video points. Audio
                    // points add to the audio line only, and any other stream type is ignored.
                    final StreamType streamType = currentDataPoint.getStreamType();
                    switch (streamType) {
                        case VIDEO:
                            // Video Bitrate: line drawn with connected points
                            final FragmentType fragmentType = currentDataPoint.getFragmentType();
                            // Upgrade and baseline fragments get their own coloured lines, and any
                            // other fragment type goes on the main red line. Because of this
                            // split, a line only connects consecutive fragments of the same kind.
                            switch (fragmentType) {
                                case UPGRADE:
                                    upgradeBitratePoint = drawLineSegment(canvas, xLocation,
                                                                          upgradeBitratePoint,
                                                                          currentDataPoint.getBitrate(),
                                                                          mUpgradeBitrateLine, mUpgradeBitratePoint);
                                    break;
                                case BASELINE:
                                    baselineBitratePoint = drawLineSegment(canvas, xLocation,
                                                                           baselineBitratePoint,
                                                                           currentDataPoint.getBitrate(),
                                                                           mBaselineBitrateLine, mBaselineBitratePoint);
                                    break;
                                default:
                                    videoBitratePoint = drawLineSegment(canvas, xLocation,
                                                                        videoBitratePoint,
                                                                        currentDataPoint.getBitrate(), mBitrateLine,
                                                                        mBitratePoint);
                            }

                            // Bandwidth is drawn as points
                            bandwidthPoint = drawLineSegment(canvas, xLocation, bandwidthPoint,
                                                             downloadRate, null, mBandwidthPoint);

                            // Average bandwidth is drawn as a line
                            averageBandwidthPoint = drawLineSegment(canvas, xLocation, averageBandwidthPoint,
                                                                    averageDownloadRate, mBandwidthLine, null);
                            break;
                        case AUDIO:
                            // Audio bitrate is drawn as line
                            audioBitratePoint = drawLineSegment(canvas, xLocation,
                                                                audioBitratePoint,
                                                                currentDataPoint.getBitrate(), mAudioBitrateLine,
                                                                mAudioBitratePoint);
                            break;
                        default:
                            break;
                    }

                    // Fetching the next point here, after drawing, is what lets the loop test for
                    // null rather than calling hasNext at the top.
                    previousDataPoint = iterator.hasNext() ? iterator.next() : null;
                }

            }
        }
        // Returns 0 when there are no diagnostic points, so the labels then start at zero.
        return startTimeStamp;
    }

    /**
     * Plots one value and returns its point, so the caller can pass it back as previousPoint next
     * time. A null pointPaint skips the dot and a null linePaint skips the segment; this is how
     * bandwidth is drawn as dots only and average bandwidth as a line only. No segment is drawn
     * for a series' first point.
     */
    private PointF drawLineSegment(final Canvas canvas, final float xLocation,
                                   final PointF previousPoint, final long bits, final Paint linePaint,
                                   final Paint pointPaint) {
        // Converts bps to kbps and clamps to the scale top. With a 6500 kbps ceiling, 9000000 bps
        // becomes 9000 and is drawn at 6500.
        final PointF bitratePoint = createPoint(xLocation,
                                                Math.min(mMaxBitrate, DataUnit.BITS.toKiloBits(bits)));
        if (pointPaint != null) {
            // Dots use the medium stroke width from the base class as their radius.
            canvas.drawCircle(bitratePoint.x, bitratePoint.y, mMediumStrokeWidth, pointPaint);
        }
        if (linePaint != null && previousPoint != null) {
            canvas.drawLine(previousPoint.x, previousPoint.y, bitratePoint.x, bitratePoint.y,
                            linePaint);
        }
        // The point is returned even when nothing was drawn, so later segments still connect to
        // it.
        return bitratePoint;
    }

    /**
     * Despite its name, the bits argument is in kbps: every caller converts first. The method maps
     * that value to a screen y under the current scale. The result is null if mScale matches none
     * of the three cases.
     */
    private PointF createPoint(final float xValue, final float bits) {
        PointF point = null;
        switch (mScale) {
            case LINEAR:
                // Linear mapping. For example, 3000 kbps with a 6500 kbps ceiling and a 235 px
                // plot gives 3000 / 6500 * 235 ≈ 108.5 px above the origin.
                point = new PointF(xValue, mOrigin.y - ((bits / mMaxBitrateLinear) * mLineGraphHeight));
                break;
            case LOGARITHMIC:
                // Logarithmic scale relative to the lowered minimum bitrate.
                double height = Math.log10(bits) / mLogMin - 1;
                // The value is a ratio of logs, log10(kbps) / log10(min) - 1, scaled so that the
                // minimum maps to 0 and the log ceiling to the full height. With min 300 and
                // ceiling 10000 the ratio is about 1.626. Then 1000 kbps gives (3 / 2.477 - 1) *
                // 1.626 ≈ 0.343, which is about 81 px up a 235 px plot.
                point = new PointF(xValue,
                                   (float) (mOrigin.y - height * mLineGraphHeight * mHeightRatio));
                break;
            case EQUISPACED:
                // Positions depend on quality-level rank rather than bitrate size, with
                // interpolation between levels.
                point = getEquispacedScalePoint(xValue, bits);
                break;
            default:
                break;
        }
        return point;
    }

    /**
     * Snaps the value to the nearer neighbouring key in mBitrateIndexMap and places it at index /
     * (levels + 1) of the plot height. It then shifts the point by the value's distance from that
     * key, as a fraction of the gap between the two keys, times one label spacing. Values that
     * land exactly on a key, or above the top key, get no shift.
     */
    private PointF getEquispacedScalePoint(final float xLocation, final float valueOfBitrate) {
        final Map.Entry<Integer, Integer> bitrateLowerFloorEntry =
                mBitrateIndexMap.floorEntry((int) valueOfBitrate);
        final Map.Entry<Integer, Integer> bitrateUpperCeilingEntry =
                mBitrateIndexMap.ceilingEntry((int) valueOfBitrate);
        int numQualityLevelsAboveOrEqualBitrate = 0;
        if (bitrateLowerFloorEntry != null && bitrateUpperCeilingEntry != null) {
            // Picks the nearer of the floor and ceiling keys. Because the comparison is strict, a
            // value exactly halfway goes to the ceiling.
            numQualityLevelsAboveOrEqualBitrate =
                    Math.abs(valueOfBitrate - bitrateLowerFloorEntry.getKey()) <
                    Math.abs(valueOfBitrate - bitrateUpperCeilingEntry.getKey()) ?
                    bitrateLowerFloorEntry.getValue() : bitrateUpperCeilingEntry.getValue();
        } else {
            // Both lookups can be null only when the index map is empty.
            if (bitrateLowerFloorEntry == null && bitrateUpperCeilingEntry == null) {
                // No entries to compare against, so the index stays at zero.
            } else {
                // When only one neighbour exists, its index is used. A missing floor means the
                // value is below the lowest level, and a missing ceiling means it is above the top
                // key.
                numQualityLevelsAboveOrEqualBitrate = (bitrateLowerFloorEntry != null) ?
                        bitrateLowerFloorEntry.getValue() : bitrateUpperCeilingEntry
                        .getValue();
            }
        }

        // With 4 levels, index 2 gives 2 / 5 = 0.4, which is 94 px up a 235 px plot.
        float scaledBitrateQualityLevelHeight =
                (float) (numQualityLevelsAboveOrEqualBitrate) / (mNumQualityLevels + 1);
        float bitrateMarkerYLocationEquallySpaced =
                mOrigin.y - (scaledBitrateQualityLevelHeight * mLineGraphHeight);

        // Missing lower entry falls back to <0, 0>; missing upper entry falls back to the lower one.
        Map.Entry<Integer, Integer> reqEntry = bitrateLowerFloorEntry;
        // Below the lowest key there is no floor, so a synthetic <0, 0> entry serves as the lower
        // bound for the interpolation.
        if (reqEntry == null) {
            final TreeMap<Integer, Integer> zeroEntryMap = Maps.newTreeMap();
            zeroEntryMap.put(0, 0);
            reqEntry = zeroEntryMap.firstEntry();
        }
        // Above the top key there is no ceiling, so currentEntry falls back to the floor. The keys
        // then match, and the else branch returns the unshifted position.
        Map.Entry<Integer, Integer> currentEntry = bitrateUpperCeilingEntry != null ?
                                                   bitrateUpperCeilingEntry : reqEntry;
        if (currentEntry.getKey().intValue() != reqEntry.getKey().intValue()) {
            // The shift is measured from the same key the index came from, so the curve stays
            // continuous across the midpoint between two levels.
            final float nearestBitrate =
                    Math.abs(valueOfBitrate - reqEntry.getKey()) <
                    Math.abs(valueOfBitrate - currentEntry.getKey())
                    ? reqEntry.getKey().floatValue() : currentEntry.getKey().floatValue();

            // For example, with levels at 1000 (index 1) and 2000 (index 2), 1300 snaps to 1000
            // and rises by 300 / 1000 = 0.3 spacing. 1700 snaps to 2000 and drops by 0.3 spacing.
            float bitrateMarkerYLocationEquallySpaced2 =
                    bitrateMarkerYLocationEquallySpaced
                    - mSpaceBetweenYLabels * (valueOfBitrate - nearestBitrate)
                      / (currentEntry.getKey() - reqEntry.getKey());
            return new PointF(xLocation, bitrateMarkerYLocationEquallySpaced2);
        } else {
            return new PointF(xLocation, bitrateMarkerYLocationEquallySpaced);
        }
    }

    /**
     * Draw players setting key as below(on drawKey):
     * <p/>
     * Bandwidth: %s kbps
     * Video Bitrate: %s (Cap: %s - description)
     * Audio Bitrate: %s (description)
     *
     * @param canvas Canvas object to be drawn upon
     */
    private void drawKey(final Canvas canvas,
            final DiagnosticDataCollector diagnosticDataCollector) {
        // Every text starts as a bare label. The labels keep no values when there are no
        // diagnostic points, and the cap texts stay absent unless a matching point supplies them.
        String bandwidthText = BANDWIDTH;
        String videoBitrateText = VIDEO_BITRATE;
        Optional<String> videoBitrateCapText = Optional.absent();
        String audioBitrateText = AUDIO_BITRATE;
        Optional<String> audioBitrateCapText = Optional.absent();
        final TreeSet<DiagnosticDataPoint> bandwidthDataPoints =
                diagnosticDataCollector.getDiagnosticDataPoints();

        // Reads the latest points under the set's monitor, the same lock drawDiagnosticPoints
        // takes.
        synchronized (bandwidthDataPoints) {
        if (!bandwidthDataPoints.isEmpty()) {
            // Bandwidth comes from the last point's download rate, divided by 1000 with integer
            // division and left-padded to 8 characters.
            bandwidthText = String.format("%s %s kbps", BANDWIDTH,
                    padLeft(bandwidthDataPoints.last().getDownloadRate() / 1000, 8));

            // Current quality level for video
            for (final DiagnosticDataPoint dataPoint : bandwidthDataPoints.descendingSet()) {
                // The scan runs newest first in set order and stops at the first video point. Its
                // bitrate is printed as stored, without a kbps conversion.
                if (dataPoint.getStreamType() == StreamType.VIDEO) {
                    videoBitrateText = String.format("%s %s", VIDEO_BITRATE,
                                                     padLeft(dataPoint.getBitrate(), 8));
                    // The cap text appears only when the point carries a cap. A missing
                    // description shows as "Unknown".
                    if (dataPoint.getBitrateCap().isPresent()) {
                        videoBitrateCapText = Optional.of(String.format(" (%s%s - %s)", BITRATE_CAP,
                                                                        padLeft(dataPoint.getBitrateCap().get(), 8), dataPoint.getBitrateCapDescription().or("Unknown")));
                    }
                    break;
                }
            }

            // Current quality level for audio
            for (final DiagnosticDataPoint dataPoint : bandwidthDataPoints.descendingSet()) {
                if (dataPoint.getStreamType() == StreamType.AUDIO) {
                    audioBitrateText = String.format("%s %s", AUDIO_BITRATE,
                                                     padLeft(dataPoint.getBitrate(), 8));
                    // Unlike video, the audio parenthetical is always set once an audio point
                    // exists, and it holds only the description.
                    audioBitrateCapText = Optional.of(String.format(" (%s)", dataPoint.getBitrateCapDescription().or("Unknown")));
                    break;
                }
            }
        }
        }

        // The key starts 20 px below the top of the plot area, at the same x as the CDN summary.
        final PointF currentLocationPoint = new PointF(mOrigin.x + CDN_TEXT_X_AXIS_OFFSET, mOrigin.y - mLineGraphHeight + 20.0f);
        final PointF bandwidthTextIntervals = writeText(canvas, bandwidthText, currentLocationPoint, mBandwidthLine);
        // Each row moves down by the measured height of the text drawn before it.
        currentLocationPoint.y += bandwidthTextIntervals.y;

        // Compact view stops after the bandwidth row.
        if(!mIsCompactViewEnabled) {
            currentLocationPoint.x = mOrigin.x + CDN_TEXT_X_AXIS_OFFSET;
            final PointF videoTextIntervals = writeText(canvas, videoBitrateText,  currentLocationPoint, mBitrateLine);
            // x moves past the measured width of the video text, so the cap text follows it on the
            // same row.
            currentLocationPoint.x += videoTextIntervals.x;
            float maxVideoIntervalsY = videoTextIntervals.y;

            if (videoBitrateCapText.isPresent()) {
                final PointF videCapTextIntervals = writeText(canvas, videoBitrateCapText.get(), currentLocationPoint, mBitrateCapLine);
                maxVideoIntervalsY = videCapTextIntervals.y;
            }
            // The row height is the taller of the bitrate text and the cap text.
            currentLocationPoint.y += Math.max(maxVideoIntervalsY, videoTextIntervals.y);


            currentLocationPoint.x = mOrigin.x + CDN_TEXT_X_AXIS_OFFSET;
            final PointF audioTextIntervals = writeText(canvas, audioBitrateText,  currentLocationPoint, mAudioBitrateLine);
            currentLocationPoint.x += audioTextIntervals.x;

            if (audioBitrateCapText.isPresent()) {
                writeText(canvas, audioBitrateCapText.get(), currentLocationPoint, mAudioBitrateLine);
            }
            // The row moves down by the larger of the audio and video text heights.
            currentLocationPoint.y += Math.max(audioTextIntervals.y, videoTextIntervals.y);


            currentLocationPoint.x = mOrigin.x + CDN_TEXT_X_AXIS_OFFSET;
            // The legend colours match populateResolutionColorSchemeMap. The shared paint is
            // recoloured before each band name is written, and it is left dark pink afterwards.
            mResolutionSchemeLine.setColor(Color.CYAN);
            final PointF subTextIntervals = writeText(canvas, SUB_SD, currentLocationPoint, mResolutionSchemeLine);
            currentLocationPoint.x += subTextIntervals.x;
            mResolutionSchemeLine.setColor(COLOR_GOLD_YELLOW);
            final PointF sdTextIntervals = writeText(canvas, SD, currentLocationPoint, mResolutionSchemeLine);
            currentLocationPoint.x += sdTextIntervals.x;
            mResolutionSchemeLine.setColor(Color.RED);
            final PointF hdTextIntervals = writeText(canvas, HD, currentLocationPoint, mResolutionSchemeLine);
            currentLocationPoint.x += hdTextIntervals.x;
            mResolutionSchemeLine.setColor(Color.GREEN);
            final PointF hd_1080pTextIntervals = writeText(canvas, HD_1080P, currentLocationPoint, mResolutionSchemeLine);
            currentLocationPoint.x += hd_1080pTextIntervals.x;
            mResolutionSchemeLine.setColor(COLOR_DARK_PINK);
            writeText(canvas, UHD, currentLocationPoint, mResolutionSchemeLine);
        }

    }

    /**
     * Writes ten time labels, 30 seconds apart, starting at startTimeStamp. They are spaced evenly
     * across the width minus 55 px; a 1055 px graph, for instance, puts them 100 px apart.
     */
    private void drawLabels(final Canvas canvas, final long startTimeStamp) {
        Long start = startTimeStamp;
        float x = mOrigin.x;
        // Ten labels, 30 seconds apart
        for (int index = 0; index < 10; index++) {
            drawXAxisLabel(canvas, new PointF(x, mOrigin.y), TimeSpan.fromMilliseconds(start)
                    .toString(TimeUnit.MILLISECONDS), mXAxisTextPaint);
            start += 30000L;
            x += (getWidth() - 50 - 5.0f) / 10.0f;
        }
    }

    /**
     * Colours a label by resolution band. A height between two band minimums takes the lower
     * band's colour, and an exact minimum takes that band's colour. The single shared paint is
     * recoloured and returned, so each result must be used before the next call.
     */
    @Nonnull
    private Paint getResolutionPaint(final int resolution) {
        final Map.Entry<Integer, Integer> resolutionLowerFloorEntry =
                mResolutionColorSchemeMap.floorEntry(resolution);
        final Map.Entry<Integer, Integer> resolutionUpperCeilingEntry =
                mResolutionColorSchemeMap.ceilingEntry(resolution);
        Integer color = resolution < resolutionUpperCeilingEntry.getKey()
                        ? resolutionLowerFloorEntry.getValue() : resolutionUpperCeilingEntry.getValue();

        mResolutionPaint.setColor(color);
        return mResolutionPaint;
    }

    /**
     * Builds per-session state from the manifest: sorted video levels, resolution heights per
     * kbps, scale ceilings, the log-scale constants, the equally spaced index map and the band
     * colours. The work runs only on the first call.
     */
    private boolean initForSession(final ContentSessionContext context) {

        final Manifest manifest = context.getManifest();
        if (!mInitForSession) {

            final StreamIndex videoStream = manifest.getVideoStream();
            // Levels are taken at the video stream's current consumption head, so they reflect the
            // manifest at that position.
            mSortedVideoQualityLevels =
                    videoStream.getSortedQualityLevels(context.getState().getConsumptionHead(
                            videoStream.getIndex()));

            final QualityLevel[] sortedQualityLevels = mSortedVideoQualityLevels;
            mBitrateResolutionMap.clear();
            int consumptionHead = context.getState().getConsumptionHead(videoStream.getIndex());
            for (final QualityLevel qualityLevel : sortedQualityLevels) {
                // Each level's max height comes from the level at or above its bitrate, cast to
                // VideoQualityLevel. It is keyed by truncated kbps, matching the lookup in
                // drawAxis.
                final VideoQualityLevel currentVideoQualityLevel =
                        (VideoQualityLevel) videoStream
                                .getQualityLevelGreaterThanEqual(consumptionHead, qualityLevel
                                        .getBitrate());
                mBitrateResolutionMap.put((int) DataUnit.BITS.toKiloBits(qualityLevel.getBitrate
                        ()), currentVideoQualityLevel.getMaxHeight());
            }

            // Tracked in bps. With no video levels, max stays 0 and min stays Integer.MAX_VALUE
            // until an audio level lowers it.
            int maxBitrate = 0;
            int minBitrate = Integer.MAX_VALUE;

            for (final QualityLevel qualityLevel : sortedQualityLevels) {
                maxBitrate = Math.max(maxBitrate, qualityLevel.getBitrate());
                minBitrate = Math.min(minBitrate, qualityLevel.getBitrate());
            }

            // The four audio codecs checked for a lower minimum bitrate. Streams the manifest
            // lacks are skipped.
            final List<String> audioStreamTypes = Lists.newArrayList(AudioStreamType.AACH
                    .getFourCC(), AudioStreamType.AACHV2.getFourCC(), AudioStreamType.AACL.getFourCC
                    (), AudioStreamType.DDP.getFourCC());

            for (final String audioStreamType : audioStreamTypes) {
                final StreamIndex audioStream
                        = manifest.getAudioStream(audioStreamType, null);
                if (audioStream == null) {
                    continue;
                }

                final QualityLevel[] audioSortedQualityLevels =
                        audioStream.getSortedQualityLevels(context.getState()
                                                                   .getConsumptionHead(audioStream.getIndex()));

                // Takes element 0 of the sorted audio levels as that stream's minimum. An empty
                // array is skipped.
                if (audioSortedQualityLevels.length > 0) {
                    // Update min bitrate to accommodate the lowest of audio and video tracks
                    minBitrate = Math.min(minBitrate, audioSortedQualityLevels[0].getBitrate());
                }
            }

            // Integer division truncates to whole kbps. For example, 5800000 bps gives 5800 + 500
            // = 6300.
            mMaxBitrateLinear = (maxBitrate / 1000) + PADDING_ABOVE_MAX_BITRATE_KILOBITS_LINEAR;

            mMaxBitrateLogarithmic = (maxBitrate / 1000)
                                     + PADDING_ABOVE_MAX_BITRATE_KILOBITS_LOGARITHMIC;

            mMaxBitrateEqualSpacedBandwidth = (maxBitrate / 1000)
                                              + PADDING_ABOVE_MAX_BITRATE_KILOBITS_EQUALLY_SPACED;
            // Re-applies the stored scale so mMaxBitrate picks up the ceilings just computed
            // instead of the zeros it saw earlier.
            setAxisScale(mScale);

            // Use 75% of the lowest bitrate as the bottom of the logarithmic scale.
            mMinBitrate = (minBitrate / 1000);
            // The compound assignment truncates back to int. For example, 400000 bps gives 400
            // kbps, and 400 * 0.75 = 300.
            mMinBitrate *= 0.75;

            // A 300 kbps minimum gives about 2.477.
            mLogMin = Math.log10(mMinBitrate);
            // The inverse of the log-ratio height at the ceiling, so the ceiling maps to exactly
            // the full plot height.
            mHeightRatio =
                    1.0 / (Math.log10(mMaxBitrateLogarithmic) / mLogMin - 1);
            // Set before createBitrateIndexMap, which uses it for the ceiling's index.
            mNumQualityLevels = sortedQualityLevels.length;

            createBitrateIndexMap(sortedQualityLevels);
            // Cleared because the old y positions belonged to a different level set. drawAxis
            // refills the map on the next frame.
            mBitrateYMap.clear();
            populateResolutionColorSchemeMap();
            // Only after this point do later draws skip the setup.
            mInitForSession = true;
        }
        return true;
    }

    /**
     * Right-aligns a number in a field of the given width. For example, 750 with width 8 gives "
     * 750". Guava's padStart leaves longer values unchanged.
     */
    private String padLeft(final long value, final int length) {
        return Strings.padStart(Long.toString(value), length, ' ');
    }

    /**
     * Keys are each band's minimum height, so getResolutionPaint can choose a colour with floor
     * and ceiling lookups.
     */
    private void populateResolutionColorSchemeMap() {
        mResolutionColorSchemeMap
                .put(VideoResolution.ResolutionBand.SUB_SD.getMinHeight(), Color.CYAN);
        mResolutionColorSchemeMap
                .put(VideoResolution.ResolutionBand.SD.getMinHeight(), COLOR_GOLD_YELLOW);
        mResolutionColorSchemeMap
                .put(VideoResolution.ResolutionBand.HD.getMinHeight(), Color.RED);
        mResolutionColorSchemeMap
                .put(VideoResolution.ResolutionBand.HD_1080P.getMinHeight(), Color.GREEN);
        mResolutionColorSchemeMap
                .put(VideoResolution.ResolutionBand.ULTRA_HD.getMinHeight(), COLOR_DARK_PINK);
    }

    /**
     * Draws the text with its baseline at the given position and returns the text bounds' width
     * and height. Callers add these to advance along a row or down to the next one.
     */
    private PointF writeText(final Canvas canvas, final String text, final PointF currentScreenPosition, final Paint textPaint) {
        canvas.drawText(text, currentScreenPosition.x , currentScreenPosition.y, textPaint);
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        return new PointF(Math.abs(rect.right - rect.left), Math.abs(rect.top - rect.bottom));
    }


    /**
     * Draws a single data point at the given x location.
     *
     * @param <T> type of the data point.
     */
    private interface DataPointDrawer<T extends DataPoint> {
        /**
         * Called only for points whose x lies right of the first x location, with x already
         * computed from the point's timestamp.
         */
        void drawDataPoint(Canvas canvas, T dataPoint, float xLocation);
    }
}
