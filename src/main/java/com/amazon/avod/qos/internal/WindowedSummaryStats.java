package com.amazon.avod.qos.internal;

import com.google.common.base.Preconditions;

/**
 * Computes summarizing statistics for a sequence of {@code double}s
 * without storing the entire sequence, while only considering a window
 * of the most recent values in the sequence (i.e. no more than {@code W}
 * values, where {@code W} = the window size).
 */
public class WindowedSummaryStats {
    /**
     * Circular buffer. The live values sit at indices mBegin through mBegin + numSamples - 1,
     * taken modulo the length, oldest first.
     */
    private final double mBuf[];
    private final SummaryStats mStats;
    private int mBegin;
    
    /**
     * windowSize must be at least 1. A negative size fails on array creation, and zero makes the
     * first append throw IllegalStateException from reject.
     */
    public WindowedSummaryStats(int windowSize) {
        mStats = new SummaryStats();
        mBuf = new double[windowSize];
        mBegin = 0;
    }
    
    /**
     * Updates summarizing statistics for the given value, treating that value
     * as if it were an additional element in the sequence.
     * <p/>
     * If the window is full, the storage in the circular buffer will be overwritten.
     */
    public void append(final double val) {
        // Once the window is full, the oldest value is removed from the stats before its slot is
        // overwritten, since reject needs that value. Then the start advances.
        if (mStats.numSamples() == mBuf.length) {
            mStats.reject(mBuf[mBegin]);
            mBegin = (mBegin + 1) % mBuf.length;
        }
        // Example: a window of 3 holding 2, 4, 6 with mBegin 0. Appending 8 rejects 2, sets mBegin
        // to 1 and writes to (1 + 2) % 3 = 0, leaving 4, 6, 8.
        mBuf[(mBegin + mStats.numSamples()) % mBuf.length] = val;
        mStats.append(val);
    }
    
    /**
     * Returns the number of elements in the sequence.
     */
    public long numSamples() {
        return mStats.numSamples();
    }

    /**
     * Gets the arithmetic mean for the sequence.
     * @throws IllegalStateException when the sequence is empty
     */
    public double getArithmeticMean() {
        Preconditions.checkState(numSamples() > 0, "Arithmetic mean is undefined "
                + "for empty sequence.");
        return mStats.getArithmeticMean();
    }

    /**
     * Gets the arithmetic mean for the sequence.
     * @return null when the sequence is empty
     */
    public Double getArithmeticMeanOrNull() {
        return mStats.getArithmeticMeanOrNull();
    }

    /**
     * Gets the sample variance for the sequence.
     * @throws IllegalStateException when the sequence is empty
     */
    public double getVariance() {
        Preconditions.checkState(numSamples() > 0, "Variance is undefined "
                + "for empty sequence.");
        return mStats.getVariance();
    }

    /**
     * Gets the sample variance for the sequence.
     * @return null when the sequence is empty
     */
    public Double getVarianceOrNull() {
        return mStats.getVarianceOrNull();
    }

    /**
     * Gets the standard deviation for the sequence, i.e. the square root of
     * {@link #getVariance()}.
     * @throws IllegalStateException when the sequence is empty
     */
    public double getStandardDeviation() {
        Preconditions.checkState(numSamples() > 0, "Standard deviation is "
                + "undefined for empty sequence.");
        return mStats.getStandardDeviation();
    }

    /**
     * Gets the standard deviation for the sequence, i.e. the square root of
     * {@link #getVariance()}.
     * @return null when the sequence is empty
     */
    public Double getStandardDeviationOrNull() {
        return mStats.getStandardDeviationOrNull();
    }
    
}
