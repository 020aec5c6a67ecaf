package com.amazon.avod.cache;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.QALog;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Marks caches as stale when a {@link TriggerableExpiryEvent} is triggered or a cache is triggered by name,
 * and notifies the registered trackers and listeners.
 * Trackers and listeners are managed with weak refs, so that if something is garbage collected,
 * it also unregisters itself.
 */
public class CacheExpiryTriggerer {

    /**
     * Maps each event to weak references of the objects registered for it. All references share
     * one queue, so a collected object's references are enqueued and later removed by cleanup().
     */
    private static class TriggerableExpiryEventMap<T> {

        /**
         * Each put and remove is synchronized by the wrapper; the outer class also holds the
         * supplier's monitor around every use, including iteration.
         */
        private final SetMultimap<TriggerableExpiryEvent, WeakReference<T>> mEventListenerMap =
                Multimaps.synchronizedSetMultimap(HashMultimap.<TriggerableExpiryEvent, WeakReference<T>>create());

        private final ReferenceQueue<T> mReferenceQueue = new ReferenceQueue<T>();

        private void addEventListenerForEvents(final @Nonnull T listener,
                                               final @Nonnull ImmutableSet<TriggerableExpiryEvent> refreshEvents) {
            for (final TriggerableExpiryEvent event : refreshEvents) {
                // A new WeakReference per event. References compare by identity, so registering
                // the same object twice adds a second entry and it is notified twice per trigger.
                mEventListenerMap.put(event, new WeakReference<>(listener, mReferenceQueue));
            }
        }

        private void cleanup() {
            // Each reference sits in exactly one event's bucket, so removing it from every event
            // is a no-op except for that one.
            Reference<? extends T> listener = mReferenceQueue.poll();
            while (listener != null) {
                for (final TriggerableExpiryEvent possibleEvent : TriggerableExpiryEvent.values()) {
                    mEventListenerMap.remove(possibleEvent, listener);
                }
                listener = mReferenceQueue.poll();
            }
        }

        private Collection<WeakReference<T>> getEventListeners(final @Nonnull TriggerableExpiryEvent event) {
            // Returns the live bucket, empty when nothing is registered for the event; callers
            // iterate it while holding the lock.
            return mEventListenerMap.get(event);
        }
    }

    /**
     * The supplier object itself is the lock for this map in every method below.
     */
    private final Supplier<TriggerableExpiryEventMap<CacheStalenessTracker>> mCacheStalenessTrackerMap
            = Suppliers.memoize(new Supplier<TriggerableExpiryEventMap<CacheStalenessTracker>>() {
        @Override
        public TriggerableExpiryEventMap<CacheStalenessTracker> get() {
            return new TriggerableExpiryEventMap<>();
        }
    });

    private final Supplier<TriggerableExpiryEventMap<CacheExpiryListener>> mCacheExpiryListenerMap
            = Suppliers.memoize(new Supplier<TriggerableExpiryEventMap<CacheExpiryListener>>() {
        @Override
        public TriggerableExpiryEventMap<CacheExpiryListener> get() {
            return new TriggerableExpiryEventMap<>();
        }
    });

    private final InitializationLatch mInitLatch = new InitializationLatch(this);
    private @Nullable CachePersistence mCachePersistence;

    /**
     * Package-private: built by CacheComponent, which then calls initialize().
     */
    CacheExpiryTriggerer() {}

    /**
     * Initializes the cache expiry trigerrer.
     * @param cachePersistence non-null persistence object.
     */
    public void initialize(final @Nonnull CachePersistence cachePersistence) {
        mInitLatch.start(30, TimeUnit.SECONDS);
        // trigger() and triggerByName() read this field without checking the latch, so they must
        // not run before initialize().
        this.mCachePersistence = cachePersistence;
        mInitLatch.complete();
    }

    /**
     * Register a cache expiry listener.
     * @param listener non-null CacheExpiryListener
     */
    public void registerListener(final @Nonnull CacheExpiryListener listener) {
        synchronized (mCacheExpiryListenerMap) {
            mCacheExpiryListenerMap.get().addEventListenerForEvents(listener, listener.getRefreshEvents());
        }
    }

    /**
     * Register a cache staleness tracker.
     * @param tracker non-null tracker to register.
     */
    public void registerTracker(final @Nonnull CacheStalenessTracker tracker) {
        synchronized (mCacheStalenessTrackerMap) {
            // A tracker is registered under every event in its expiry policy's key set.
            mCacheStalenessTrackerMap.get().addEventListenerForEvents(tracker, tracker.getExpiryPolicy().keySet());
        }
    }

    /**
     * Triggers a cache refresh.
     * @param refreshEvent non-null event to trigger.
     */
    public void trigger(final @Nonnull TriggerableExpiryEvent refreshEvent) {
        Preconditions.checkNotNull(refreshEvent, "refreshEvent");

        QALog.newQALog(QALog.QAEvent.TRIGGER_CACHE_EXPIRY)
                .addMetric(QALog.QAMetric.CACHE_EXPIRY_REQUESTED, "Triggering cache expiry for: " + refreshEvent)
                .send();

        // Perf metrics - trace the overhead of triggering the expiry.
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "RefreshTrigger:%s", refreshEvent);

