/*
 * Checks which counters CustomerSessionMetricsReporter emits for a CustomerSession by installing a
 * Profiler listener that records every counter and counts timers. Each counter is keyed by its
 * name plus its type list, with its increments summed. Each assertion compares the whole recorded
 * map, so any extra counter fails the test as surely as a missing one. setUp installs the listener
 * before each test and tearDown stops the Profiler afterwards.
 */
package com.amazon.avod.sessionmetrics;

import static org.junit.Assert.assertEquals;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TimerMetric;
import com.amazon.avod.perf.internal.VisibleProfilerListener;
import com.google.common.collect.ImmutableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A customer session is reported as counters under one name, told apart by their value: a session
 * count, then either error free or its error count, either crash free or its crash counts, and
 * problem free only when it had neither.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CustomerSessionMetricsReporterTest {
    /** "name:values" of each counter reported, with the sum of its increments. */
    private final Map<String, Long> mCounters = new LinkedHashMap<>();
    /**
     * Counts timer metrics without inspecting them; only the first test checks the total.
     */
    private int mTimerCount;

    @Before
    public void setUp() {
        // Metrics reported after this call reach the listener below.
        Profiler.initializeForTesting(new VisibleProfilerListener() {
            @Override
            public void onCounterMetric(@Nonnull final CounterMetric counterMetric) {
                // The key joins the name and the type list's string form, e.g.
                // CustomerSession:[ErrorCount].
                final String key = counterMetric.getName() + ":" + counterMetric.getTypeList();
                final Long before = mCounters.get(key);
                // Repeated keys add their increments, so the result is the same whether a count
                // arrives as one increment or several.
                mCounters.put(key, (before == null ? 0L : before) + counterMetric.getIncrementValue());
            }

            @Override
            public void onTimerMetric(@Nonnull final TimerMetric timerMetric) {
                mTimerCount++;
            }
        });
    }

    @After
    public void tearDown() {
        // Stopping the Profiler after each test keeps this listener from receiving the next test's
        // metrics.
        Profiler.stop();
    }

    @Test
    public void sessionWithErrorsAndACrashReportsTheirCounts() {
        final CustomerSession session = new CustomerSession(RuntimeEnvironment.getApplication(), 0L);
        // Two errors and one crash, passed with true; the expected counters show the crash counted
        // both as a foreground crash and in the total.
        session.incrementTotalErrorCount();
        session.incrementTotalErrorCount();
        session.incrementCrashCount(true);

        new CustomerSessionMetricsReporter().reportSession(session);

        // Comparing the exact map also proves that no ErrorFree, CrashFree or ProblemFree counter
        // is sent for this session.
        assertEquals(ImmutableMap.of(
                "CustomerSession:[Counter]", 1L,
                "CustomerSession:[ErrorCount]", 2L,
                "CustomerSession:[ForegroundCrashCount]", 1L,
                "CustomerSession:[TotalCrashCount]", 1L), mCounters);
        // Three timers are expected; their names are not checked.
        assertEquals(3, mTimerCount);
    }

    @Test
    public void sessionWithoutProblemsIsErrorCrashAndProblemFree() {
        new CustomerSessionMetricsReporter().reportSession(
                new CustomerSession(RuntimeEnvironment.getApplication(), 0L));

        // A session with no errors or crashes sends the session count plus the three free
        // counters, each with 1.
        assertEquals(ImmutableMap.of(
                "CustomerSession:[Counter]", 1L,
                "CustomerSession:[ErrorFree]", 1L,
                "CustomerSession:[CrashFree]", 1L,
                "CustomerSession:[ProblemFree]", 1L), mCounters);
    }
}
