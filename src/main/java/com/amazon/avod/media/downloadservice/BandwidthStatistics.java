/*
 * Holds three int figures fixed at construction, read back through plain getters and listed by
 * toString for logs; nothing in the class changes them afterwards.
 */
package com.amazon.avod.media.downloadservice;

import com.google.common.base.MoreObjects;

/**
 * A snapshot of the bandwidth observed over recent downloads, in bits per second.
 */
public class BandwidthStatistics {
    private final int mAverage;
    private final int mMinimum;
    private final int mSampleCount;

    /**
     * Values are stored as given: nothing checks that minimum stays at or below average or that
     * sampleCount is positive.
     */
    public BandwidthStatistics(final int average, final int minimum, final int sampleCount) {
        mAverage = average;
        mMinimum = minimum;
        mSampleCount = sampleCount;
    }

    public int getAverage() {
        return mAverage;
    }

    public int getMinimum() {
        return mMinimum;
    }

    public int getSampleCount() {
        return mSampleCount;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("average", mAverage)
                .add("minimum", mMinimum)
                .add("sampleCount", mSampleCount)
                .toString();
    }
}
