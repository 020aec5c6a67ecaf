/*
 * Registers a subclass's MarkerMetrics with Profiler at most once per instance, building them
 * through addMetrics and passing the built list to Profiler.registerMetrics.
 */
package com.amazon.avod.perf;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

public abstract class RegistrableProfilerMetric {
    private boolean mIsRegistered = false;
    
    public void registerMetricsIfNeeded() {
        synchronized (this) {
            if (!mIsRegistered) {
                final ImmutableList.Builder<MarkerMetric> metricsToRegister = ImmutableList.builder();
                addMetrics(metricsToRegister);
                Profiler.registerMetrics(metricsToRegister.build());
                // Set only after registering, so if addMetrics or registerMetrics throws, a later
                // call tries again.
                mIsRegistered = true;
            }
        }
    }
    
    protected abstract ImmutableList.Builder<MarkerMetric> addMetrics(@Nonnull ImmutableList.Builder<MarkerMetric> builder);
}
