package com.amazon.avod.playback.perf;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Models a metric that takes an amount of time to occur, but does not have a start and end point.
 */
public class DurationMetric implements TimerMetric {

    /**
     * Negative, so Conditional.notRunning treats every DurationMetric as not running.
     */
    private static final long NO_START_TIME = -1L;

    /**
     * Shared immutable default used by the two-argument constructor.
     */
    public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Metric");

    private final String mMetricName;

    private final ImmutableList<String> mTypeList;

    private final long mDurationMillis;

    /**
     * Constructs a {@link DurationMetric} given a name and a duration in milliseconds.
     *
     * @param metricName The name of the metric.
     * @param durationMillis Total time taken for metric, in milliseconds.
     */
    public DurationMetric(@Nonnull final String metricName, @Nonnegative final long durationMillis) {
        // Uses the "Metric" type list, the same value SimpleTimerMetric uses by default.
        this(metricName, DEFAULT_TYPE_LIST, durationMillis);
    }

    /**
     * Constructs a {@link DurationMetric} given a name, a type list and a duration in milliseconds.
     *
     * @param metricName The name of the metric.
     * @param typeList The type list of the metric.
     * @param durationMillis Total time taken for metric, in milliseconds.
     */
    public DurationMetric(@Nonnull final String metricName,
            @Nonnull final ImmutableList<String> typeList, @Nonnegative final long durationMillis) {
        mMetricName = Preconditions.checkNotNull(metricName, "name");
        mTypeList = Preconditions.checkNotNull(typeList, "typeList");
        mDurationMillis = Preconditions2.checkNonNegativeWeakly(durationMillis, 0L, "durationMillis");
    }

    @Nonnegative
    @Override
    public final long getDurationMillis() {
        return mDurationMillis;
    }

    @Override
    public final String getName() {
        return mMetricName;
    }

    /**
     * {@link DurationMetric}s do not have a well defined start time. Will always return -1.
     */
    @Override
    public final long getStartTimeMillis() {
        // There is no start point, only a length, so the fixed sentinel is returned.
        return NO_START_TIME;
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
