/*
 * Reports one customer session's counters and timers. Each reportSession call always counts the
 * session. It then reports either an error-free mark or the error count, and either a crash-free
 * mark or the crash counts. A problem-free mark follows only when there were neither errors nor
 * crashes. It ends with three duration timers: foreground, background and their sum. The static
 * getters each build a new MetricValueTemplates: the default one from defaultBuilder, the rest
 * from emptyBuilder with one value name.
 */
package com.amazon.avod.sessionmetrics;

import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Class with logic to report metrics related to a {@link com.amazon.avod.sessionmetrics.CustomerSession}
 */
public class CustomerSessionMetricsReporter {
    /**
     * Shared metric name for the three duration timers; only the value name in the list differs
     * between them.
     */
    public static final String CUSTOMER_SESSION = "CustomerSession";

    public void reportSession(@Nonnull final CustomerSession customerSession) {
        Preconditions.checkNotNull(customerSession, "customerSession");

        new ValidatedCounterMetricBuilder(CustomerSessionMetrics.CUSTOMER_SESSION_COUNT).report();

        // A session with zero errors adds to ErrorFree using the builder's own increment.
        // Otherwise ErrorCount grows by the full count, so a session with 3 errors adds 3 rather
        // than 1.
        final int totalErrorCount = customerSession.getTotalErrorCount();
        if (totalErrorCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.ERROR_FREE)
            .report();
        } else {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.ERROR_COUNT)
            .setIncrementValue(totalErrorCount)
            .report();
        }

        final int totalCrashCount = customerSession.getTotalCrashCount();
        if (totalCrashCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.CRASH_FREE)
            .report();
        } else {
            // Foreground and background counts are reported only when positive, while the total is
            // always reported in this branch. For example, total 2, foreground 2 and background 0
            // adds 2 to the foreground and total counters and reports no background counter.
            final int foregroundCrashCount = customerSession.getForegroundCrashCount();
            if (foregroundCrashCount > 0) {
                new ValidatedCounterMetricBuilder(CustomerSessionMetrics.FOREGROUND_CRASH_COUNT)
                .setIncrementValue(foregroundCrashCount)
                .report();
            }

            final int backgroundCrashCount = customerSession.getBackgroundCrashCount();
            if (backgroundCrashCount > 0) {
                new ValidatedCounterMetricBuilder(CustomerSessionMetrics.BACKGROUND_CRASH_COUNT)
                .setIncrementValue(backgroundCrashCount)
                .report();
            }

            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.TOTAL_CRASH_COUNT)
            .setIncrementValue(totalCrashCount)
            .report();
        }

        // Uses the counts read above, so a session with no errors and no crashes adds to
        // ErrorFree, CrashFree and ProblemFree.
        if (totalErrorCount == 0 && totalCrashCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.PROBLEM_FREE)
            .report();
        }

        Profiler.reportTimerMetric(
                new DurationMetric(CUSTOMER_SESSION,
                        ImmutableList.of("ForegroundMilliseconds"),
                        customerSession.getTotalForegroundMillis()));

        Profiler.reportTimerMetric(
                new DurationMetric(CUSTOMER_SESSION,
                        ImmutableList.of("BackgroundMilliseconds"),
                        customerSession.getTotalBackgroundMillis()));

        // The total is the sum of the two getters, e.g. 60000 ms in the foreground plus 30000 ms
        // in the background reports 90000.
        Profiler.reportTimerMetric(
                new DurationMetric(CUSTOMER_SESSION,
                        ImmutableList.of("TotalMilliseconds"),
                        customerSession.getTotalForegroundMillis() + customerSession.getTotalBackgroundMillis()));
    }

    @Nonnull
    public static MetricValueTemplates getDefaultTemplate() {
        return MetricValueTemplates.defaultBuilder().build();
    }

    @Nonnull
    public static MetricValueTemplates getCrashFreeTemplate() {
        return MetricValueTemplates.emptyBuilder().add("CrashFree").build();
    }

    @Nonnull
    public static MetricValueTemplates getForegroundCrashCountTemplate() {
        return MetricValueTemplates.emptyBuilder().add("ForegroundCrashCount").build();
    }

    @Nonnull
    public static MetricValueTemplates getBackgroundCrashCountTemplate() {
        return MetricValueTemplates.emptyBuilder().add("BackgroundCrashCount").build();
    }

    @Nonnull
    public static MetricValueTemplates getTotalCrashCountTemplate() {
        return MetricValueTemplates.emptyBuilder().add("TotalCrashCount").build();
    }

    @Nonnull
    public static MetricValueTemplates getErrorFreeTemplate() {
        return MetricValueTemplates.emptyBuilder().add("ErrorFree").build();
    }

    @Nonnull
    public static MetricValueTemplates getErrorCountTemplate() {
        return MetricValueTemplates.emptyBuilder().add("ErrorCount").build();
    }

    @Nonnull
    public static MetricValueTemplates getProblemFreeTemplate() {
        return MetricValueTemplates.emptyBuilder().add("ProblemFree").build();
    }
}
