package com.amazon.avod.media.profiling;

import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.TraceKey;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The implementation for TraceEvent tracking using the playback {@link Profiler}
 */
public class PerfTracerMediaProfiler implements MediaProfiler {

    /**
     * Contains the TraceKey for the current trace of each type being profiled by
     * this class
     */
    private final ThreadLocal<Map<String, TraceKey>> mTraceKeys = new ThreadLocal<Map<String, TraceKey>>();
    
    /**
     * Getter for the map of traces, creates one if it does not exist
     *
     * @return A map of trace names to their TraceKeys
     */
    @Nonnull
    private Map<String, TraceKey> getTraceKeyMap() {
        // There is one map per thread, so stop() must run on the thread that called start().
        // Otherwise remove() finds nothing and endTrace receives null.
        if (mTraceKeys.get() == null) {
            mTraceKeys.set(Maps.<String, TraceKey>newHashMap());
        }
        return mTraceKeys.get();
    }

    @Override
    public void start(final String traceName) {
        // Starting a name that is already open replaces its key, and the earlier trace is never
        // ended.
        getTraceKeyMap().put(traceName, Profiler.beginTrace(Profiler.TraceLevel.INFO, traceName));
    }

    @Override
    public void stop(final String traceName) {
        Profiler.endTrace(getTraceKeyMap().remove(traceName));
    }
}
