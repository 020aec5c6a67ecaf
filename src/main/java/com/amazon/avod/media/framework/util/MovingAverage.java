package com.amazon.avod.media.framework.util;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class MovingAverage {
    /**
     * Averages every sample since construction, with no window. All getters return 0 before the
     * first sample.
     */
    private long numberSamples;
    /** Current moving average. */
    private double currentAverage;
    /** Current moving max. */
    private double currentMax;
    /** Current moving min. */
    private double currentMin;

    /**
     * Add a value to track and update the avarage, max and min values.
     *
     * @param currentSample The value to add to the average.
     * @return The moving average.
     */
    public double addSample(final double currentSample) {
        if (numberSamples > 0) {
            currentMax = Math.max(currentMax, currentSample);
            currentMin = Math.min(currentMin, currentSample);
        } else {
            currentMin = currentSample;
            currentMax = currentSample;
        }
        // The old count multiplies before the pre-increment takes effect. Example: average 4 over
        // 2 samples plus 10 gives (8 + 10) / 3 = 6.
        currentAverage = (currentAverage * numberSamples + currentSample) / ++numberSamples;
        return currentAverage;
    }

    public double getCurrentAverage() {
        return currentAverage;
    }

    public double getCurrentMax() {
        return currentMax;
    }

    public double getCurrentMin() {
        return currentMin;
    }
}
