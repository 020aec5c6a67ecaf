package com.amazon.avod.playback.perf;

import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Compound trace key.
 * <p>
 * A trace key is made of the trace name (optionally formatted with arguments) and the {@link Thread} it belongs to.
 */
@Immutable
public final class TraceKey {

    private final String mName;
    private final Object[] mNameArgs;
    private final long mThreadId;
    private final String mThreadName;

    /**
     * Internal constructor only used for testing (test package-visible).
     */
    @VisibleForTesting
    TraceKey(@Nonnull final String name, final long threadId,
            @Nonnull final String threadName, @Nullable final Object... nameArgs) {
        mName = name;
        // The varargs array is stored by reference, not copied.
        mNameArgs = nameArgs;
        mThreadId = threadId;
        mThreadName = threadName;
    }

    /**
     * Facility method to construct a key using the current thread information.
     *
     * @param name trace's name
     */
    TraceKey(@Nonnull final String name, @Nullable final Object... nameArgs) {
        // The key records the thread that constructs it, not the thread that later uses it.
        this(Thread.currentThread(), name, nameArgs);
    }

    TraceKey(@Nonnull final Thread thread, @Nonnull final String name, @Nullable final Object... nameArgs) {
        this(name, thread.getId(), thread.getName(), nameArgs);
    }

    @Nonnull
    public String getName() {
        // Formatting is deferred to this call. Without arguments the raw name is returned, so a
        // '%' in a plain name is not treated as a format specifier.
        if (mNameArgs == null || mNameArgs.length == 0) {
            return mName;
        }

        return String.format(mName, mNameArgs);
    }

    @Nonnull
    public long getThreadId() {
        return mThreadId;
    }

    @Nonnull
    public String getThreadName() {
        return mThreadName;
    }

    @Override
    public String toString() {
        // This prints the unformatted name, without its arguments.
        return String.format("TraceKey[name=%s, thread=%s %s]", mName, mThreadId, mThreadName);
    }
}
