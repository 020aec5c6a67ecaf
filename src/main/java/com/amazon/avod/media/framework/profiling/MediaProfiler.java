package com.amazon.avod.media.framework.profiling;

/**
 * Times named sections of media work. Each {@link #start} is closed by a {@link #stop} of the
 * same name.
 */
public interface MediaProfiler {
    /**
     * Begins timing the named section.
     */
    void start(String traceName);

    /**
     * Ends timing the named section begun by {@link #start}.
     */
    void stop(String traceName);
}
