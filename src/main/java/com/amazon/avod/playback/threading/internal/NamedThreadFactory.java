package com.amazon.avod.playback.threading.internal;

import com.amazon.avod.annotate.Positive;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

/**
 * Thread factory that names threads as it builds them. Each thread will be named "<nameprefix>-<number>",
 * i.e. "SomeName-4". This is not guaranteed to be unique.
 */
public class NamedThreadFactory implements ThreadFactory {
    /**
     * This Cache is filled by NamedThreadFactory when constructing threads.
     * <p>
     * The values are just a throwaway string, and we should never try accessing from this.
     * The keys are weak-keys so we don't hold onto dead threads.
     */
    private static final Cache<Thread, String> NAMED_THREADS_CACHE =
            CacheBuilder.newBuilder().weakKeys().build();

    /**
     * Used as the name prefix. Two factories with the same prefix produce identical names, such as
     * "Pool-0".
     */
    private final String mThreadName;
    private final int mThreadPriority;
    private final ThreadFactory mThreadFactory;
    /**
     * Per-factory counter starting at 0. It is atomic so that concurrent newThread calls get
     * distinct numbers.
     */
    private final AtomicLong mThreadCount = new AtomicLong(0);

    /**
     * @return All threads created by this thread factory which haven't been garbage collected
     */
    public static Set<Thread> getAllNamedThreads() {
        // A live view backed by the weak-key cache. Threads drop out after they are garbage
        // collected, and keys compare by identity.
        return NAMED_THREADS_CACHE.asMap().keySet();
    }

    @VisibleForTesting
    NamedThreadFactory(@Nonnull final String threadName) {
        this(threadName, Executors.defaultThreadFactory(), Thread.NORM_PRIORITY);
    }

    @VisibleForTesting
    NamedThreadFactory(@Nonnull final String threadName, @Positive int threadPriority) {
        this(threadName, Executors.defaultThreadFactory(), threadPriority);
    }

    @VisibleForTesting
    NamedThreadFactory(@Nonnull final String threadName, @Nonnull final ThreadFactory threadFactory, @Positive int threadPriority) {
        mThreadName = Preconditions.checkNotNull(threadName, "threadName");
        // Only the lower bound is checked here. A priority above Thread.MAX_PRIORITY fails later,
        // in newThread, when setPriority is called.
        Preconditions.checkArgument(threadPriority > 0, "threadPriority <=0 (%s)", threadPriority);
        mThreadPriority = threadPriority;
        mThreadFactory = Preconditions.checkNotNull(threadFactory, "threadFactory");
    }

    public static ThreadFactory newThreadFactory(@Nonnull final String threadName) {
        // Only these public factories strip quotes and spaces, e.g. "My Pool" becomes "MyPool".
        // The constructors keep the name unchanged.
        return new NamedThreadFactory(removeUnsafeThreadChars(threadName));
    }

    public static ThreadFactory newThreadFactory(@Nonnull final String threadName, @Positive int threadPriority) {
        return new NamedThreadFactory(removeUnsafeThreadChars(threadName), threadPriority);
    }

    /**
     * Removes double quotes and spaces from the thread name.
     */
    @Deprecated
    private static String removeUnsafeThreadChars(@Nonnull final String threadName) {
        return threadName.replace("\"", "").replace(" ", "");
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        final Thread thread = mThreadFactory.newThread(runnable);
        // getAndIncrement, so the first thread is named with suffix 0, e.g. "Pool-0".
        thread.setName(String.format("%s-%s", mThreadName, mThreadCount.getAndIncrement()));

        // The value is never read; the entry only records the thread as a weak key.
        NAMED_THREADS_CACHE.put(thread, "NotNeeded");

        // Skipped for NORM_PRIORITY, which is the priority the default factory already gives its
        // threads.
        if (mThreadPriority != Thread.NORM_PRIORITY) {
            thread.setPriority(mThreadPriority);
        }

        return thread;
    }
}
