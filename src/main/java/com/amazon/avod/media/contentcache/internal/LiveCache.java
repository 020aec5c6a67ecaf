package com.amazon.avod.media.contentcache.internal;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Singleton;

/**
 * Cache of ContentSession for Live sessions.
 *
 */
@Singleton
@ThreadSafe
public class LiveCache {

    /** Static Initialization-on-demand class holder. */
    private static final class SingletonHolder {
        /**
         * Created on the first getInstance() call. JVM class initialization makes that creation
         * happen exactly once, even across threads.
         */
        private static final LiveCache INSTANCE = new LiveCache();
    }

    /**
     * Guarded by mMutex. Holds at most one prepared title, and null means none. addToCache refuses
     * this title while it is set.
     */
    private String mPreparedTitleId = null;

    private final CacheConfig mCacheConfig;

    /**
     * Single thread executor to perform the task in the background.
     */
    private final ScheduledExecutorService mExecutor;

    /**
     * Guarded by mMutex and keyed by titleId. Entries are only added when time-to-live eviction is
     * enabled.
     */
    private final Map<String, ScheduledFuture> mPendingEvictionTasks;

    /**
     * Read once at construction. Both this flag and mTimeToLive stay fixed for the life of this
     * cache.
     */
    private final boolean mIsTimeToLiveEvictionEnabled;

    private final TimeSpan mTimeToLive;

    /** Map of cached sessions. */
    private final LinkedHashMap<String, ContentSession> mCachedSessions;

    private final Object mMutex;

