package com.amazon.avod.playback.perf;

import com.google.common.collect.ImmutableList;

/**
 * A metric that counts: each report adds its increment to the named counter.
 */
public interface CounterMetric {
    String getName();

    /**
     * @return the types (dimensions) the counter is reported under.
     */
    ImmutableList<String> getTypeList();

    long getIncrementValue();
}
