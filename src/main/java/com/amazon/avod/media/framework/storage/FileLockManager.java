package com.amazon.avod.media.framework.storage;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Striped;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Read-write locks keyed by file path, so that readers of a file may share it while a writer
 * has it alone. The returned locks are not yet held.
 */
@ThreadSafe
public class FileLockManager {
    /**
     * Paths are spread over this many lock stripes; two paths may share a stripe, which only
     * makes them wait for each other.
     */
    private static final int LOCK_STRIPES = 256;

    private final Striped<ReadWriteLock> mLocks = Striped.lazyWeakReadWriteLock(LOCK_STRIPES);

    @Nonnull
    public Lock getReadLock(@Nonnull final String path) {
        return mLocks.get(Preconditions.checkNotNull(path, "path")).readLock();
    }

    @Nonnull
    public Lock getWriteLock(@Nonnull final String path) {
        return mLocks.get(Preconditions.checkNotNull(path, "path")).writeLock();
    }
}
