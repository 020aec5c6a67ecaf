package com.amazon.avod.threading.internal;

import com.amazon.avod.annotate.Positive;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A thread factory that creates all threads with a meaningful name.
 *
 * Additionally it caches all threads created with this factory
 * so that they can be looked up later.
 */
public class NamedThreadFactory implements ThreadFactory {

    /** The cache that holds all threads created with this factory. */
    private static final Cache<Thread, String> NAMED_THREADS_CACHE = CacheBuilder.newBuilder().weakKeys().build();

    /** The threadfactory that actually creates the threads. */
    private final ThreadFactory mThreadFactory;

    /** The counter to keep track of the newly created threads.*/
    private final AtomicLong mThreadCount = new AtomicLong(0);

    /** The name of the thread. */
    private final String mThreadName;

    /** The priority of the thread. */
    private final int mThreadPriority;

    /**
     * Creates a new thread factory which also generates a name for the new threads.
     *
     * @param threadName a name for the thread
     */
    @VisibleForTesting
    NamedThreadFactory(@Nonnull final String threadName) {
        // NORM_PRIORITY makes newThread leave the priority as the delegate set it.
        this(threadName, Executors.defaultThreadFactory(), Thread.NORM_PRIORITY);
    }

    /**
     * Creates a new thread factory which also generates a name for the new threads.
     *
     * @param threadName a name for the thread
     * @param threadPriority User level priority of this thread.
     */
    @VisibleForTesting
    NamedThreadFactory(@Nonnull final String threadName, @Positive final int threadPriority) {
        this(threadName, Executors.defaultThreadFactory(), threadPriority);
    }

    /**
     * Creates a new thread factory which also generates a name for the new threads.
     *
     * @param threadName a name for the thread
     * @param threadFactory the thread factory which can create a new thread
     * @param threadPriority User level priority of this thread.
     */
    @VisibleForTesting
    NamedThreadFactory(@Nonnull final String threadName, @Nonnull final ThreadFactory threadFactory,
            @Positive final int threadPriority) {
        mThreadName = checkNotNull(threadName, "threadName");
        // Only the lower bound is checked; a value above Thread.MAX_PRIORITY passes here and makes
        // setPriority throw IllegalArgumentException in newThread.
        checkArgument(threadPriority > 0, "threadPriority <=0 (%s)", threadPriority);
        mThreadPriority = threadPriority;
        mThreadFactory = checkNotNull(threadFactory, "threadFactory");
    }

    /**
     * Gets all the threads which were created by this factory.
     *
     * @return {@link Set} of {@link Thread}s that are created by this code
     */
    public static Set<Thread> getAllNamedThreads() {
        // Weak keys drop a thread once it is unreachable; the set is a live view of the cache, not
        // a snapshot, and compares threads by identity.
        return NAMED_THREADS_CACHE.asMap().keySet();
    }

    /**
     * Creates a new thread factory.
     *
     * @param threadName the thread name in the factory.
     * @return a {@link ThreadFactory}.
     */
    public static ThreadFactory newThreadFactory(@Nonnull final String threadName) {
        // Quotes and spaces are stripped first, e.g. "Net Pool" becomes "NetPool".
        return new NamedThreadFactory(removeUnsafeThreadChars(threadName));
    }

    /**
     * Creates a new thread factory.
     *
     * @param threadName the thread name in the factory.
     * @param threadPriority User level priority of this thread.
     * @return a {@link ThreadFactory}.
     */
    public static ThreadFactory newThreadFactory(@Nonnull final String threadName, @Positive final int threadPriority) {
        // Same stripping as the single-argument form; the priority is validated by the
        // constructor.
        return new NamedThreadFactory(removeUnsafeThreadChars(threadName), threadPriority);
    }

    /**
     * Convenience method to remove double quotes and spaces from a thread name.
     * @param source whose unsafe chars should be striped.
     * @return cleaned
     */
    @Deprecated
    private static String removeUnsafeThreadChars(@Nonnull final String source) {
        return source.replace("\"", "").replace(" ", "");
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The delegate's thread name is always replaced. The counter starts at 0 per factory, so a
        // factory named "Net" yields Net-0, Net-1, and so on. Only the cache keys matter; the
        // value is a placeholder.
        final Thread thread = mThreadFactory.newThread(runnable);
        // The name in the thread will be "Name-id"
        thread.setName(String.format("%s-%s", mThreadName, mThreadCount.getAndIncrement()));
        // Now add it to the cache of named threads.
        NAMED_THREADS_CACHE.put(thread, "NotNeeded");
        // Set the desired priority of the thread.
        if (mThreadPriority != Thread.NORM_PRIORITY) {
            // Executors.defaultThreadFactory already sets NORM_PRIORITY, so only other priorities
            // need setting.
            thread.setPriority(mThreadPriority);
        }
        return thread;
    }
}
