package com.amazon.avod.cache;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A group of page caches that are dependent on another cache. This allows caches to share
 * a network retriever but still be separated as caches themselves. 
 *
 * @param <Request> The type of request required to get the child cache.
 * @param <Response> The type of response each cache will have.
 */
@ThreadSafe
public class PageCacheGroup<Request extends PrioritizedRequest, Response> {
    
    // The lock used to synchronize access to the caches.
    private final Object mCacheLock = new Object();
    
    // A map of cache keys to page caches.
    @GuardedBy( "mCacheLock" )
    private final Map<PrioritizedRequest, ServiceResponseCache<Request, Response>> mCaches = Maps.newHashMap();
    
    // Child caches follow the parent cache's staleness and also expire on a language change.
    private final CacheStalenessTracker.Factory<Request, Response> mStalenessTrackerFactory = new CacheStalenessTracker.Factory<Request, Response>() {

        // Each child tracker chains to the parent's tracker, so a parent going stale also marks
        // children stale. A language change expires the children too, and they may still serve
        // stale data if the refresh fails.
        @Override
        public CacheStalenessTracker create(@Nonnull final CacheStalenessTracker.Builder builder, @Nonnull final Request request, @Nonnull final Response response) {
            return builder.withParentCacheStalenessTracker(mParentCache.getStalenessTracker())
                        .withTrigger(
                                TriggerableExpiryEvent.LANGUAGE_CHANGE, 
                                CacheUpdatePolicy.StaleIfError )
                        .build();
        }
    };
    
    /**
     * Read lazily inside the staleness tracker factory above, so it is already assigned by the
     * time any child cache calls create().
     */
    private final ServiceResponseCache<?, ?> mParentCache;
    private final NetworkRetriever<Request, Response> mNetworkRetriever;
    private final Optional<DiskRetriever<Response>> mDiskRetriever;

    public PageCacheGroup(@Nonnull final ServiceResponseCache<?, ?> parentCache,
                @Nonnull final NetworkRetriever<Request, Response> networkRetriever,
                @Nonnull final Optional<DiskRetriever<Response>> diskRetriever ) {
        mParentCache = parentCache;
        mNetworkRetriever = networkRetriever;
        mDiskRetriever = diskRetriever;
    }
    
    /**
     * Creates the cache identified by the given request, if not already present.
     * 
     * @param request The request used to identify the cache.
     */
    private void createCacheIfNecessary(@Nonnull final Request request) { 
        
        // Callers must hold mCacheLock. The check-then-put is not atomic on its own. Keys match by
        // the request's equals/hashCode, so equal requests share one child cache.
        if( !mCaches.containsKey(request) ) {
            // Every child shares the group's network and disk retrievers, so only the cache
            // storage is kept per request.
            mCaches.put( 
                    request, 
                    new ServiceResponseCache<Request, Response>(
                            getCacheName(request),
                            request,
                            mNetworkRetriever,
                            mStalenessTrackerFactory, 
                            mDiskRetriever, 
                            getCacheLogText(),
                            Optional.absent() ) );
        }
    }

    /**
     * Get the cache log text from the parent cache.
     * 
     * @return The parent cache log text.
     */
    @Nonnull 
    private String getCacheLogText() {
        return mParentCache.getCacheLogText();
    }
    
    @Nonnull
    private String getCacheName(@Nonnull final Request request) {
        // For example, parent "Landing" and request "Movies" give "Landing-Movies". The string is
        // interned, so equal names resolve to one shared String instance.
        return ( mParentCache.getCacheName() + "-" + request.getCacheName() ).intern();
    }
    
    /**
     * Clears all entries in the page cache group.
     */
    public void clear() {

        synchronized( mCacheLock ) {
            // Drops every child cache. The next get() for any request builds a fresh, empty child.
            mCaches.clear();
        }
    }

    /**
     * Gets the cache at the request location.
     * 
     * @param request The identifying request for the cache.
     * @param callback An optional callback for the retrieval.
     * @return The response of the cache load.
     * @throws DataLoadException if the response could not be loaded.
     */
    @Nonnull
    public Response get( @Nonnull final Request request, @Nullable final ServiceResponseCache.RefreshCallback<Response> callback ) throws DataLoadException {
        
        // The lock is held while the child's get() runs, so get() calls for different requests in
        // this group do not overlap.
        synchronized( mCacheLock ) {
            createCacheIfNecessary( request );
            return mCaches.get( request ).get( callback );
        }
    }
    
}
