package com.amazon.avod.perf;

/**
 * A metric registered with the {@link Profiler} that is told of every marker the profiler is
 * triggered with, and is reported when it says it has finished.
 */
public interface MarkerMetric extends Metric {
    /**
     * Called after each marker is triggered.
     *
     * @return true if the metric is complete and must be reported now
     */
    boolean onMarker();

    /**
     * Clears the metric's state after it was reported, so that it can measure again.
     */
    void reset();
}
