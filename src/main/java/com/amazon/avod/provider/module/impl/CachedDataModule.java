package com.amazon.avod.provider.module.impl;

import com.amazon.avod.config.MemoryCacheConfig;
import com.amazon.avod.provider.module.impl.cache.CacheFactory;
import com.amazon.avod.util.DLog;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Collection;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

/**
 * A base class for accessing a typical pull-through data set. When a client makes a request to this
 * module for data keyed by a given request object T it fetches from the cache. If it's not in the
 * cache, it invokes requestData to pull the data from its data source.
 *
 * @param <T> The type of the key which maps one to one with this data
 * @param <U> The type of the data retrieved by this module.
 */
public abstract class CachedDataModule<T, U> {
    private final LoadingCache<T, U> mMemoryCache;

    /**
     * Create a new {@link CachedDataModule}
     *
     * @param config The config to use
     */
    public CachedDataModule(final MemoryCacheConfig config) {
        // Runs on a cache miss. Concurrent get calls for the same key wait on a single load rather
        // than each calling requestData.
        mMemoryCache = CacheFactory.generateMemoryCache(config, new CacheLoader<T, U>() {
            @Override
            public U load(final T request) throws Exception {
                DLog.logf("Need to load request %s.", request);
                // requestData must not return null, since a LoadingCache stores no null values and
                // rejects a null load.
                return requestData(request);
            }
        });
    }

    /**
     * Calls cleanup on the internal memory cache. This allows users of the module to expunge
     * previously pending operations such as a pending timed expiration. This does _not_ actually
     * expire any pending items or alter the state of the cache.
     */
    public void cleanUp() {
        mMemoryCache.cleanUp();
    }

    /**
     * @return A snapshot of the current data present in this module.
     */
    public Collection<U> getCachedData() {
        // Copied so callers hold a fixed list that later loads, evictions or invalidations do not
        // change.
        return ImmutableList.copyOf(mMemoryCache.asMap().values());
    }

    /**
     * Requests data from this module. If the data is not immediately available it blocks until the
     * data has been processed.
     *
     * @param key The key used to identify the data being received.
     * @return The data being requested
     * @throws CacheException If there is a problem retrieving the data requested. This may be
     *             unwrapped to reveal the thrown cause.
     */
    public U getData(final T key) throws CacheException {
        try {
            return mMemoryCache.get(key);
        } catch (final ExecutionException e) {
            throw new CacheException("Could not retrieve data for request", e.getCause());
        } catch (final UncheckedExecutionException e) {
            DLog.warnf("Caught an unchecked exception from our pull through cache." +
                            " Marshalling to CacheException to avoid application crashes.");
            throw new CacheException("Could not retrieve data for request due to unchecked exception", e.getCause());
        }
    }

    /**
     * Gets whatever value is present in the cache, returning null if there is nothing present for
     * the named key.
     *
     * @param key the key whose associated value is to be returned
     * @return the value associated with key in this cache, or null if there is no cached value for
     *         key
     */
    @Nullable
    public U getDataIfPresent(final T key) {
        // Never calls requestData. A missing or expired entry gives null.
        return mMemoryCache.getIfPresent(key);
    }

    /**
     * Invalidate the cache of this module and force a re-query the next time to this module for
     * data.
     *
     * @param key The request key being invalidates
     */
    public void invalidate(final T key) {
        mMemoryCache.invalidate(key);
    }

    /**
     * Invalidate the cache of this module and force a re-query the next time to this module for
     * data.
     */
    public void invalidateAll() {
        mMemoryCache.invalidateAll();
    }

    /**
     * The {@link CacheLoader} calls this method to provide data for the cache.
     *
     * @param key The key that this request is for.
     * @return a {@link U} object
     * @throws Exception
     */
    protected abstract U requestData(final T key) throws Exception;


}