    private LiveCache() {
        // A pool of one thread, so eviction tasks run one after another.
        this(CacheConfig.INSTANCE, ScheduledExecutorBuilder.newBuilderFor(LiveCache.class)
                .withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE)
                .withFixedThreadPoolSize(1).build());
    }

    /**
     * Constructor for test.
     */
    @VisibleForTesting
    LiveCache(@Nonnull final CacheConfig cacheConfig,
              @Nonnull final ScheduledExecutorService executor) {
        mCacheConfig = Preconditions.checkNotNull(cacheConfig, "cacheConfig");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mPendingEvictionTasks = new HashMap<String, ScheduledFuture>();

        mIsTimeToLiveEvictionEnabled = mCacheConfig.isTimeToLiveEvictionEnabled();
        mTimeToLive = mCacheConfig.getLiveSessionTimeToLive();

        // Insertion order makes the iterator's first entry the eldest cached session, which
        // addToCache evicts first. A title is never re-put while present, so its position never
        // refreshes.
        mCachedSessions = new LinkedHashMap<String, ContentSession>();
        mMutex = new Object();
    }

    private void cancelPendingEvictionTask(@Nonnull final String titleId) {
        Preconditions.checkNotNull(titleId, "titleId");
        // Callers must already hold mMutex, otherwise this throws IllegalStateException. The
        // pending-task map is not synchronized on its own.
        Preconditions.checkState(Thread.holdsLock(mMutex));
        if (mIsTimeToLiveEvictionEnabled) {
            final ScheduledFuture pendingEvictionTask = mPendingEvictionTasks.remove(titleId);
            if (pendingEvictionTask != null) {
                pendingEvictionTask.cancel(true);
            }
        }
    }

    /**
     * Returns the singleton instance.
     */
    public static LiveCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private void logLiveCacheOperation(@Nonnull final String operation, @Nullable final String titleId) {
        DLog.logf("LiveCache: %s titleId: %s CacheSize: %s",
                operation, titleId, mCachedSessions.size());
    }

    /**
     * Add a session to cache.
     * Enforces cache size limits based on {@link CacheConfig#getMaxCachedLiveContentSessionCount} by ending sessions if necessary
     *
     * @param titleId Store the session against this title id
     * @param newSession ContentSession to cache
     * @return {@code true} if successful, {@code false} otherwise.
     */
    public boolean addToCache(@Nonnull final String titleId, @Nonnull final ContentSession newSession) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(titleId, "titleId");
            Preconditions.checkNotNull(newSession, "newSession");
            // The prepared title is never cached, so a second session is not kept for a title that
            // is already playing.
            if (titleId.equals(mPreparedTitleId)) {
                logLiveCacheOperation("addToCache rejecting new session as it's already prepared/playing", titleId);
                return false;
            }

            if (mCachedSessions.get(titleId) != null) {
                logLiveCacheOperation("addToCache rejecting new session as a cached session already exists", titleId);
                return false;
            }

            // Keeps the size at or below the limit. With the default limit of 2 and two sessions
            // cached, the first-added one is ended and removed before the third is put.
            if (mCachedSessions.size() >= mCacheConfig.getMaxCachedLiveContentSessionCount()) {
                final Map.Entry<String, ContentSession> eldestSession = mCachedSessions.entrySet().iterator().next();
                if (eldestSession != null) {
                    logLiveCacheOperation("addToCache max size reached terminating oldest cached session", eldestSession.getKey());
                    eldestSession.getValue().end(false);

                    // Also remove the pending eviction for this session we remove.
                    mCachedSessions.remove(eldestSession.getKey());
                    // The removed title's timer must be cancelled. If it were not, a later session
                    // cached under the same title could be evicted early by the stale task.
                    cancelPendingEvictionTask(eldestSession.getKey());
                }
            }
            mCachedSessions.put(titleId, newSession);

            logLiveCacheOperation("addToCache success", titleId);
            if (mIsTimeToLiveEvictionEnabled) {
                // The delay is passed in whole seconds from getTotalSeconds(). The default session
                // time to live gives 60 seconds.
                final EvictionTask evictionTask = new EvictionTask(titleId);
                evictionTask.mSession = newSession;
                final ScheduledFuture pendingTask = mExecutor.schedule(evictionTask,
                        mTimeToLive.getTotalSeconds(), TimeUnit.SECONDS);
                // Stored so that popFromCache, clearCache and a later eviction of this title can
                // cancel the task.
                mPendingEvictionTasks.put(titleId, pendingTask);
            }
            return true;
        }
    }

    /**
     * End and remove all sessions, optionally clear prepared title lock.
     * @param unlock If true, clear prepared title lock.
     */
    public void clearCache(final boolean unlock) {
        synchronized (mMutex) {
            DLog.logf("LiveCache: clearCache unlock: %s", unlock);
            for (final Map.Entry<String, ContentSession> entry : mCachedSessions.entrySet()) {
                logLiveCacheOperation("clearCache ending session", entry.getKey());
                // Sessions are ended while iterating, and the map is cleared only after the loop.
                // Removing entries during the loop would break the iteration.
                entry.getValue().end(true);
            }
            //Clear prepared play lock
            if (unlock) {
                logLiveCacheOperation("clearCache unlocking prepared title", mPreparedTitleId);
                mPreparedTitleId = null;
            }
            mCachedSessions.clear();
            // Pending tasks are cancelled and forgotten so that none outlives the sessions just
            // cleared.
            if (mIsTimeToLiveEvictionEnabled) {
                for (final ScheduledFuture pendingTask : mPendingEvictionTasks.values()) {
                    pendingTask.cancel(true);
                }
                mPendingEvictionTasks.clear();
            }
        }
    }

    /**
     * @return the number of sessions remaining in cache.
     */
    public int getCurrentCacheSize() {
        synchronized (mMutex) {
            return mCachedSessions.size();
        }
    }

    /**
     * Checks if a title is cached or prepared.
     *
     * @param titleId Title to check.
     * @return {@code true} if the title is cached or prepared, else false
     */
    public boolean isTitleCachedOrPrepared(@Nonnull final String titleId) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(titleId, "titleId");
            boolean isTitleCached = mCachedSessions.containsKey(titleId);
            boolean titleIsPrepared = titleId.equals(mPreparedTitleId);
            logLiveCacheOperation(String.format("isTitleCachedOrPrepared cached:%s, prepared:%s",
                    isTitleCached, titleIsPrepared), titleId);
            return isTitleCached || titleIsPrepared;
        }
    }

    /**
     * Notify LiveCache that Player has performed a successful prepare with the specified lease.
     *
     * Once the lease has been acquired:
     * 1.) isTitleCachedOrPrepared may be used to prevent new requests for this title
     * 2.) addToCache will not succeed for any requests for this title.
     * 3.) notifyPlaybackTerminated will allow isTitleCachedOrPrepared and addToCache to return as normal.
     *
     * @param preparedTitleId Title to prepared lock to.
     */
    public void notifyPlaybackPrepared(@Nonnull final String preparedTitleId) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(preparedTitleId, "preparedTitleId");
            logLiveCacheOperation("notifyPlaybackPrepared", preparedTitleId);
            mPreparedTitleId = preparedTitleId;
        }
    }

    /**
     * Notify LiveCache that Player has terminated playback.
     *
     * Once the lease has been terminated:
     * 1.) isTitleCachedOrPrepared may be used to return as normal
     * 2.) addToCache will return as normal.
     */
    public void notifyPlaybackTerminated() {
        synchronized (mMutex) {
            logLiveCacheOperation("notifyPlaybackTerminated", mPreparedTitleId);
            mPreparedTitleId = null;
        }
    }

    /**
     * Retrieve and remove a cached session.
     *
     * @param titleId The title to find the session for
     * @return the ContentSession, if it was found in cache and removed.
     */
    @Nullable
    public ContentSession popFromCache(@Nonnull final String titleId) {
        synchronized (mMutex) {
            Preconditions.checkNotNull(titleId, "titleId");
            logLiveCacheOperation("popFromCache requested", titleId);
            final ContentSession foundSession = mCachedSessions.get(titleId);
            if (foundSession != null) {
                logLiveCacheOperation("popFromCache success", titleId);
                mCachedSessions.remove(titleId);
            }
            //Remove any pending eviction task for this title.
            cancelPendingEvictionTask(titleId);
            return foundSession;
        }
    }

    /**
     * Runnable to remove a title from cache and call end on the ContentSession.
     */
    private final class EvictionTask implements Runnable {

        private final String mTitleId;

        /** The session this task was scheduled for. Set under mMutex before scheduling. */
        private ContentSession mSession;

        private EvictionTask(final String titleId) {
            mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        }

        @Override
        public void run() {
            // Runs on the executor thread. It takes the same mutex, so it cannot interleave with
            // add, pop or clear. If the title was already popped or evicted, it finds nothing and
            // ends nothing.
            synchronized (mMutex) {
                logLiveCacheOperation("timeToLive expired executing eviction task", mTitleId);
                final ContentSession foundSession = mCachedSessions.get(mTitleId);
                if (foundSession != mSession) {
                    return;
                }
                if (foundSession != null) {
                    mCachedSessions.remove(mTitleId);
                    logLiveCacheOperation("popFromCache success", mTitleId);
                }
                if (foundSession != null) {
                    foundSession.end(false);
                }
                // Removes its own entry so the pending map does not keep finished tasks.
                mPendingEvictionTasks.remove(mTitleId);
            }
        }
    }
}
