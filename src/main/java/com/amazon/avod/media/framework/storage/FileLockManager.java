package com.amazon.avod.media.framework.storage;

import com.google.common.base.Preconditions;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Read-write locks keyed by file path, so that readers of a file may share it while a writer
 * has it alone. The returned locks are not yet held.
 */
@ThreadSafe
public class FileLockManager {
    /**
     * One lock a path, kept while the process lives. Two paths never share a lock: a thread that
     * holds a title's read lock and then takes its fragment directory's write lock would wait on
     * itself.
     */
    private final ConcurrentMap<String, ReadWriteLock> mLocks = new ConcurrentHashMap<>();

    @Nonnull
    public Lock getReadLock(@Nonnull final String path) {
        return lockFor(path).readLock();
    }

    @Nonnull
    public Lock getWriteLock(@Nonnull final String path) {
        return lockFor(path).writeLock();
    }

    @Nonnull
    private ReadWriteLock lockFor(@Nonnull final String path) {
        return mLocks.computeIfAbsent(Preconditions.checkNotNull(path, "path"), key -> new ReentrantReadWriteLock());
    }
}
