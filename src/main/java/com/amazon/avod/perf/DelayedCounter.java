/*
 * Adds increments into an atomic long and, on submit, reports the total gathered since the last
 * submit as a counter metric through a reporter, then starts again from zero. The public
 * constructor uses one shared static reporter, and a package-level constructor accepts another
 * reporter. Increments never report by themselves; a value only leaves through submit.
 */
package com.amazon.avod.perf;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Keeps track of a counter and reports the accumulated value on {@link #submit()}.
 */
@ThreadSafe
public class DelayedCounter {
    private static final Reporter REPORTER = new Reporter();

    private final Reporter mReporter;
    private final String mCounterName;
    private final ImmutableList<String> mTypeList;
    private final AtomicLong mAtomicLong = new AtomicLong(0);

    /**
     * @param counterName The name of the counter.
     * @param typeList The type list of the counter.
     */
    public DelayedCounter(@Nonnull final String counterName, @Nonnull final ImmutableList<String> typeList) {
        this(REPORTER, counterName, typeList);
    }

    @VisibleForTesting
    DelayedCounter(
            @Nonnull final Reporter reporter,
            @Nonnull final String counterName,
            @Nonnull final ImmutableList<String> typeList) {
        mReporter = reporter;
        mCounterName = counterName;
        mTypeList = typeList;
    }

    public void increment() {
        increment(1);
    }

    public void increment(final long value) {
        mAtomicLong.addAndGet(value);
    }

    public void submit() {
        // getAndSet swaps in zero in one atomic step, so an increment racing with submit lands in
        // either this report or the next, never in both and never lost.
        final long count = mAtomicLong.getAndSet(0);
        // Totals of zero or below are not reported; for example, increments of 3 and -3 before a
        // submit report nothing.
        if (count > 0) {
            mReporter.report(mCounterName, mTypeList, count);
        }
    }

    @ThreadSafe
    @VisibleForTesting
    static class Reporter {
        public void report(final String counterName, final ImmutableList<String> typeList, final long count) {
            // Wraps the name, types and count in a SimpleCounterMetric and hands it to Profiler.
            final CounterMetric counterMetric = new SimpleCounterMetric(counterName, typeList, count);
            Profiler.reportCounterMetric(counterMetric);
        }
    }
}
