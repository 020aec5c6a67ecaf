package com.amazon.avod.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is a static registration point for getting objects related to all caching mechanisms.
 * It can be called from any thread safely after initialization.
 */
public class CacheComponent {

    /**
     * Lazy holder: the first instance is built when getInstance() first loads this class. The
     * field is volatile so that a swap by resetInstance() or setInstance() is seen by other
     * threads.
     */
    private static class SingletonHolder {
        // visible for reset. do not reorder or modify!
        private static volatile CacheComponent sInstance = new CacheComponent();
    }

    public static CacheComponent getInstance() {
        return SingletonHolder.sInstance;
    }

    @OnlyForTesting
    public static void resetInstance() {
        // The fresh instance is uninitialized; callers still holding the old one keep using it.
        SingletonHolder.sInstance = new CacheComponent();
    }

    /**
     * Overrides the existing {@link CacheComponent} instance with another one.
     * This should only be used in testing environment.
     *
     * @param cacheComponent the new instance to override the existing {@link CacheComponent}.
     */
    @OnlyForTesting
    public static void setInstance(final @Nonnull CacheComponent cacheComponent) {
        Preconditions.checkNotNull(cacheComponent, "cacheComponent");
        SingletonHolder.sInstance = cacheComponent;
    }

    private static final String DEFAULT_DISK_CACHE_DIR_NAME = "serverResponseCaches";

    /**
     * Every getter and clear() check this latch, so none of them may be used before initialize()
     * has completed.
     */
    private final InitializationLatch mInitLatch = new InitializationLatch(this);

    private @Nullable CachePersistence mPersistence;
    private @Nullable CacheExpiryTriggerer mCacheExpiryTriggerer;
    private @Nullable Supplier<DiskCache> mDefaultDiskCache;
    private @Nullable BroadcastReceiver mCacheTriggeringBroadcastReceiver;

    private CacheComponent() {
        // Empty
    }

    /**
     * Clears all cached persistence files and data.
     */
    public void clear() {
        mInitLatch.checkInitialized();
        DLog.logf("Clearing caches");

        getPersistence().clear();
        getRefreshTriggerer().trigger(TriggerableExpiryEvent.CLEAR_CACHED_DATA);
        getDefaultDiskCache().clearAll();
    }

    public BroadcastReceiver getCacheTriggeringBroadcastReceiver() {
        mInitLatch.checkInitialized();
        return mCacheTriggeringBroadcastReceiver;
    }

    /**
     * @return a generic DiskCache to store features.  Note that as it's shared
     *         state, keys should be carefully chosen to avoid overwriting another features data.
     *         Typically, features should default to using their own DiskCache instance to ensure
     *         not just type safety but logical separation.
     */
    @VisibleForTesting
    public DiskCache getDefaultDiskCache() {
        mInitLatch.checkInitialized();
        // The first call creates the DiskCache; later calls return that same instance.
        return mDefaultDiskCache.get();
    }

    /**
     * @return a persistence manager for the app's cache system.
     */
    @VisibleForTesting
    public CachePersistence getPersistence() {
        mInitLatch.checkInitialized();
        return mPersistence;
    }

    /**
     * @return the cache expiry trigger maintainer for the app.
     */
    public CacheExpiryTriggerer getRefreshTriggerer() {
        mInitLatch.checkInitialized();
        return mCacheExpiryTriggerer;
    }

    /**
     * Initialize the cache component.
     */
    public void initialize(final @Nonnull Context context) {
        Preconditions.checkNotNull(context, "context");

        mInitLatch.start(120, TimeUnit.SECONDS);

        mPersistence = new CachePersistence();
        mCacheExpiryTriggerer = new CacheExpiryTriggerer();
        // Memoized, so the cache directory is not touched until the default disk cache is first
        // requested.
        mDefaultDiskCache = Suppliers.memoize(new Supplier<DiskCache>() {
            @Override
            public DiskCache get() {
                return new DiskCache(new File(context.getCacheDir().getAbsoluteFile(), DEFAULT_DISK_CACHE_DIR_NAME));
            }
        });

        // Persistence must be initialized before it is handed to the triggerer, whose triggers
        // read its registered caches and manifests.
        mPersistence.initialize(context);
        mCacheExpiryTriggerer.initialize(mPersistence);

        mCacheTriggeringBroadcastReceiver = new CacheTriggeringBroadcastReceiver(mCacheExpiryTriggerer);

        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.registerReceiver(mCacheTriggeringBroadcastReceiver,
                new IntentFilter("com.amazon.avod.CACHE_EXPIRY_TRIGGER"));
        // Completed only after the receiver is registered, so no getter sees a null field once the
        // latch has passed.
        mInitLatch.complete();
    }

    /**
     * Waits for cache initialization to complete.
     */
    public void waitOnInitialized() {
        mInitLatch.waitOnInitializationUninterruptibly();
    }
}
