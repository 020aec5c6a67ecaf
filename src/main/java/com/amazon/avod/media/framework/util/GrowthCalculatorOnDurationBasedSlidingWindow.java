package com.amazon.avod.media.framework.util;

import java.util.LinkedList;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * This object calculates the recent growth (of time) over a sliding window of time. This is
 * useful of algorithms that regularly decide whether to switch into and out of modes.
 */
@NotThreadSafe
public class GrowthCalculatorOnDurationBasedSlidingWindow {

    private final long mMaxWindowDuration;
    private final LinkedList<Long> mElapsedDurations;
    private final LinkedList<Long> mGainedDurations;
    private double mGrowthRate;
    private long mTotalElapsedTime;
    private long mTotalGainedTime;
    private long mNetGain;
    
    /**
     * Growth is -1 until the first sample, then 0 until at least windowDuration of elapsed time is
     * held.
     */
    public GrowthCalculatorOnDurationBasedSlidingWindow(final long windowDuration) {
        mMaxWindowDuration = windowDuration;
        mGrowthRate = -1;
        mElapsedDurations = new LinkedList<Long>();
        mGainedDurations = new LinkedList<Long>();
    }

    /** Removes old samples from the window in order to keep the window under the maximum
     * duration. This only gets called before more elapsed duration is added to the window.
    */
    private void trimWindow() {
        if (mTotalElapsedTime >= mMaxWindowDuration) {
            // Drops whole samples, oldest first, so after trimming the window can sit well below
            // the maximum. The two lists are always popped together and stay index-aligned.
            while (mTotalElapsedTime >= mMaxWindowDuration && !mElapsedDurations.isEmpty()) {
                mTotalElapsedTime -= mElapsedDurations.removeFirst();
                mTotalGainedTime -= mGainedDurations.removeFirst();
            }
        }
    }
    
    private void updateGrowthAndGain() {
        if (mTotalElapsedTime >= mMaxWindowDuration) {
            // Example: window 1000 with samples (600, 300) and (500, 600) gives elapsed 1100 and
            // gained 900, so the rate is about 0.82 and the net gain is -200.
            mGrowthRate = (double)mTotalGainedTime/(double)mTotalElapsedTime;
            mNetGain = mTotalGainedTime - mTotalElapsedTime;
        } else {
            mGrowthRate = 0;
            mNetGain = 0;
        }
    }
    
    /** Returns the current growth factor, -1 if nothing has been recorded yet, or 0 if we
     * haven't yet had enough time elapse to try to do a calculation.
     * 
     * @return the current growth factor.
     */
    public double getCurrentGrowthFactor() {
        return mGrowthRate;
    }
    
    public long getMaxWindowDuration() {
        return mMaxWindowDuration;
    }

    public long getNetGain() {
        return mNetGain;
    }

    
    public long getTotalElapsedTime() {
        return mTotalElapsedTime;
    }
    
    public long getTotalGainedTime() {
        return mTotalGainedTime;
    }
    
    public void recordTimeLostAndGained(final long elapsedDuration, final long gainedDuration) {        
        // Trimming happens before the append, so the newest sample is never dropped and the totals
        // can exceed the maximum until the next call.
        trimWindow();
    
        mElapsedDurations.addLast(elapsedDuration);
        mTotalElapsedTime += elapsedDuration;
        mGainedDurations.addLast(gainedDuration);
        mTotalGainedTime += gainedDuration;
        updateGrowthAndGain();
    }
}
