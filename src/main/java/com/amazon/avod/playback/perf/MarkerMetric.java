package com.amazon.avod.playback.perf;

/**
 * A metric driven by the {@link Marker}s that the {@link Profiler} is told of.
 */
public interface MarkerMetric {
    /**
     * Called after each marker.
     *
     * @return true once the metric is complete and may be reported.
     */
    boolean onMarker();

    /**
     * Makes the metric ready to measure again.
     */
    void reset();
}
