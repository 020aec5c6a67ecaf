package com.amazon.avod.cache;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * <p>Manages Cache building and retrieval. Caches are created once per key and then will be provided on demand for subsequent calls to get(Key).</p>
 * <p>Once more caches than the configured maximum are held by this vender, caches will be evicted from memory.</p>
 * <p>Must be constructed with a CacheLoader in order to instantiate new Caches when requested.</p>
 * @param <Key>	The type of key to use to retrieve a cache from the CacheVender.
 * @param <Cache>	The type of objects that are held as caches within the CacheVender. (The objects stored and retrieved)
 */
public abstract class CacheVender<Key, Cache> {

	/**
	 * Bounded by getMaxNumberOfCachesToKeepInMemory(), read once at construction, so a later
	 * config change does not resize it. A maximum of zero keeps no cache after loading.
	 */
	private final LoadingCache<Key, Cache> mCachesCache;
    private final CacheConfig mCacheConfig;
	
	/**
	 * CacheVender constructor.
	 * @param cacheLoader	Cache loader that will be used to create a cache for a key.
	 * @param cacheConfig	Configuration for the cache vendor.
	 */
	public CacheVender(@Nonnull final CacheLoader<Key, Cache>  cacheLoader,
                       @Nonnull final CacheConfig cacheConfig) {
		// The number of caches kept in memory is bounded by the configured maximum.
		mCachesCache = CacheBuilder.newBuilder()
				.maximumSize(cacheConfig.getMaxNumberOfCachesToKeepInMemory())
				.build(cacheLoader);
        mCacheConfig = cacheConfig;
	}

    /**
     * Returns a cache that should already been built. If one wasn't built yet, use the CacheLoader that was
     * provided to build the Cache and store it for future retrievals.
     * @param key	The key of the cache to retrieve from the CacheVender.
     * @return	The cache for the given key.
     */
    @Nonnull
    public Cache get(@Nonnull final Key key) {
        try {
            // Loads on first request for a key; concurrent callers for the same key wait for that
            // one load. Checked loader failures become IllegalStateException.
            return mCachesCache.get(key);
        } catch (final ExecutionException e) {
            throw new IllegalStateException("CacheVender should be provided with a " +
                    "cache loader that never throws exceptions", e);
        }
    }

    @Nonnull
    protected Map<Key, Cache> getAll() {
        // Live view: eviction shows up in it and writes go through to the cache.
        return mCachesCache.asMap();
    }

    @Nonnull
    public CacheConfig getCacheConfig() {
        return mCacheConfig;
    }

    protected void invalidate(@Nonnull final Key key) {
        // Callers still holding the old cache object keep it. The next get builds a new one.
        mCachesCache.invalidate(key);
    }

    protected void invalidateAll() {
        mCachesCache.invalidateAll();
    }

    protected void put(final Key key, final Cache value) {
        // Bypasses the loader and replaces any cache already held for the key.
        mCachesCache.put(key, value);
    }

    /**
     * The configuration object for this CacheVender.
     */
    public static class CacheConfig extends ConfigBase {
        //Max restriction for how many caches to keep in memory.
        private final ConfigurationValue<Long> mMaxNumberOfCachesToKeepInMemory;

        /**
         * Builds a CacheConfig from the given Builder.
         *
         * @param builder The Builder to construct the CacheConfig from.
         */
        private CacheConfig(@Nonnull final Builder builder) {
            super(builder.mCacheNamespace);
            // withCachesToKeepInMemory should run before build(). Otherwise the key is null and
            // the default is 0.
            mMaxNumberOfCachesToKeepInMemory = newLongConfigValue(builder.mCachesToKeepInMemoryKey,
                    builder.mCachesToKeepInMemoryValue, ConfigType.SERVER);
        }

        @Nonnegative
        public long getMaxNumberOfCachesToKeepInMemory() {
            // Read on every call, so a server-supplied value can differ from the builder default.
            return mMaxNumberOfCachesToKeepInMemory.getValue();
        }

        public static class Builder {
            @Nonnull
            private final String mCacheNamespace;
            private String mCachesToKeepInMemoryKey;
            private long mCachesToKeepInMemoryValue;

            public Builder(@Nonnull final String cacheNamespace) {
                mCacheNamespace = Preconditions.checkNotNull(cacheNamespace, "cacheNamespace");
            }

            /**
             * Uses this builder to build a CacheConfiguration.
             *
             * @return A newly instantiated immutable CacheConfig.
             */
            @Nonnull
            public CacheConfig build() {
                return new CacheConfig(this);
            }

            /**
             * Sets the config key and default value for how many caches the CacheVender should keep in memory.
             *
             * @param key          the String with which to retrieve the value at render time.
             * @param defaultValue default value for this config value's value.
             * @return the CacheConfig builder with populated maximum number of caches to keep in memory.
             */
            @Nonnull
            public Builder withCachesToKeepInMemory(@Nonnull final String key, @Nonnegative final long defaultValue) {
                mCachesToKeepInMemoryKey = Preconditions.checkNotNull(key, "key");
                // Negative defaults are rejected here rather than at cache construction.
                mCachesToKeepInMemoryValue = Preconditions2.checkNonNegative(defaultValue, "value must be nonnegative");

                return this;
            }
        }
    }
}
