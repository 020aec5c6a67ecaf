package com.amazon.avod.playback;

import javax.annotation.Nonnull;

/**
 * Makes {@link LifecycleProfiler}s.
 */
public final class LifecycleProfilerFactory {
    private LifecycleProfilerFactory() {
    }

    /**
     * @return an enabled profiler, for a playback.
     */
    @Nonnull
    public static LifecycleProfiler createLifecycleProfiler() {
        return createLifecycleProfiler(true);
    }

    /**
     * @param isEnabled false for a profiler that times and reports nothing (e.g. for downloads).
     */
    @Nonnull
    public static LifecycleProfiler createLifecycleProfiler(final boolean isEnabled) {
        return new LifecycleProfiler(isEnabled);
    }
}
