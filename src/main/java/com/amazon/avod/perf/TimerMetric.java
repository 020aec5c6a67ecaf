package com.amazon.avod.perf;

/**
 * A metric that measures a duration.
 */
public interface TimerMetric extends Metric {
    /**
     * @return when the measured span started, in milliseconds
     */
    long getStartTimeMillis();

    /**
     * @return how long the measured span lasted, in milliseconds
     */
    long getDurationMillis();
}
