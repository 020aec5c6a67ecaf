package com.amazon.avod.cache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Tracks cache staleness and knows how to propagate staleness information to child caches.
 */
public class CacheStalenessTracker {
    /**
     * Concurrent set, so a child registered while setStale is walking this set does not throw
     * ConcurrentModificationException.
     */
    private final Set<CacheStalenessTracker> mChildStalenessTrackers = Sets.newConcurrentHashSet();
    /**
     * Absent means fresh. Present means stale and holds the most lenient policy seen so far.
     * setStale and updateFromPersistence replace it.
     */
    private Optional<CacheUpdatePolicy> mCurrentStalenessUpdatePolicy = Optional.absent();
    private final StalenessTrackerToCacheName mTrackerToCacheName = new StalenessTrackerToCacheName();
    private final CachePersistence mPersistence;
    private final String mCacheName;
    private final String mCacheLogText;
    private final long mLastUpdateMillis;
    private final ImmutableSet<TTLExpiryEvent> mTTLRefreshEvents;
    private final ImmutableMap<TriggerableExpiryEvent, CacheUpdatePolicy> mExpiryPolicy;
    private final Optional<ExpiryEventListener> mExpiryEventListener;

    /**
     * Creates an immutable CacheStalenessTracker
     */
    private CacheStalenessTracker(@Nonnull final Builder builder) {
        // Takes persistence from the shared CacheComponent. Tests use the other constructor to
        // inject their own.
        this(builder, CacheComponent.getInstance().getPersistence());
    }

    @VisibleForTesting
    CacheStalenessTracker(@Nonnull final Builder builder, @Nonnull final CachePersistence persistence) {
        Preconditions.checkNotNull(builder, "builder");
        mPersistence = Preconditions.checkNotNull(persistence, "persistence");

        mCacheName = builder.mCacheName;
        mCacheLogText = builder.mCacheLogText;
        mLastUpdateMillis = builder.mLastUpdateTimeMillis;
        // The builder's set and map are copied, so calls on the builder after build() do not
        // change this tracker.
        mTTLRefreshEvents = ImmutableSet.copyOf(builder.mTTLRefreshEvents);
        mExpiryPolicy = ImmutableMap.copyOf(builder.mTriggerableRefreshEvents);
        mExpiryEventListener = Optional.fromNullable(builder.mExpiryEventListener);
    }

    /**
     * Creates a builder that can be used to build this class.
     * @param cacheName The cache's name.
     * @param cacheLogText The cache log text to print bad logging events.
     * @param lastUpdateTimeMillis The last successful update time in milliseconds from epoch.
     */
    @Nonnull
    static Builder builder(@Nonnull final String cacheName,
                           @Nonnull final String cacheLogText,
                           final long lastUpdateTimeMillis) {
        // Every tracker from here answers FORCE_SYNC with NeverStale. A later withTrigger for the
        // same event replaces this, because the map put overwrites it.
        return new Builder(cacheName, cacheLogText, lastUpdateTimeMillis)
                .withTrigger(TriggerableExpiryEvent.FORCE_SYNC, CacheUpdatePolicy.NeverStale);
    }

    /**
     * Merges the policy, persists it, then recurses into every child. Parent and child links must
     * form no cycle, because each call descends into all children.
     */
    private void setStale(@Nonnull final String reason, @Nonnull final CacheUpdatePolicy cacheUpdatePolicy) {
        // If we were already stale, and now we have a more lenient policy, use the more lenient policy
        // otherwise just use the new policy.
        if (mCurrentStalenessUpdatePolicy.isPresent()) {
            // The higher priority wins. For example, StaleIfError followed by StaleWhileRefresh
            // stays StaleIfError.
            mCurrentStalenessUpdatePolicy =
                    Optional.of(CacheUpdatePolicy.determineCachePolicyToUse(mCurrentStalenessUpdatePolicy.get(),
                                                                            cacheUpdatePolicy));
        } else {
            mCurrentStalenessUpdatePolicy = Optional.of(cacheUpdatePolicy);
        }

        mPersistence.setStale(mCacheName, mCacheLogText, reason, mCurrentStalenessUpdatePolicy.get());

        // Staleness = contagious disease. (Once we become stale, make our children sick.)
        for (final CacheStalenessTracker tracker : mChildStalenessTrackers) {
            // Children get the merged policy, not the incoming one. Reasons nest per level, e.g. a
            // grandchild of a TTL expiry records "ParentIsStaleDueToParentIsStaleDueToTTLExpired".
            tracker.setStale("ParentIsStaleDueTo" + reason, mCurrentStalenessUpdatePolicy.get());
        }
    }

    public String getCacheName() {
        return mCacheName;
    }

    @Nonnull
    public ImmutableSet<String> getChildCaches() {
        // Snapshot of the names at call time. Two children with the same name appear once.
        return ImmutableSet.copyOf(Collections2.transform(mChildStalenessTrackers, mTrackerToCacheName));
    }

