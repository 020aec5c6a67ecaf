package com.amazon.avod.provider.module.impl.cache;

import com.amazon.avod.config.MemoryCacheConfig;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

/**
 * Builds in-memory loading caches of the shape a {@link MemoryCacheConfig} gives.
 */
public final class CacheFactory {
    private CacheFactory() {
    }

    /**
     * @return a cache that loads missing entries with the loader, holds at most the configured
     *         number of entries, and expires each the configured time after it was written
     */
    @Nonnull
    public static <K, V> LoadingCache<K, V> generateMemoryCache(@Nonnull final MemoryCacheConfig config,
            @Nonnull final CacheLoader<K, V> loader) {
        Preconditions.checkNotNull(config, "config");
        Preconditions.checkNotNull(loader, "loader");
        return CacheBuilder.newBuilder()
                .maximumSize(config.getCacheLimit())
                .concurrencyLevel(config.getConcurrencyLevel())
                .expireAfterWrite(config.getTimeBeforeExpiring(), config.getTimeUnit())
                .build(loader);
    }
}
