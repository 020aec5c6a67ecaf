package com.amazon.avod.media.framework.storage;

import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;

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
     * One lock a path, let go once no thread holds or waits for it. Two paths never share a lock: a
     * thread that holds a title's read lock and then takes its fragment directory's write lock would
     * wait on itself.
     */
    private final ConcurrentMap<String, ReadWriteLock> mLocks = new MapMaker().weakValues().makeMap();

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
        return mLocks.computeIfAbsent(Preconditions.checkNotNull(path, "path"), key -> new PathLock());
    }

    /**
     * A path's lock. Its read and write locks keep it, so it stays the path's lock while a thread
     * holds or waits for either.
     */
    private static final class PathLock extends ReentrantReadWriteLock {
        private final ReadLock mReadLock = new ReadLock(this) {
            private final PathLock mPathLock = PathLock.this;
        };
        private final WriteLock mWriteLock = new WriteLock(this) {
            private final PathLock mPathLock = PathLock.this;
        };

        @Override
        public ReadLock readLock() {
            return mReadLock;
        }

        @Override
        public WriteLock writeLock() {
            return mWriteLock;
        }
    }
}
