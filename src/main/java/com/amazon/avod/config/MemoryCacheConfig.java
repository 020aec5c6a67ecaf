package com.amazon.avod.config;

import java.util.concurrent.TimeUnit;

/**
 * The shape of an in-memory cache (see {@link com.amazon.avod.provider.module.impl.cache.CacheFactory}).
 */
public interface MemoryCacheConfig {
    /**
     * @return how many entries the cache holds at most
     */
    int getCacheLimit();

    /**
     * @return how many threads are expected to update the cache at once
     */
    int getConcurrencyLevel();

    /**
     * @return how long after it was written an entry expires, in {@link #getTimeUnit()}
     */
    long getTimeBeforeExpiring();

    TimeUnit getTimeUnit();
}
