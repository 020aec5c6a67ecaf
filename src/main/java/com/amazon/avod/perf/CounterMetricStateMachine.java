package com.amazon.avod.perf;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A Metric which counts the number of times an action occurs.
 * A {@link Conditional} determines whether an action has terminated, and each termination
 * will increment the counter by the configured increment value. Once the metric
 * has been reported it should be {@link #reset()}.
 */
@NotThreadSafe
public class CounterMetricStateMachine implements MarkerMetric, CounterMetric {

    /**
     * Each FINISHED evaluation adds one unless another increment is passed in.
     */
    private static final long DEFAULT_INCREMENT = 1;

    private static final String METRIC_TYPE = "Counter";

    /** The name of this metric. */
    private final String mMetricName;

    /**
     * Added to the count on every FINISHED evaluation. No range check is made, so zero or negative
     * values are applied as given.
     */
    private final long mIncrementValue;

    /** The internal state machine which evaluates whether the conditional is satisfied. */
    private final Conditional mConditional;

    /** The current count of the metric. */
    private long mCount;

    /**
     * Constructs a new CounterMetricStateMachine
     *
     * @param name
     *            The name of the metric.
     * @param conditional
     *            The Conditional used to evaluate whether an action has occurred.
     */
    public CounterMetricStateMachine(@Nonnull final String name, @Nonnull final Conditional conditional) {
        this(name, conditional, DEFAULT_INCREMENT);
    }

    public CounterMetricStateMachine(@Nonnull final String name, @Nonnull final Conditional conditional,
            final long incrementValue) {
        mCount = 0;
        Preconditions.checkNotNull(name, "name");
        // A name containing a comma or a space is rejected at construction with an
        // IllegalStateException, not an IllegalArgumentException.
        Preconditions.checkState(!name.contains(",") && !name.contains(" "), "metric names can not contain commas or spaces");
        mMetricName = name;
        mConditional = Preconditions.checkNotNull(conditional, "conditional");
        mIncrementValue = incrementValue;
    }

    @Override
    public long getIncrementValue() {
        return mIncrementValue;
    }

    /**
     * @return the name of the metric.
     */
    @Nonnull
    @Override
    public String getName() {
        return mMetricName;
    }

    /**
     * @return An immutable list of types associated with the metric.
     */
    @Nonnull
    @Override
    public ImmutableList<String> getTypeList() {
        return ImmutableList.of(METRIC_TYPE);
    }

    /**
     * Triggered when a marker is hit.
     *
     * @return true if the metric is evaluated to have reached a terminal state.
     * I.e. the action has completed successfully.
     */
    @Override
    public boolean onMarker() {
        boolean reportMetric;

        // Only FINISHED changes the count. Every other result returns false and leaves the count
        // unchanged. The count has no cap, so it wraps on long overflow.
        switch (mConditional.evaluate()) {
        case FINISHED:
            mCount += mIncrementValue;
            reportMetric = true;
            break;
        default:
            reportMetric = false;
            break;
        }

        return reportMetric;
    }

    /**
     * Reset this metric back to its original state.
     */
    @Override
    public void reset() {
        // The count and the conditional are cleared together, so the next report starts from zero
        // and from the conditional's initial state.
        mCount = 0;
        mConditional.reset();
    }

    /**
     * @return The string representation of this object in the format [name=[NAME], type=Counter, count=[COUNT]].
     */
    @Override
    public String toString() {
        return String.format("Metric[name=%s, type=%s, count=%s]", mMetricName, METRIC_TYPE, mCount);
    }
}
