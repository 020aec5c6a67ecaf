package com.amazon.avod.cache;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * A class which should be subclassed by any feature which can be queried to determine
 * if its cache is valid.
 */
public abstract class CacheExpiryListener {
    /**
     * The triggerer holds listeners only through weak references, so a subclass must be strongly
     * referenced elsewhere to keep receiving cacheExpired.
     */
    protected final ImmutableSet<TriggerableExpiryEvent> mRefreshEvents;

    /**
     * Initialize the CacheExpiryListener.
     *
     * @param refreshEvents list of {@link TriggerableExpiryEvent} which will result in a cache
     *                      being considered expired.  At least one must be provided.
     */
    public CacheExpiryListener(final @Nonnull ImmutableSet<TriggerableExpiryEvent> refreshEvents) {
        mRefreshEvents = Preconditions.checkNotNull(refreshEvents, "refreshEvents");
        // An empty set throws IllegalStateException, since such a listener would never be
        // notified.
        Preconditions.checkState(!refreshEvents.isEmpty(), "refreshEvents cannot be empty");
    }

    /**
     * Called when this listener's cache has been expired.
     *
     * @param triggeringEvent event which caused the expiry.
     */
    protected abstract void cacheExpired(@Nonnull TriggerableExpiryEvent triggeringEvent);

    /**
     * @return all of the {@link TriggerableExpiryEvent}s for which this {@link CacheExpiryListener}
     * will have its cache validity marked invalid.
     */
    @Nonnull
    public ImmutableSet<TriggerableExpiryEvent> getRefreshEvents() {
        return mRefreshEvents;
    }
}
