package com.amazon.avod.perf;

/**
 * A metric that counts: each report adds {@link #getIncrementValue()} to the counter named
 * {@link #getName()}.
 */
public interface CounterMetric extends Metric {
    /**
     * @return how much this report adds to the counter
     */
    long getIncrementValue();
}
