/*
 * Hooks client-side caches into the sync framework: on a global sync it fires the FORCE_SYNC
 * expiry event through the cache component's refresh triggerer.
 */
package com.amazon.avod.cache;

import com.amazon.avod.sync.SyncComponent;
import com.amazon.avod.sync.SyncTrigger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

/**
 * Triggers a refresh on all of the client-side caches when a global sync runs.
 */
public class CacheSyncComponent extends SyncComponent {

    /**
     * GLOBAL_SYNC is the only trigger this component is registered for.
     */
    private static final ImmutableList<SyncTrigger> TRIGGERS = ImmutableList.of(SyncTrigger.GLOBAL_SYNC);

    private final CacheComponent mCacheComponent;

    public CacheSyncComponent() {
        this(CacheComponent.getInstance());
    }

    @VisibleForTesting
    CacheSyncComponent(final CacheComponent cacheComponent) {
        super("CacheSyncComponent", SyncPolicy.ALWAYS, SyncPriority.HIGH, TRIGGERS);
        mCacheComponent = cacheComponent;
    }

    @Override
    public void performSync(final SyncTrigger trigger) {
        // The trigger argument is ignored. Trackers created through CacheStalenessTracker.builder
        // map FORCE_SYNC to NeverStale by default.
        mCacheComponent.getRefreshTriggerer().trigger(TriggerableExpiryEvent.FORCE_SYNC);
    }

}
