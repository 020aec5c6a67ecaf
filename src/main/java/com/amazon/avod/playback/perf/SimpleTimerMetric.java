/*
 * Holds one timed measurement for reporting: a name, type tags, a start time and a duration, all
 * fixed at construction. The three-argument constructor fills in the single "Metric" type tag.
 * DurationMetric always reports -1, but getStartTimeMillis here returns whatever start time the
 * caller supplied. Conditional.notRunning counts a negative start time as not running, so that
 * value decides how the check sees this metric.
 */
package com.amazon.avod.playback.perf;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Models a timer metric that has a start time and a duration.
 *
 */
public class SimpleTimerMetric implements TimerMetric {

    public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Metric");

    private final String mMetricName;

    private final ImmutableList<String> mTypeList;

    private final long mStartTimeMillis;

    private final long mDurationMillis;

    public SimpleTimerMetric(
            @Nonnull final String metricName, final long startTimeMillis,
            @Nonnegative final long durationMillis
    ) {
        this(metricName, DEFAULT_TYPE_LIST, startTimeMillis, durationMillis);
    }

    public SimpleTimerMetric(@Nonnull final String metricName,
                             @Nonnull final ImmutableList<String> typeList,
                             final long startTimeMillis, @Nonnegative final long durationMillis) {
        // Arguments are stored as given, with no null or range checks in this constructor.
        this.mMetricName = metricName;
        this.mTypeList = typeList;
        this.mStartTimeMillis = startTimeMillis;
        this.mDurationMillis = durationMillis;
    }

    @Override
    @Nonnegative
    public final long getDurationMillis() {
        return mDurationMillis;
    }

    @Override
    public final String getName() {
        return mMetricName;
    }

    @Override
    public final long getStartTimeMillis() {
        return mStartTimeMillis;
    }

    @Override
    public ImmutableList<String> getTypeList() {
        return mTypeList;
    }

    @Override
    public String toString() {
        return String.format("Metric[name=%s, type=%s, duration=%s]", mMetricName, mTypeList,
                mDurationMillis);
    }
}
