package com.amazon.avod.perf.internal;

/**
 * The profiler's settings: from device knobs, or from the QA override file when it exists.
 */
interface PerfSettings {
    /**
     * @return how many records the file reporter keeps in memory before writing
     */
    int getMemoryBufferMaxSize();

    /**
     * @return the highest trace level recorded (0 records none)
     */
    int getTraceLevel();

    /**
     * @return whether trace names are formatted only when a trace is reported
     */
    boolean isLazyFormattingEnabled();

    /**
     * @return whether traces and metrics are written to a file
     */
    boolean isPerfLoggingEnabled();
}