        DLog.logf("Triggering event %s (will mark all caches tracking this event as stale)", refreshEvent);
        // first mark all trackers for this event as stale
        synchronized (mCacheStalenessTrackerMap) {
            // Callbacks run while the lock is held; a callback registering for the same event
            // would change the bucket being iterated.
            for (final WeakReference<CacheStalenessTracker> ref : mCacheStalenessTrackerMap.get().getEventListeners(refreshEvent)) {
                final CacheStalenessTracker tracker = ref.get();
                if (tracker != null) {
                    tracker.triggerRefreshEvent(refreshEvent);
                }
            }
        }
        // mark any registered caches that track on this event stale
        for (final String registeredCache : mCachePersistence.getAllRegisteredCaches()) {
            final CacheManifest manifest = mCachePersistence.getManifest(registeredCache);
            final CacheUpdatePolicy triggeredPolicy = manifest.getExpiryEvents().get(refreshEvent);

            // Caches whose manifest has no policy for this event are left alone.
            if (triggeredPolicy != null) {
                final CacheUpdatePolicy parentPolicy = triggeredPolicy;
                final String logMessage = "Trigger" + refreshEvent.getValue();
                mCachePersistence.setStale(registeredCache, manifest.getCacheLogText(), logMessage, triggeredPolicy);

                // Only direct children are marked, with the parent's log text and policy; their
                // own children are not visited.
                for (final String child : manifest.getChildCaches()) {
                    mCachePersistence.setStale(child, manifest.getCacheLogText(), "ParentIsStaleDueTo" + logMessage, parentPolicy);
                }
            }
        }
        // notify listeners that this event has been triggered
        synchronized (mCacheExpiryListenerMap) {
            for (final WeakReference<CacheExpiryListener> ref : mCacheExpiryListenerMap.get().getEventListeners(refreshEvent)) {
                final CacheExpiryListener listener = ref.get();
                if (listener != null) {
                    listener.cacheExpired(refreshEvent);
                }
            }
        }

        // clean out any dereferenced instances from our tracking maps
        synchronized (mCacheStalenessTrackerMap) {
            // Cleanup runs last, so references cleared before or during this call were skipped by
            // the null checks and are dropped now.
            mCacheStalenessTrackerMap.get().cleanup();
        }
        synchronized (mCacheExpiryListenerMap) {
            mCacheExpiryListenerMap.get().cleanup();
        }

        Profiler.endTrace(traceKey);

        QALog.newQALog(QALog.QAEvent.TRIGGER_CACHE_EXPIRY)
                .addMetric(QALog.QAMetric.CACHE_EXPIRY_COMPLETED,
                        "Completed cache expiry for: " + refreshEvent + ". Restart application to refresh cache.")
                .send();
    }

    /**
     * Triggers a cache refresh based on a cache name.
     * @param name non-null String to trigger by.
     * @param updatePolicy non-null UpdatePolicy to refresh by.
     */
    public void triggerByName(final @Nonnull String name, final @Nonnull CacheUpdatePolicy updatePolicy) {
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(updatePolicy, "updatePolicy");

        QALog.newQALog(QALog.QAEvent.TRIGGER_CACHE_EXPIRY)
                .addMetric(QALog.QAMetric.CACHE_EXPIRY_REQUESTED, "Triggering cache expiry for: " + name)
                .send();

        // Perf metrics - trace the overhead of triggering the expiry.
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "RefreshTrigger:%s", name);

        DLog.logf("Triggering by name %s for policy: %s", name, updatePolicy);

        // first mark all trackers with this name as stale
        synchronized (mCacheStalenessTrackerMap) {
            // Trackers are looked up in the CLEAR_CACHED_DATA bucket, so a tracker whose policy
            // lacks that event is never matched by name.
            for (final WeakReference<CacheStalenessTracker> ref : mCacheStalenessTrackerMap.get().getEventListeners(TriggerableExpiryEvent.CLEAR_CACHED_DATA)) {
                final CacheStalenessTracker tracker = ref.get();
                if (tracker != null && Objects.equal(tracker.getCacheName(), name)) {
                    tracker.triggerRefresh(updatePolicy);
                }
            }
        }
        // mark the registered cache with this name and its children stale
        for (final String registeredCache : mCachePersistence.getAllRegisteredCaches()) {
            // Exact name match; with no registered cache of that name, persistence is unchanged.
            if (Objects.equal(registeredCache, name)) {
                final CacheManifest manifest = mCachePersistence.getManifest(registeredCache);
                final String logMessage = "TriggerByName" + updatePolicy.getValue();
                mCachePersistence.setStale(registeredCache, manifest.getCacheLogText(), logMessage, updatePolicy);

                for (final String child : manifest.getChildCaches()) {
                    // Children get the caller's updatePolicy, not one from their own manifests.
                    mCachePersistence.setStale(child, manifest.getCacheLogText(), "ParentIsStaleDueTo" + logMessage, updatePolicy);
                }
            }
        }
        // notify listeners as if the cached data had been cleared
        synchronized (mCacheExpiryListenerMap) {
            // Every CLEAR_CACHED_DATA listener is notified, whatever the name.
            for (final WeakReference<CacheExpiryListener> ref : mCacheExpiryListenerMap.get().getEventListeners(TriggerableExpiryEvent.CLEAR_CACHED_DATA)) {
                final CacheExpiryListener listener = ref.get();
                if (listener != null) {
                    listener.cacheExpired(TriggerableExpiryEvent.CLEAR_CACHED_DATA);
                }
            }
        }

        // clean out any dereferenced instances from our tracking maps
        synchronized (mCacheStalenessTrackerMap) {
            mCacheStalenessTrackerMap.get().cleanup();
        }
        synchronized (mCacheExpiryListenerMap) {
            mCacheExpiryListenerMap.get().cleanup();
        }

        Profiler.endTrace(traceKey);

        QALog.newQALog(QALog.QAEvent.TRIGGER_CACHE_EXPIRY)
                .addMetric(QALog.QAMetric.CACHE_EXPIRY_COMPLETED,
                        "Completed cache expiry for: " + name)
                .send();
    }
}
