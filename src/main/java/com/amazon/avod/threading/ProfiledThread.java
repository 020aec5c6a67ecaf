package com.amazon.avod.threading;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;

import javax.annotation.Nonnull;

/**
 * A {@link Thread} whose whole run is one profiler trace, named after the thread.
 */
public class ProfiledThread extends Thread {
    private final TraceLevel mTraceLevel;

    /**
     * A thread traced at {@link TraceLevel#INFO}.
     */
    public ProfiledThread(@Nonnull final Runnable runnable, @Nonnull final String name) {
        this(runnable, name, TraceLevel.INFO);
    }

    public ProfiledThread(@Nonnull final Runnable runnable, @Nonnull final String name,
            @Nonnull final TraceLevel traceLevel) {
        super(checkNotNull(runnable, "runnable"), checkNotNull(name, "name"));
        mTraceLevel = checkNotNull(traceLevel, "traceLevel");
    }

    /**
     * Creates and starts a thread that runs the runnable.
     *
     * @return the started thread
     */
    @Nonnull
    public static ProfiledThread startFor(@Nonnull final Runnable runnable, @Nonnull final String name) {
        final ProfiledThread thread = new ProfiledThread(runnable, name);
        thread.start();
        return thread;
    }

    @Override
    public void run() {
        final TraceKey traceKey = Profiler.beginTrace(mTraceLevel, "Thread:%s", getName());
        try {
            super.run();
        } finally {
            Profiler.endTrace(traceKey);
        }
    }
}
