/*
 * Wraps another ActivityRunnable so that each run happens inside a profiler trace, begun before
 * the wrapped call and ended after it even if that call throws. The trace name comes from a format
 * string plus optional arguments, held unchanged from construction.
 */
package com.amazon.avod.threading.activity;

import android.app.Activity;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * An {@link ActivityRunnable} which is run inside a profiler trace.
 */
public final class ProfiledActivityRunnable implements ActivityRunnable {
    private final ActivityRunnable mActivityRunnable;
    private final TraceLevel mTraceLevel;
    /**
     * The format may be null, and the argument array may be null or empty, since the varargs
     * parameter is nullable.
     */
    private final String mTraceFormat;
    private final Object[] mTraceObjs;

    /**
     * @param runnable the ActivityRunnable to run
     * @param traceLevel the TraceLevel
     * @param traceFormat the trace format
     * @param traceObjs the arguments referenced by the trace format
     */
    public ProfiledActivityRunnable(@Nonnull final ActivityRunnable runnable, @Nonnull final TraceLevel traceLevel, @Nullable final String traceFormat,
                                    @Nullable final Object... traceObjs) {
        mActivityRunnable = checkNotNull(runnable, "runnable");
        mTraceLevel = checkNotNull(traceLevel, "traceLevel");
        mTraceFormat = traceFormat;
        mTraceObjs = traceObjs;
    }

    @Override
    public void run(final Activity activity) {
        final TraceKey traceKey;
        // With no arguments the trace is begun through the overload that takes only the format.
        if (mTraceObjs == null || mTraceObjs.length == 0) {
            traceKey = Profiler.beginTrace(mTraceLevel, mTraceFormat);
        } else {
            traceKey = Profiler.beginTrace(mTraceLevel, mTraceFormat, mTraceObjs);
        }
        // The finally block pairs every begun trace with an end, so a throwing runnable still
        // closes its trace.
        try {
            mActivityRunnable.run(activity);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public String toString() {
        // Uses the wrapped runnable's simple class name rather than its toString; the trace entry
        // is null when no format was given.
        return MoreObjects.toStringHelper(this)
                .add("runnable", mActivityRunnable.getClass().getSimpleName())
                .add("trace", mTraceFormat == null ? null : String.format(mTraceFormat, mTraceObjs))
                .toString();
    }
}
