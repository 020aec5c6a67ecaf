/*
 * Keeps one bounded, de-duplicating queue per cache segment and forwards their combined contents
 * to the media system's video cache manager. The constructor sizes each queue from config, chooses
 * its uniqueness rule, and hooks up the listener that toggles caching on connectivity changes.
 * Appends push titles into a segment while holding the lock on the segment map. They then either
 * cache the single new title or resend the full list, ordered REACTIVE, USER_HISTORY, PREDICTIVE,
 * DEFAULT. Clearing empties the queues but does not contact the cache manager.
 */
package com.amazon.asxr.positano.whispercache;

import com.amazon.asxr.positano.api.WhisperCacheAPI;
import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.contentcache.CacheRequest;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;

/** The external interface to the Whisper Caching system.
 */
public class WhisperCacheListManager implements WhisperCacheAPI
{
    /**
     * Besides mapping each segment to its queue, this map is the lock object guarding every queue,
     * because the queues are not thread safe.
     */
    private final Map<WhisperCacheSegment, WhisperCacheSegmentQueue> mCacheSegments = Maps.newEnumMap(WhisperCacheSegment.class);
    private final MediaSystem mMediaSystem;
    private final WhisperCacheConfig mCacheConfig;
    private final PlaybackConfig mPlaybackConfig;
    private final NetworkConnectionManager mConnectionManager;

    // Singleton Implementation
    private static class SingletonHolder {
        @SuppressWarnings("NullableProblems")
        private static volatile WhisperCacheListManager sInstance = new WhisperCacheListManager();
    }

    /**
     * @return The singleton instance of this class
     */
    public static WhisperCacheListManager getInstance() {
        return SingletonHolder.sInstance;
    }

    public WhisperCacheListManager()
    {
        this(MediaSystem.getInstance(),
            WhisperCacheConfig.getInstance(),
            PlaybackConfig.getInstance(),
            NetworkConnectionManager.getInstance(),
            new WhisperCacheConnectionEventListener()
        );
    }

    @VisibleForTesting
    WhisperCacheListManager(
        @Nonnull final MediaSystem mediaSystem,
        @Nonnull final WhisperCacheConfig cacheConfig,
        @Nonnull final PlaybackConfig playbackConfig,
        @Nonnull final NetworkConnectionManager connectionManager,
        @Nonnull final WhisperCacheConnectionEventListener connectionEventListener

    )
    {
        mMediaSystem = Preconditions.checkNotNull(mediaSystem, "mediaSystem");
        mCacheConfig = Preconditions.checkNotNull(cacheConfig, "cacheConfig");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mConnectionManager = Preconditions.checkNotNull(connectionManager, "connectionManager");
        Preconditions.checkNotNull(connectionEventListener, "connectionEventListener");

        // Capacities are read from config once, here. With the defaults that is 5 for REACTIVE, 20
        // for USER_HISTORY and 50 each for PREDICTIVE and DEFAULT. Later config changes do not
        // resize existing queues.
        for (WhisperCacheSegment segment : WhisperCacheSegment.values()) {
            // Reactive cache can have duplicate titleIDs since each trailer / title is distinct based on startTime/isTrailer
            final WhisperCacheSegmentQueue.Constraint uniquenessConstraint = segment == WhisperCacheSegment.REACTIVE
                    ? WhisperCacheSegmentQueue.Constraint.REACTIVE_CACHE_CONSTRAINT
                    : WhisperCacheSegmentQueue.Constraint.DISTINCT_BY_ASIN;
            mCacheSegments.put(
                    segment,
                    new WhisperCacheSegmentQueue(
                            mCacheConfig.getNumTitlesForSegment(segment),
                            uniquenessConstraint
                    )
            );
        }

        // The listener is registered for connectivity events and WAN preference changes, and gets
        // a status refresh right away.
        mConnectionManager.registerListener(connectionEventListener);
        mConnectionManager.refreshConnectionStatus(connectionEventListener);
        mPlaybackConfig.addPreferenceChangeListener(connectionEventListener);
    }

