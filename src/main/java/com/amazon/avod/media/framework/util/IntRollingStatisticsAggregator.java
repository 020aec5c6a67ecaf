package com.amazon.avod.media.framework.util;

/**
 * This class just takes samples from calling {@link #addSample(int)} and maintains rolling
 * statistics based on those samples. E.g. a rolling average.
 *
 */
public class IntRollingStatisticsAggregator {

    /**
     * Ring buffer: mRollingCounter is the next slot to overwrite and wraps to 0 at capacity.
     */
    final int[] mSamples;
    int mNumSamples = 0;
    int mRollingCounter = 0;
    long mTotal = 0;
    int mAverage = 0;

    public IntRollingStatisticsAggregator(final int numSamples) {
        mSamples = new int[numSamples];
    }

    private int calculateAverage(final int oldSample, final int newSample)
    {
        // Before the buffer fills, the overwritten slot still holds its initial 0, so the total
        // only gains the new sample. Example: capacity 3 with 4, 5, 6 gives total 15 and average
        // 5. Adding 9 replaces 4, so the total is 20 and the average is 6 (truncated from 6.67).
        mTotal += newSample - oldSample;
        return (int)(mTotal / mNumSamples);
    }

    /**
     * Adds a sample to be aggregated.
     *
     * @param value the value of the sample.
     */
    public void addSample(final int value) {
        synchronized(mSamples) {
            final int oldSample = mSamples[mRollingCounter];
            mSamples[mRollingCounter] = value;
            ++mRollingCounter;
            if (mRollingCounter >= mSamples.length) {
                mRollingCounter = 0;
            }

            if (mNumSamples < mSamples.length) {
                ++mNumSamples;
            }
            mAverage = calculateAverage(oldSample, value);
        }
    }

    /**
     * Get the rolling average for the samples.
     *
     * @return the rolling average.
     */
    public int getAverage() {
        return mAverage;
    }

    /**
     * Get the min sample for all of the samples.
     *
     * @return the minimum value.
     */
    public int getMinimum() {
        synchronized (mSamples) {
            // Scans only filled slots and returns Integer.MAX_VALUE when no sample has been added.
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < Math.min(mSamples.length, mNumSamples); ++i) {
                if (mSamples[i] < min) {
                    min = mSamples[i];
                }
            }
            return min;
        }
    }

    /**
     * the number of samples added.
     * @return the number of samples.
     */
    public int getSampleCount() {
        return mNumSamples;
    }

    /**
     * Get the standard deviation of the samples.
     * @return the standard deviation.
     */
    public int getStandardDeviation() {
        int standardDeviation = 0;
        synchronized(mSamples){
            if (mNumSamples > 0) {
                final double average = ((double)mTotal / (double)mNumSamples);
                double varianceSum = 0;
                for (int i = 0; i < mNumSamples; ++i) {
                    varianceSum += Math.pow(mSamples[i] - average, 2);
                }
                // This is the population deviation (divided by N, not N - 1), truncated to int.
                standardDeviation = (int)Math.sqrt(varianceSum / mNumSamples);
            }
        }
        return standardDeviation;
    }
}
