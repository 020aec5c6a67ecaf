/*
 * Runs the thread's task inside one profiler trace, labelled with the thread's name at the given
 * level.
 */
package com.amazon.avod.playback.threading;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.Profiler.TraceLevel;
import com.amazon.avod.playback.perf.TraceKey;

import javax.annotation.Nonnull;

/**
 * A {@link Thread} whose whole run is one profiler trace, named after the thread.
 */
public class ProfiledThread extends Thread {
    private final TraceLevel mTraceLevel;

    public ProfiledThread(@Nonnull final Runnable runnable, @Nonnull final String name,
            @Nonnull final TraceLevel traceLevel) {
        super(checkNotNull(runnable, "runnable"), checkNotNull(name, "name"));
        mTraceLevel = checkNotNull(traceLevel, "traceLevel");
    }

    @Override
    public void run() {
        // The name is read when the run starts, so renaming the thread before start changes the
        // trace label.
        final TraceKey traceKey = Profiler.beginTrace(mTraceLevel, "Thread:%s", getName());
        // The finally block ends the trace even when the task throws.
        try {
            super.run();
        } finally {
            Profiler.endTrace(traceKey);
        }
    }
}
