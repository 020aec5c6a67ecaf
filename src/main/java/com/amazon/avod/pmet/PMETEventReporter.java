package com.amazon.avod.pmet;

import com.amazon.avod.playback.perf.CounterMetric;
import com.amazon.avod.playback.perf.Profiler;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Reports the playback metrics of a presentation to PMET, through the playback {@link Profiler}. A
 * separate object so that playback code can be given another reporter in tests.
 */
public class PMETEventReporter {
    public void reportCounterMetric(@Nonnull final CounterMetric counterMetric) {
        Profiler.reportCounterMetric(Preconditions.checkNotNull(counterMetric, "counterMetric"));
    }
}