    @Nonnull
    public ImmutableMap<TriggerableExpiryEvent, CacheUpdatePolicy> getExpiryPolicy() {
        return mExpiryPolicy;
    }

    /**
     * @return the timestamp in milliseconds of when the cache was last updated
     */
    long getLastUpdateMillis() {
        return mLastUpdateMillis;
    }

    /**
     * @return the update policy to be used to from this stale cache.
     * It will be the most lenient policy that we've been notified of.
     */
    @Nonnull
    public CacheUpdatePolicy getStalenessUpdatePolicy() {
        // Throws IllegalStateException while fresh, so check isFresh() first.
        Preconditions.checkState(mCurrentStalenessUpdatePolicy.isPresent(),
                "cache staleness tracker must be stale to get cache update policy");
        return mCurrentStalenessUpdatePolicy.get();
    }

    /**
     * Note: This returns Absent() if none of the TTL events has been triggered.
     *
     * @return Amount of time past TTL that the staleness tracker is, or absent if it wasn't time based.
     */
    public Optional<Long> getTimeSinceTTLExpiryMillis() {
        // Set order decides which triggered TTL is reported. Example: last update 1000, TTL 500,
        // now 2000 gives 2000 - 1000 - 500 = 500.
        for (final TTLExpiryEvent timer : mTTLRefreshEvents) {
            if (timer.isTriggered(mLastUpdateMillis)) {
                return Optional.of(System.currentTimeMillis() - mLastUpdateMillis - timer.getTTLMillis());
            }
        }
        return Optional.absent();
    }

    /**
     * Determines staleness of object being tracked, marking it stale first if any of its TTL events was triggered.
     *
     * @return returns true if the object is fresh, otherwise false.
     */
    public boolean isFresh() {
        // A tracker can turn stale just by time passing. It stays stale until
        // updateFromPersistence replaces the policy.
        setStaleIfTTLTriggered();
        return !mCurrentStalenessUpdatePolicy.isPresent();
    }

    public void registerChildCacheStalenessTracker(@Nonnull final CacheStalenessTracker cacheStalenessTracker) {
        mChildStalenessTrackers.add(cacheStalenessTracker);
        // A new child becomes stale at once if this parent's TTL has already expired. Only TTL
        // staleness reaches the child here.
        setStaleIfTTLTriggered();
    }

    /**
     * Marks the cache stale for every TTL event that was triggered.
     */
    public void setStaleIfTTLTriggered() {
        // Every triggered TTL calls setStale, so several expired TTLs merge to the most lenient
        // policy and persist once each.
        for (final TTLExpiryEvent ttlExpiryEvent : mTTLRefreshEvents) {
            if (ttlExpiryEvent.isTriggered(mLastUpdateMillis)) {
                setStale("TTLExpired", ttlExpiryEvent.getUpdatePolicy());
            }
        }
    }

    /**
     * Triggers a refresh of the cache
     * @param cacheUpdatePolicy - The Cache Update Policy that defines how much the cache can be refreshed.
     */
    public void triggerRefresh(@Nonnull final CacheUpdatePolicy cacheUpdatePolicy) {
        Preconditions.checkNotNull(cacheUpdatePolicy, "cacheUpdatePolicy");
        // The reason carries the policy name, e.g. "TriggerManualStaleIfError".
        setStale("TriggerManual" + cacheUpdatePolicy.getValue(), cacheUpdatePolicy);
    }

    public void triggerRefreshEvent(final TriggerableExpiryEvent expiryEvent) {
        // Throws IllegalArgumentException for unconfigured events. CLEAR_CACHED_DATA is always
        // configured, since build() adds it.
        Preconditions.checkArgument(mExpiryPolicy.containsKey(expiryEvent),
                                    "Can't record refresh event for Cache Policy that isn't expecting it.");
        final CacheUpdatePolicy updatePolicy = mExpiryPolicy.get(expiryEvent);
        setStale("Trigger" + expiryEvent.getValue(), updatePolicy);

        // The listener runs only after this tracker and all its children are marked stale.
        if (mExpiryEventListener.isPresent()) {
            mExpiryEventListener.get().onExpiryEvent(expiryEvent, updatePolicy);
        }
    }

    /**
     * Polls the persistence to see if the item is stale.
     */
    void updateFromPersistence() {
        // The only assignment that can make the tracker fresh again, when persistence reports no
        // staleness policy.
        mCurrentStalenessUpdatePolicy = mPersistence.getManifest(mCacheName).getStalenessUpdatePolicy();
    }

    public static class Builder {
        private final String mCacheName;
        private final long mLastUpdateTimeMillis;
        private final Set<CacheStalenessTracker> mParentCacheStalenessTrackers = Sets.newHashSet();
        private final Set<TTLExpiryEvent> mTTLRefreshEvents = Sets.newHashSet();
        private final Map<TriggerableExpiryEvent, CacheUpdatePolicy> mTriggerableRefreshEvents = Maps.newHashMap();
        private String mCacheLogText;
        private ExpiryEventListener mExpiryEventListener; // Nullable

