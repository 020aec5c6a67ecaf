/*
 * Holds one int per renderer counter and one low-performance flag, readable only through getters.
 * The copy constructor takes a snapshot field by field. Every field is a primitive, so later
 * changes to the source never reach the copy, which lets a wrapper keep a stable reading while the
 * renderer keeps refilling the original.
 */
package com.amazon.avod.media.playback.support;

import javax.annotation.Nonnull;

/**
 * Performance counters of a native renderer, filled in place by the renderer each time they are
 * read. Times are in milliseconds, loads in percent; {@link RendererPerformanceData} wraps a copy.
 */
public class MutableRendererPerformanceData {
    /**
     * Every counter is an int that starts at 0, so before the first fill a zero reading and an
     * unfilled counter look the same.
     */
    private int mAverageDecodeTime;
    private int mAverageRenderTime;
    private int mCodecDropNum;
    private int mCodecErrorsNum;
    private int mCodecTimeNum;
    private int mCpuLoad;
    private int mDecodedNum;
    private int mFrequency;
    private int mJitterNum;
    private int mLastTime;
    private int mMaxFrequency;
    private int mRenderDropNum;
    private int mRenderNum;
    private int mRenderTimeNum;
    private int mSourceDropNum;
    private int mSourceTimeNum;
    private int mTotalCPULoad;
    private int mTotalCodecDropNum;
    private int mTotalDecodedNum;
    private int mTotalPlaybackDuration;
    private int mTotalRenderDropNum;
    private int mTotalRenderNum;
    private int mTotalSourceDropNum;
    private int mWorstDecodeTime;
    private int mWorstRenderTime;
    /**
     * Starts false and is kept alongside the counters, so a snapshot records whether low
     * performance was flagged when it was taken.
     */
    private boolean mIsLowPerformanceDetected;

    /**
     * Leaves every counter at 0 and the flag false, ready for the renderer to fill.
     */
    public MutableRendererPerformanceData() {
    }

    /**
     * Copies every counter of another instance.
     */
    public MutableRendererPerformanceData(@Nonnull final MutableRendererPerformanceData other) {
        // Copies all twenty-six fields in declaration order. A field added to the class must also
        // be copied here, or copies will carry its default instead. A null argument fails with
        // NullPointerException on this first read.
        mAverageDecodeTime = other.mAverageDecodeTime;
        mAverageRenderTime = other.mAverageRenderTime;
        mCodecDropNum = other.mCodecDropNum;
        mCodecErrorsNum = other.mCodecErrorsNum;
        mCodecTimeNum = other.mCodecTimeNum;
        mCpuLoad = other.mCpuLoad;
        mDecodedNum = other.mDecodedNum;
        mFrequency = other.mFrequency;
        mJitterNum = other.mJitterNum;
        mLastTime = other.mLastTime;
        mMaxFrequency = other.mMaxFrequency;
        mRenderDropNum = other.mRenderDropNum;
        mRenderNum = other.mRenderNum;
        mRenderTimeNum = other.mRenderTimeNum;
        mSourceDropNum = other.mSourceDropNum;
        mSourceTimeNum = other.mSourceTimeNum;
        mTotalCPULoad = other.mTotalCPULoad;
        mTotalCodecDropNum = other.mTotalCodecDropNum;
        mTotalDecodedNum = other.mTotalDecodedNum;
        mTotalPlaybackDuration = other.mTotalPlaybackDuration;
        mTotalRenderDropNum = other.mTotalRenderDropNum;
        mTotalRenderNum = other.mTotalRenderNum;
        mTotalSourceDropNum = other.mTotalSourceDropNum;
        mWorstDecodeTime = other.mWorstDecodeTime;
        mWorstRenderTime = other.mWorstRenderTime;
        mIsLowPerformanceDetected = other.mIsLowPerformanceDetected;
    }

    /**
     * Getters compute nothing: an average or worst value is returned as stored, never derived here
     * from the totals or counts.
     */
    public int getAverageDecodeTime() {
        return mAverageDecodeTime;
    }

    public int getAverageRenderTime() {
        return mAverageRenderTime;
    }

    public int getCodecDropNum() {
        return mCodecDropNum;
    }

    public int getCodecErrorsNum() {
        return mCodecErrorsNum;
    }

    public int getCodecTimeNum() {
        return mCodecTimeNum;
    }

    public int getCpuLoad() {
        return mCpuLoad;
    }

    public int getDecodedNum() {
        return mDecodedNum;
    }

    public int getFrequency() {
        return mFrequency;
    }

    public int getJitterNum() {
        return mJitterNum;
    }

    public int getLastTime() {
        return mLastTime;
    }

    public int getMaxFrequency() {
        return mMaxFrequency;
    }

    public int getRenderDropNum() {
        return mRenderDropNum;
    }

    public int getRenderNum() {
        return mRenderNum;
    }

    public int getRenderTimeNum() {
        return mRenderTimeNum;
    }

    public int getSourceDropNum() {
        return mSourceDropNum;
    }

    public int getSourceTimeNum() {
        return mSourceTimeNum;
    }

    /**
     * Returned as stored; nothing in this class relates it to the per-reading load returned by
     * getCpuLoad.
     */
    public int getTotalCPULoad() {
        return mTotalCPULoad;
    }

    public int getTotalCodecDropNum() {
        return mTotalCodecDropNum;
    }

    public int getTotalDecodedNum() {
        return mTotalDecodedNum;
    }

    public int getTotalPlaybackDuration() {
        return mTotalPlaybackDuration;
    }

    public int getTotalRenderDropNum() {
        return mTotalRenderDropNum;
    }

    public int getTotalRenderNum() {
        return mTotalRenderNum;
    }

    public int getTotalSourceDropNum() {
        return mTotalSourceDropNum;
    }

    public int getWorstDecodeTime() {
        return mWorstDecodeTime;
    }

    public int getWorstRenderTime() {
        return mWorstRenderTime;
    }

    /**
     * Reflects the flag as of the last fill or copy, not a check made at call time.
     */
    public boolean isLowPerformanceDetected() {
        return mIsLowPerformanceDetected;
    }
}
