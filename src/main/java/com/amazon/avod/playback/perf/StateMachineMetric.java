package com.amazon.avod.playback.perf;

import android.os.SystemClock;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * A {@link StateMachineMetric} hooks in to a {@link Conditional} to sync the metric lifecycle with the underlying state machine.
 */
public class StateMachineMetric implements MarkerMetric, TimerMetric {

    /** Metric type reported by {@link #getTypeList} and {@link #toString} */
    private static final String METRIC_TYPE = "Metric";

    /** Value of start time and duration while unset */
    public static final long UNINITIALIZED_TIME = -1;

    /**
     * Both times stay at UNINITIALIZED_TIME until a START marker sets the start, and a FINISHED
     * marker sets the duration.
     */
    private long mStartTimeMillis = UNINITIALIZED_TIME;
    private long mDurationMillis = UNINITIALIZED_TIME;

    /** Name of this metric */
    private final String mMetricName;

    /** Associated conditional */
    private final Conditional mConditional;

    /**
     * Instantiate a new {@link StateMachineMetric}
     *
     * @param metricName Metric name, can not contain comma's or spaces
     * @param conditional Controlling conditional to track
     */
    public StateMachineMetric(@Nonnull final String metricName, @Nonnull final Conditional conditional) {

        Preconditions.checkNotNull(metricName, "name");
        // A name with a comma or a space throws IllegalStateException here, not
        // IllegalArgumentException.
        Preconditions.checkState(!(metricName.contains(",") || metricName.contains(" ")),
                "metric names can not contain commas or spaces");

        mMetricName = metricName;
        mConditional = Preconditions.checkNotNull(conditional, "conditional");
    }

    @Override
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
        return ImmutableList.of(METRIC_TYPE);
    }

    @Override
    public boolean onMarker() {
        // The conditional is evaluated on every marker. Only FINISHED returns true. Any result
        // other than START, FINISHED or FAILED leaves both times unchanged.
        switch(mConditional.evaluate()) {
            case START:
                // elapsedRealtime is monotonic, so changes to the wall clock do not distort the
                // measured duration.
                mStartTimeMillis = SystemClock.elapsedRealtime();
                break;
            case FINISHED:
                mDurationMillis = SystemClock.elapsedRealtime() - mStartTimeMillis;
                return true;
            case FAILED:
                // FAILED drops the start time so that a later START begins a fresh measurement. A
                // duration from an earlier FINISHED is kept.
                mStartTimeMillis = UNINITIALIZED_TIME;
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public void reset() {
        // The conditional is reset together with the times, so the metric and its state machine
        // start over in step.
        mStartTimeMillis = UNINITIALIZED_TIME;
        mDurationMillis = UNINITIALIZED_TIME;
        mConditional.reset();
    }

    @Override
    public String toString() {
        return String.format("Metric[name=%s, type=%s, duration=%s]", mMetricName, METRIC_TYPE, mDurationMillis);
    }

}
