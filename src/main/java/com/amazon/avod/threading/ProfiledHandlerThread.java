package com.amazon.avod.threading;

import android.os.HandlerThread;

import com.amazon.avod.perf.Profiler.TraceLevel;

/**
 * {@link com.amazon.avod.threading.ProfiledHandlerThread} is a {@link android.os.HandlerThread}
 * whose looper is traced.
 * <p>
 * When the thread is started, the {@link com.amazon.avod.threading.LooperTracer} will be
 * enabled on this thread.  Tracing the thread will provide further insights into the usage and
 * performance profile of this worker thread.
 * </p>
 * 
 * @see com.amazon.avod.threading.LooperTracer
 */
public class ProfiledHandlerThread extends HandlerThread {
    private final TraceLevel mTraceLevel;
    
    public ProfiledHandlerThread(final TraceLevel traceLevel, final String name) {
        super(name);
        mTraceLevel = traceLevel;
    }

    @Override
    public void start() {
        // getLooper() waits until the new thread has prepared its looper, so tracing is attached
        // before start() returns. The returned tracer is not kept.
        synchronized (this) {
            super.start();
            LooperTracer.enableTracing(mTraceLevel, getLooper());
        }
    }
}
