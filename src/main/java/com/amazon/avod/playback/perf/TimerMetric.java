package com.amazon.avod.playback.perf;

import com.google.common.collect.ImmutableList;

/**
 * A metric that measures how long something took.
 */
public interface TimerMetric {
    String getName();

    /**
     * @return the types (dimensions) the timer is reported under.
     */
    ImmutableList<String> getTypeList();

    long getStartTimeMillis();

    long getDurationMillis();
}
