package com.amazon.avod.threading;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Add a profiler trace around a given Runnable.  
 * 
 * <p>The trace will be started just before the wrapped {@code run()} method is called and stopped
 * after the {@code run()} method finishes, either normally or due to an exception.
 * 
 * @note No method from the parent Runnable is exposed.  Instead the use of instantiating this
 *       runnable directly has been maintained. This is done by design in order allow users to
 *       use the class primarily directly against {@link java.util.concurrent.Executor#execute(Runnable)}, see the usage below:
 *       {@code 
 *       final Runnable task = new Runnable() { ... };
 *       
 *       final Executor executor = ...;
 *       
 *       executor.execute(new ProfiledRunnable(task, TraceLevel.INFO, "PlayerSystem:task"));}
 * 
 * 
 * @see Profiler
 */
public final class ProfiledRunnable implements Runnable {
    
    private final Runnable mRunnable;
    private final TraceLevel mTraceLevel;
    private final String mTraceFormat;
    /**
     * When null or empty, run() traces with the format string alone, without arguments.
     */
    private final Object[] mTraceObjs;
    
    /**
     * @param runnable the {@link Runnable} to add profiler tracing; may not be {@code null}
     * @param traceLevel the {@link TraceLevel}, used to enable/disable tracing; may not be
     *                   {@code null}.
     * @param traceFormat the format string for associated {@link TraceKey}; may be {@code null}.
     * @param traceObjs objects to format into the traceFormat string; may be {@code null}.
     */
    public ProfiledRunnable(final @Nonnull Runnable runnable,
                            final @Nonnull TraceLevel traceLevel,
                            final @Nullable String traceFormat,
                            final @Nullable Object ... traceObjs) {
        
        mRunnable = checkNotNull(runnable, "runnable");
        mTraceLevel = checkNotNull(traceLevel, "traceLevel");
        mTraceFormat = traceFormat;
        mTraceObjs = traceObjs;
    }
    
    /** {@inheritDoc} */
    @Override
    public void run() {
        final TraceKey traceKey;
        // Null and empty argument arrays both take the overload without arguments.
        if (mTraceObjs == null || mTraceObjs.length == 0) {
            traceKey = Profiler.beginTrace(mTraceLevel, mTraceFormat);
        } else {
            traceKey = Profiler.beginTrace(mTraceLevel, mTraceFormat, mTraceObjs);
        }
        
        try {
            mRunnable.run();
        } finally {
            // Ends the trace even when run() throws. The exception still propagates to the caller.
            Profiler.endTrace(traceKey);
        }
    }
    
    /** {@inheritDoc} */
    @Override 
    public String toString() {
        // Formatted on every call, not cached. A null format yields a null "trace" entry.
        final String trace = mTraceFormat == null ? null : String.format(mTraceFormat, mTraceObjs);
        return MoreObjects.toStringHelper(this)
                .add("runnable", mRunnable)
                .add("trace", trace)
                .toString();
    }
}
