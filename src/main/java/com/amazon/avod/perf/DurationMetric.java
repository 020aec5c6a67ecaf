package com.amazon.avod.perf;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Default implementation for {@link TimerMetric}. Useful to record specific values for timers like round-trip time of an RPC, or latency of display
 * updates.
 */
public class DurationMetric implements TimerMetric {
    /**
     * Sentinel returned as the start time, because this metric carries only a duration.
     */
    private static final long NO_START_TIME = -1;

    /**
     * Default type list to associate with this {@link DurationMetric}
     */
    public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Metric");

    /**
     * The name of this metric.
     */
    private final String mMetricName;

    /**
     * An immutable list of types associated with the metric.
     */
    private final ImmutableList<String> mTypeList;

    /**
     * The duration of the metric.
     */
    private final long mDurationMillis;

    /**
     * Constructs a new DurationMetric
     *
     * @param name     The name of the metric.
     * @param duration The duration of the metric in milliseconds.
     */
    public DurationMetric(@Nonnull final String name,
            @Nonnegative final long duration) {
        // The type list defaults to the single type "Metric".
        this(name, DEFAULT_TYPE_LIST, duration);
    }

    /**
     * Constructs a new DurationMetric
     *
     * @param name     The name of the metric.
     * @param typeList The list of types that should be associated with this metric.
     * @param duration The duration of the metric in milliseconds.
     */
    public DurationMetric(@Nonnull final String name,
            @Nonnull final ImmutableList<String> typeList,
            @Nonnegative final long duration) {
        mMetricName = Preconditions.checkNotNull(name, "name");
        mTypeList = Preconditions.checkNotNull(typeList, "typeList");
        mDurationMillis = Preconditions2.checkNonNegativeWeakly(duration, 0L, "durationMillis");
    }

    /**
     * @return The duration of the metric in milliseconds.
     */
    @Override
    @Nonnegative
    public final long getDurationMillis() {
        return mDurationMillis;
    }

    /**
     * @return The name of the metric.
     */
    @Override
    public final String getName() {
        return mMetricName;
    }

    /**
     * @return NO_START_TIME, since this metric has no start time.
     */
    @Override
    public final long getStartTimeMillis() {
        // Always -1, so callers must not treat it as a timestamp.
        return NO_START_TIME;
    }

    /**
     * @return {@link ImmutableList} of type strings.
     */
    @Override
    public ImmutableList<String> getTypeList() {
        return mTypeList;
    }

    /**
     * @return The string representation of this object in the format [name=[NAME], type=TYPE, duration=[DURATION]].
     */
    @Override
    public String toString() {
        // The type list is printed with List.toString, for example "[Metric]".
        return String.format("Metric[name=%s, type=%s, duration=%s]", mMetricName, mTypeList, mDurationMillis);
    }

}
