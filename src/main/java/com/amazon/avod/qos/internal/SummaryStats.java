package com.amazon.avod.qos.internal;

import com.google.common.base.Preconditions;

/**
 * Computes summarizing statistics, such as mean and variance, for a
 * sequence of {@code double}s without storing the entire sequence.
 * <p/>
 * This implementation uses Welford's online algorithm.
 * <p/>
 * The main feature of this methodology is its numerical stability,
 * which is important when the sequence contains many elements, since
 * intermediate values can be considered within approximately ±1 of their
 * expected values.  A "naïve" algorithm using the sum-of-squares formula
 * instead may run into rounding problems, since ∑xᵢ and ∑x²ᵢ grow too
 * quickly for floating point operations to be done accurately (i.e.
 * by means of low-magnitude incremental changes).
 */
public class SummaryStats {

    private int mNumSamples;
    private double mMean;
    /**
     * Running sum of squared deviations from the current mean. Variance is this divided by (n -
     * 1).
     */
    private double mSquareError;

    public SummaryStats() {
        mNumSamples = 0;
        mMean = 0;
        mSquareError = 0;
    }

    /**
     * Updates summarizing statistics for the given value, treating that value
     * as if it were an additional element in the sequence.
     */
    public void append(final double value) {
        mNumSamples++;
        // The first sample sets the mean outright and has no spread. This also resets stale values
        // left after reject() emptied the sequence.
        if (mNumSamples == 1) {
            mMean = value;
            mSquareError = 0.0;
            return;
        }

        final double oldMean = mMean;
        final double oldSquareError = mSquareError;

        // Example: append 2, 4, 6. After 4 the mean is 2 + (4-2)/2 = 3 and mSquareError is
        // (4-2)(4-3) = 2. After 6 the mean is 3 + 3/3 = 4 and mSquareError is 2 + (6-3)(6-4) = 8,
        // giving variance 8/2 = 4.
        mMean = oldMean + ((value - oldMean) / mNumSamples);
        // Uses both the old and the new mean, so mMean must be updated first.
        mSquareError = oldSquareError + ((value - oldMean) * (value - mMean));
    }

    /**
     * Returns the number of elements in the sequence.
     */
    public int numSamples() {
        return mNumSamples;
    }

    /**
     * Gets the arithmetic mean for the sequence.
     * @throws IllegalStateException when the sequence is empty
     */
    public double getArithmeticMean() {
        Preconditions.checkState(numSamples() > 0, "Arithmetic mean is undefined "
                + "for empty sequence.");
        return mMean;
    }

    /**
     * Gets the arithmetic mean for the sequence.
     * @return null when the sequence is empty
     */
    public Double getArithmeticMeanOrNull() {
        if (mNumSamples > 0) {
            return getArithmeticMean();
        } else {
            return null;
        }
    }

    /**
     * Gets the sample variance for the sequence.
     * @throws IllegalStateException when the sequence is empty
     */
    public double getVariance() {
        Preconditions.checkState(numSamples() > 0, "Variance is undefined "
                + "for empty sequence.");
        // A single sample reports 0 instead of dividing by zero.
        return (mNumSamples > 1) ? mSquareError / (mNumSamples - 1.0) : 0.0;
    }

    /**
     * Gets the sample variance for the sequence.
     * @return null when the sequence is empty
     */
    public Double getVarianceOrNull() {
        if (mNumSamples > 0) {
            return getVariance();
        } else {
            return null;
        }
    }

    /**
     * Gets the standard deviation for the sequence, i.e. the square root of
     * {@link #getVariance()}.
     * @throws IllegalStateException when the sequence is empty
     */
    public double getStandardDeviation() {
        Preconditions.checkState(numSamples() > 0, "Standard deviation is "
                + "undefined for empty sequence.");
        return Math.sqrt(getVariance());
    }

    /**
     * Gets the standard deviation for the sequence, i.e. the square root of
     * {@link #getVariance()}.
     * @return null when the sequence is empty
     */
    public Double getStandardDeviationOrNull() {
        if (mNumSamples > 0) {
            return getStandardDeviation();
        } else {
            return null;
        }
    }

    /**
     * Removes the specified value from the sequence. It is assumed that the caller
     * knows that the element being removed exists in the sequence; the value itself is not checked.
     * @throws IllegalStateException when the sequence is empty
     */
    public void reject(final double val) {
        Preconditions.checkState(numSamples() > 0, "There must be " +
                "elements in the sequence in order to reject them.");
        mNumSamples--;
        // Mean and mSquareError are left as they are; the next append overwrites them through its
        // first-sample branch.
        if (mNumSamples == 0) {
            return;
        }
        final double oldMean = mMean;
        final double oldSquareError = mSquareError;

        // Inverse of append. Example: rejecting 6 from {2, 4, 6} gives n = 2, mean 4 - (6-4)/2 =
        // 3, and mSquareError 8 - (6-4)(6-3) = 2.
        mMean = oldMean - ((val - oldMean) / mNumSamples);
        mSquareError = oldSquareError - ((val - oldMean) * (val - mMean));
    }

}
