/*
 * Bundles a renderer's performance figures for reporting: a frame rate, a total dropped-frame
 * count and a last sample bitrate held as plain fields, a list of renderer buffers, and a wrapped
 * MutableRendererPerformanceData that supplies every other counter. A value of -1 in the frame
 * rate or dropped-frame field means "not given", and the matching getter then derives its answer
 * from the wrapped data instead. Each public constructor chooses which fields are given directly
 * and which are left to the wrapped data. All fields are final, and the getters only read them.
 */
package com.amazon.avod.media.playback.support;

import android.text.format.DateUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Immutable data class for reporting playback performance data.
 */
@Immutable
public class RendererPerformanceData {
    /**
     * Unset value for numbers, i.e. frame rate, total dropped frames and bitrate
     **/
    private static final int UNDEFINED = -1;

    /**
     * Shared instance built by the no-argument constructor: frame rate 0.0, zero dropped frames,
     * bitrate -1, a new MutableRendererPerformanceData and an empty buffer list.
     */
    public static final RendererPerformanceData EMPTY_PERF_DATA = new RendererPerformanceData();

    private final double mFramesPerSecond;

    private final List<Buffer> mRendererBuffers;

    private final int mTotalDroppedFrames;

    private final int mLastDecodedSampleBitrate;

    private final MutableRendererPerformanceData mPerformanceData;

    public RendererPerformanceData() {
        // Zero rather than -1 for frame rate and dropped frames, so those getters return 0
        // directly and do not consult the new, empty performance data.
        this(0.0, 0, UNDEFINED, new MutableRendererPerformanceData(), ImmutableList.<Buffer>of());
    }

    private RendererPerformanceData(final double framesPerSecond,
                                    final int totalDroppedFrames,
                                    final int lastDecodedSampleBitrate,
                                    @Nonnull final MutableRendererPerformanceData performanceData,
                                    @Nonnull final List<Buffer> rendererBuffers) {
        mFramesPerSecond = framesPerSecond;
        mTotalDroppedFrames = totalDroppedFrames;
        mLastDecodedSampleBitrate = lastDecodedSampleBitrate;
        // Both references are null-checked here, so every getter can dereference mPerformanceData
        // and return mRendererBuffers without null handling.
        mPerformanceData = Preconditions.checkNotNull(performanceData, "performanceData");
        // The list is stored as passed, and getRendererBuffers returns this same reference.
        mRendererBuffers = Preconditions.checkNotNull(rendererBuffers, "rendererBuffers");
    }

    /**
     * @param framesPerSecond Defined frame rate
     * @param totalDroppedFrames The total dropped frames for this playback
     * @param lastDecodedSampleBitrate The bitrate of the most recent decoded sample
     * @param rendererBuffers List of renderer Buffers
     */
    public RendererPerformanceData(final double framesPerSecond,
                                   final int totalDroppedFrames,
                                   final int lastDecodedSampleBitrate,
                                   @Nonnull final List<Buffer> rendererBuffers) {
        // A new MutableRendererPerformanceData is supplied, so every getter that delegates returns
        // whatever a newly built instance reports.
        this(framesPerSecond, totalDroppedFrames, lastDecodedSampleBitrate, new MutableRendererPerformanceData(), rendererBuffers);
    }

    public RendererPerformanceData(final double framesPerSecond, @Nonnull final List<Buffer> rendererBuffers) {
        // Dropped frames is set to 0, so getTotalRenderDropNum returns 0, and
        // getLastDecodedSampleBitrate returns -1.
        this(framesPerSecond, 0, UNDEFINED, new MutableRendererPerformanceData(), rendererBuffers);
    }

    /**
     * @param performanceData The performance data to copy; frame rate, total dropped frames and bitrate are derived from it.
     * @param rendererBuffers List of renderer Buffers
     */
    public RendererPerformanceData(@Nonnull final MutableRendererPerformanceData performanceData, @Nonnull final List<Buffer> rendererBuffers) {
        // All three plain fields are -1, so frame rate and dropped frames are derived from the
        // wrapped data; getLastDecodedSampleBitrate returns this -1 unchanged for instances built
        // here.
        this(UNDEFINED, UNDEFINED, UNDEFINED, new MutableRendererPerformanceData(performanceData), rendererBuffers);
    }

