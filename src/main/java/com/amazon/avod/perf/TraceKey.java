package com.amazon.avod.perf;

import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A key for defining and identifying {@link Trace}s. A name is created from a basic string format and
 * optional arguments.
 */
@Immutable
public final class TraceKey {
    // name
    private final String mName;
    private final Object[] mNameArgs;

    // thread
    private final long mThreadId;
    private final String mThreadName;

    @VisibleForTesting
    TraceKey(@Nonnull final String name, final long threadId, @Nonnull final String threadName, @Nullable final Object... nameArgs) {
        mName = name;
        mNameArgs = nameArgs;
        mThreadId = threadId;
        mThreadName = threadName;
    }

    /**
     * Create trace key for current thread.
     * @param name basic name format for the trace
     * @param nameArgs optional arguments applied to the trace's name
     */
    TraceKey(@Nonnull final String name, @Nullable final Object... nameArgs) {
        // The thread's id and name are captured when the key is built, not when it is later read.
        this(Thread.currentThread(), name, nameArgs);
    }

    /**
     * Create trace key for given thread.
     * @param thread any arbitrary thread; need not be equal to current
     * @param name basic name format for the trace
     * @param nameArgs optional arguments applied to the trace's name
     */
    TraceKey(@Nonnull final Thread thread, @Nonnull final String name, @Nullable final Object... nameArgs) {
        this(name, thread.getId(), thread.getName(), nameArgs);
    }

    /**
     * Compute the name of this trace.
     */
    @Nonnull
    public String getName() {
        // Arguments are applied only here, on demand. With null or no arguments the name is
        // returned as is, so a '%' in it is left alone. Example: "load %s" with "home" gives "load
        // home".
        return mNameArgs == null || mNameArgs.length == 0 ? mName : String.format(mName, mNameArgs);
    }

    /**
     * Get the calling thread id.
     */
    @Nonnull
    public long getThreadId() {
        return mThreadId;
    }

    /**
     * Get the calling thread name.
     */
    @Nonnull
    public String getThreadName() {
        return mThreadName;
    }

    @Override
    public String toString() {
        // Shows the unformatted name and not the result of getName().
        return String.format("TraceKey[name=%s, thread=%s %s]", mName, mThreadId, mThreadName);
    }
}