    /**
     * Synchronous and blocking update of the Cache Segments given a VideoCacheManager.
     * To ensure correctness, this method must only be called while holding mCacheSegments lock.
     */
    private void refreshCacheManager(@Nonnull final VideoCacheManager videoCacheManager) {
        // Throws IllegalStateException if the caller does not hold the lock on mCacheSegments.
        Preconditions.checkState(Thread.holdsLock(mCacheSegments));
        // Uniqueness is only enforced within a segment, so the same title can appear more than
        // once here. For example, 2 reactive and 3 default requests produce a 5-element list with
        // the reactive ones first, each segment newest-first.
        final ImmutableList<CacheRequest> titleList = new ImmutableList.Builder<CacheRequest>()
                .addAll(mCacheSegments.get(WhisperCacheSegment.REACTIVE).asList())
                .addAll(mCacheSegments.get(WhisperCacheSegment.USER_HISTORY).asList())
                .addAll(mCacheSegments.get(WhisperCacheSegment.PREDICTIVE).asList())
                .addAll(mCacheSegments.get(WhisperCacheSegment.DEFAULT).asList())
                .build();

        // An empty list is never sent, so the cache manager keeps whatever list it last received.
        if (titleList.isEmpty()) {
            DLog.logf("Choosing to not update cache with empty list");
        } else {
            videoCacheManager.cacheTitleList(titleList);
        }
    }

    /**
     * Reset the whisper cache list manager singleton to a
     * fresh instance.
     */
    @OnlyForTesting
    public static void resetInstance()
    {
        SingletonHolder.sInstance = new WhisperCacheListManager();
    }

    /**
     * For unit testing purpose.
     */
    @OnlyForTesting
    public static void setInstance(@Nonnull final WhisperCacheListManager instance)
    {
        SingletonHolder.sInstance = instance;
    }

    @Deprecated
    public void appendToCacheSegment(
        @Nonnull final WhisperCacheSegment segment,
        @Nonnull final ImmutableList<CacheRequest> titlesToCache)
    {
        Preconditions.checkNotNull(segment);
        Preconditions.checkNotNull(titlesToCache);

        synchronized(mCacheSegments) {
            final VideoCacheManager videoCacheManager = mMediaSystem.getVideoCacheManager();
            final WhisperCacheSegmentQueue cacheSegment = mCacheSegments.get(segment);
            // Most recently used title should be first to be cached -> should be pushed last onto the queue
            for (final CacheRequest title : titlesToCache.reverse()) {
                cacheSegment.pushFront(title);
            }
            //Optimization: if number of titles to cache == 1, use cacheTitle to avoid replacing the entire cache
            if (titlesToCache.size() == 1 && !mCacheConfig.shouldRefreshCacheForASingleTitle()) {
                videoCacheManager.cacheTitle(titlesToCache.get(0));
            } else {
                refreshCacheManager(videoCacheManager);
            }
        }
    }

    @Override
    public void cacheTitleList(@Nonnull final ImmutableList<CacheRequest> titlesToCache)
    {
        // The API entry point always appends to the DEFAULT segment; it never replaces.
        appendToCacheSegment(WhisperCacheSegment.DEFAULT, titlesToCache);
    }

    @Override
    public void clear()
    {
        // Only the local queues are emptied; the cache manager keeps its current list until the
        // next append sends one.
        synchronized(mCacheSegments) {
            for (WhisperCacheSegmentQueue cacheSegment : mCacheSegments.values()) {
                cacheSegment.clear();
            }
        }
    }

    @Override
    public void clearLiveCache(final boolean cancelInProgress) {
        // Delegates directly, without touching the segment queues or taking their lock.
        mMediaSystem.getVideoCacheManager().clearLiveCache(cancelInProgress);
    }

    @Deprecated
    public void replaceCacheSegment(
            @Nonnull final WhisperCacheSegment segment,
            @Nonnull final ImmutableList<CacheRequest> titlesToCache)
    {
        // The lock is held across both the clear and the append, and Java monitors are reentrant,
        // so the nested lock in appendToCacheSegment succeeds. No other thread can see the segment
        // while it is empty.
        synchronized(mCacheSegments) {
            mCacheSegments.get(segment).clear();
            appendToCacheSegment(segment, titlesToCache);
        }
    }
}
