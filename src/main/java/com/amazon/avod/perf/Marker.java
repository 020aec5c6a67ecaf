package com.amazon.avod.perf;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A named point in the app's flow, passed to {@link Profiler#trigger(Marker)}. Registered metrics
 * match markers by reference, so a marker is made once and shared.
 */
public class Marker {
    /**
     * A cache record became fully cached (playback perf logging).
     */
    public static final Marker PLAYBACK_PERF_WRITABLE_CACHE_RECORD_STATE = new Marker("PLAYBACK_PERF_WRITABLE_CACHE_RECORD_STATE");

    private final String mName;

    public Marker(@Nonnull final String name) {
        mName = Preconditions.checkNotNull(name, "name");
    }

    @Nonnull
    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return String.format("Marker:%s", mName);
    }
}