        Builder(@Nonnull final String cacheName, @Nonnull final String cacheLogText, final long lastUpdateTimeMillis) {
            mCacheName = Preconditions.checkNotNull(cacheName, "cacheName");
            mCacheLogText = Preconditions.checkNotNull(cacheLogText, "cacheLogText");
            mLastUpdateTimeMillis = lastUpdateTimeMillis;
        }

        /**
         * Creates an immutable instance of CacheStalenessTracker.
         */
        @Nonnull
        public CacheStalenessTracker build() {
            // Overwrites any policy the caller set for CLEAR_CACHED_DATA. Each build() returns a
            // new tracker and registers it with the parents again.
            withTrigger(TriggerableExpiryEvent.CLEAR_CACHED_DATA, CacheUpdatePolicy.NeverStale);
            final CacheStalenessTracker tracker = new CacheStalenessTracker(this);

            for (final CacheStalenessTracker parentCacheStalenessTracker : mParentCacheStalenessTrackers) {
                // Registered only after construction, so parents never see a half-built child.
                // Registration may mark the child stale immediately.
                parentCacheStalenessTracker.registerChildCacheStalenessTracker(tracker);
            }

            return tracker;
        }

        @Nonnull
        public Builder withExpiryEventListener(@Nonnull final ExpiryEventListener expiryEventListener) {
            mExpiryEventListener = Preconditions.checkNotNull(expiryEventListener, "expiryEventListener");
            return this;
        }

        @Nonnull
        public Builder withParentCacheStalenessTracker(@Nullable final CacheStalenessTracker cacheStalenessTracker) {
            // A null parent is ignored, so callers can pass an optional parent straight through.
            if (cacheStalenessTracker != null) {
                mParentCacheStalenessTrackers.add(cacheStalenessTracker);
            }
            return this;
        }

        @Nonnull
        public Builder withTTL(final long TTLMillis, @Nonnull final CacheUpdatePolicy cacheUpdatePolicy) {
            mTTLRefreshEvents.add(new TTLExpiryEvent(TTLMillis, cacheUpdatePolicy));
            return this;
        }

        @Nonnull
        public Builder withTTL(@Nonnull final TTLExpiryEvent ttlExpiryEvent) {
            Preconditions.checkNotNull(ttlExpiryEvent, "ttlExpiryEvent");
            mTTLRefreshEvents.add(ttlExpiryEvent);
            return this;
        }

        @Nonnull
        public Builder withTrigger(@Nonnull final TriggerableExpiryEvent event,
                                  @Nonnull final CacheUpdatePolicy cacheUpdatePolicy) {
            Preconditions.checkNotNull(event, "event");
            Preconditions.checkNotNull(cacheUpdatePolicy, "cacheUpdatePolicy");
            mTriggerableRefreshEvents.put(event, cacheUpdatePolicy);
            return this;
        }

        @Nonnull
        public Builder withTriggers(@Nonnull final ImmutableList<CacheRefreshEvent> triggers) {
            Preconditions.checkNotNull(triggers, "triggers");
            for (final CacheRefreshEvent cacheRefreshEvent : triggers) {
                // Later entries replace earlier ones and any mapping made through withTrigger.
                mTriggerableRefreshEvents.put(cacheRefreshEvent.getExpiryEvent(), cacheRefreshEvent.getUpdatePolicy());
            }
            return this;
        }
    }

    /**
     * Maps children to names for getChildCaches.
     */
    private static class StalenessTrackerToCacheName implements Function<CacheStalenessTracker, String> {
        /**
         * Transforms a cache staleness tracker into its cache name.
         * @param input the tracker.  Won't be null.
         * @return the tracker's cache name.
         */
        @Nullable
        @Override
        public String apply(@Nonnull final CacheStalenessTracker input) {
            return input.mCacheName;
        }
    }

    /**
     * Event listener to know when an expiry event has been triggered on a tracker.
     */
    public interface ExpiryEventListener {
        void onExpiryEvent(@Nonnull final TriggerableExpiryEvent expiryEvent,
                           @Nonnull final CacheUpdatePolicy updatePolicy);
    }

    /**
     * An interface that can to create an instance of CacheStalenessTracker from a builder.
     * @param <C> A cache request type
     * @param <D> A cache response type
     */
    public interface Factory<C extends PrioritizedRequest, D> {

        /**
         * Make an instance of {@link CacheStalenessTracker}
         * @param builder  Currently being configured {@link CacheStalenessTracker}
         * @param request the cache request.
         * @param loadedData the loaded data.
         * @return a new cache staleness tracker based on the given parameters.
         */
        CacheStalenessTracker create(@Nonnull final Builder builder,
                                     @Nonnull final C request,
                                     @Nonnull final D loadedData);
    }
}
