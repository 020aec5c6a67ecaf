package com.amazon.avod.playback.perf.internal;

/**
 * Settings of the profiler: tracing level, buffer size and logging.
 */
interface PerfSettings {
    int getMemoryBufferMaxSize();

    int getTraceLevel();

    boolean isLazyFormattingEnabled();

    boolean isPerfLoggingEnabled();
}