    public int getAverageDecodeTime() {
        return mPerformanceData.getAverageDecodeTime();
    }

    /**
     * A non-negative stored rate wins; otherwise the rate is renders per second of playback. For
     * example, 240 renders over 10000 ms gives 10.0 s and 24.0 fps. A negative stored rate with
     * zero duration returns 0.0.
     */
    public double getAverageFramesPerSecond() {
        double averageFramesPerSecond = 0.0;
        if (mFramesPerSecond >= 0) {
            averageFramesPerSecond = mFramesPerSecond;
        } else if (mPerformanceData.getTotalPlaybackDuration() != 0) {
            // The cast makes the division floating point, so 1500 ms becomes 1.5 s rather than 1
            // s.
            final double totalPlaybackDurationInSec = (double) mPerformanceData.getTotalPlaybackDuration() / DateUtils.SECOND_IN_MILLIS;
            averageFramesPerSecond = mPerformanceData.getTotalRenderNum() / totalPlaybackDurationInSec;
        }
        return averageFramesPerSecond;
    }

    public int getAverageRenderTime() {
        return mPerformanceData.getAverageRenderTime();
    }

    public int getCodecDropNum() {
        return mPerformanceData.getCodecDropNum();
    }

    public int getCodecErrorsNum() {
        return mPerformanceData.getCodecErrorsNum();
    }

    public int getCodecTimeNum() {
        return mPerformanceData.getCodecTimeNum();
    }

    public int getCpuLoad() {
        return mPerformanceData.getCpuLoad();
    }

    public int getDecodedNum() {
        return mPerformanceData.getDecodedNum();
    }

    public int getFrequency() {
        return mPerformanceData.getFrequency();
    }

    public int getJitterNum() {
        return mPerformanceData.getJitterNum();
    }

    public int getLastDecodedSampleBitrate() {
        return mLastDecodedSampleBitrate;
    }

    public int getLastTime() {
        return mPerformanceData.getLastTime();
    }

    public int getMaxFrequency() {
        return mPerformanceData.getMaxFrequency();
    }

    public int getRenderDropNum() {
        return mPerformanceData.getRenderDropNum();
    }

    public int getRenderNum() {
        return mPerformanceData.getRenderNum();
    }

    public int getRenderTimeNum() {
        return mPerformanceData.getRenderTimeNum();
    }

    @Nonnull
    public List<Buffer> getRendererBuffers() {
        return mRendererBuffers;
    }

    public int getSourceDropNum() {
        return mPerformanceData.getSourceDropNum();
    }

    public int getSourceTimeNum() {
        return mPerformanceData.getSourceTimeNum();
    }

    public int getTotalCPULoad() {
        return mPerformanceData.getTotalCPULoad();
    }

    public int getTotalCodecDropNum() {
        return mPerformanceData.getTotalCodecDropNum();
    }

    public int getTotalDecodedNum() {
        return mPerformanceData.getTotalDecodedNum();
    }

    public int getTotalPlaybackDuration() {
        return mPerformanceData.getTotalPlaybackDuration();
    }

    public int getTotalRenderDropNum() {
        // A negative stored count, -1 from the mutable-data constructor, falls back to the wrapped
        // data's total; 0 or more is returned as stored.
        return mTotalDroppedFrames >= 0 ? mTotalDroppedFrames : mPerformanceData.getTotalRenderDropNum();
    }

    public int getTotalRenderNum() {
        return mPerformanceData.getTotalRenderNum();
    }

    public int getTotalSourceDropNum() {
        return mPerformanceData.getTotalSourceDropNum();
    }

    public int getWorstDecodeTime() {
        return mPerformanceData.getWorstDecodeTime();
    }

    public int getWorstRenderTime() {
        return mPerformanceData.getWorstRenderTime();
    }

    public boolean isLowPerformanceDetected() {
        return mPerformanceData.isLowPerformanceDetected();
    }
}
