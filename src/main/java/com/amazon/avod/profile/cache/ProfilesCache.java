package com.amazon.avod.profile.cache;

import android.content.Context;

import com.amazon.avod.cache.CacheStalenessTracker;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.cache.DiskCache;
import com.amazon.avod.cache.DiskRetriever;
import com.amazon.avod.cache.NetworkRetriever;
import com.amazon.avod.cache.ServiceResponseCache;
import com.amazon.avod.core.remotetransform.RemoteTransformDiskRetriever;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.identity.User;
import com.amazon.avod.perf.PageMarker;
import com.amazon.avod.profile.model.GetProfilesResponse;
import com.amazon.avod.profile.network.GetProfilesRequest;
import com.amazon.avod.profile.network.GetProfilesResponseParser;
import com.amazon.avod.profile.network.ProfileNetworkCaller;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * The cache that wraps a {@link ServiceResponseCache} instance for a {@link GetProfilesResponse}.  It also
 * provides convenient abstractions for accessing it.
 *
 * It can be consumed via the facade {@link #get} and {@link #getFromCacheIfPossible}.
 */
public class ProfilesCache {

    @Nonnull
    private final NetworkRetriever<GetProfilesRequest, GetProfilesResponse> mNetworkRetriever;
    @Nonnull
    private final CacheStalenessTracker.Factory<GetProfilesRequest, GetProfilesResponse> mStalenessTrackerFactory;
    @Nonnull
    private final DiskRetriever<GetProfilesResponse> mDiskRetriever;
    @Nonnull
    private final PageMarker mPageMarker;
    @Nonnull
    private final DiskCache mDiskCache;

    @Nonnull
    private static final String CACHE_NAME = "ProfilesCache";

    /**
     * Only one account's cache is held at a time; getCache replaces it whenever a different
     * account ID is asked for.
     */
    @GuardedBy("this")
    @Nullable
    private ServiceResponseCache<GetProfilesRequest, GetProfilesResponse> mCache = null;

    public ProfilesCache(@Nonnull final Context context) {
        // Cached responses are stored in a "ProfilesCache" directory under the app's files
        // directory.
        this(new ProfileNetworkCaller(),
                new ProfilesCacheStalenessTrackerFactory(),
                RemoteTransformDiskRetriever.forParser(new GetProfilesResponseParser()),
                new DiskCache(new File(context.getFilesDir(), CACHE_NAME)),
                new PageMarker("PROFILES_LIST_RESPONSE_MARKER", "ProfilesList"));
    }

    private ProfilesCache(@Nonnull final NetworkRetriever<GetProfilesRequest, GetProfilesResponse> networkRetriever,
                          @Nonnull final CacheStalenessTracker.Factory<GetProfilesRequest, GetProfilesResponse> stalenessTrackerFactory,
                          @Nonnull final DiskRetriever<GetProfilesResponse> diskRetriever,
                          @Nonnull final DiskCache diskCache,
                          @Nonnull PageMarker pageCacheMarker) {
        mNetworkRetriever = Preconditions.checkNotNull(networkRetriever, "networkRetriever");
        mStalenessTrackerFactory = Preconditions.checkNotNull(stalenessTrackerFactory, "stalenessTrackerFactory");
        mDiskRetriever = Preconditions.checkNotNull(diskRetriever, "diskRetriever");
        mDiskCache = Preconditions.checkNotNull(diskCache, "diskCache");
        mPageMarker = Preconditions.checkNotNull(pageCacheMarker, "pageCacheMarker");
    }

    /** Gets a cache instance for that account ID */
    @Nonnull
    private ServiceResponseCache<GetProfilesRequest, GetProfilesResponse> getCache(@Nonnull final String accountId) {
        // Checked before taking the lock, so a null ID fails here with a NullPointerException.
        Preconditions.checkNotNull(accountId, "accountId");

        // Checking and replacing under one lock means callers asking for the same account at the
        // same moment share one instance instead of each building their own.
        synchronized (this) {
            // if the cache isn't there or if the ID changed, build a new one
            if (mCache == null
                    || !Objects.equal(mCache.getRequest().getAccountId(), accountId)) {
                // The previous instance is dropped rather than cleared. Alternating between two
                // accounts rebuilds the cache on every switch.
                mCache = new ServiceResponseCache<>(getCacheName(accountId),
                        new GetProfilesRequest(RequestPriority.CRITICAL, accountId, CACHE_NAME),
                        mNetworkRetriever,
                        mStalenessTrackerFactory,
                        Optional.of(mDiskRetriever),
                        CACHE_NAME,
                        Optional.of(mPageMarker),
                        mDiskCache);
            }

            return mCache;
        }
    }

    /**
     * This cache created a separate cache each account ID. The name allows linking the cache object
     * and its cached data to a particular account. See {@link GetProfilesRequest#getAccountId()}.
     */
    @Nonnull
    public static String getCacheName(@Nonnull final String accountId) {
        // Account "A1" gives "ProfilesCache-" followed by makeCacheFileName("A1"). clearAllExcept
        // builds names the same way, so both must keep this format to match.
        return CACHE_NAME + "-" + ServiceResponseCache.makeCacheFileName(accountId);
    }

    /**
     * Clears the caches of all but the supplied users
     */
    public void clearAllExcept(@Nonnull final ImmutableSet<User> users) {
        // Keep-names go through getCacheName so they match the names the caches were created with.
        // An empty user set names no cache to keep.
        final ImmutableSet<String> caches = ImmutableSet.copyOf(Collections2.transform(users, (user) -> {
            return ProfilesCache.getCacheName(user.getAccountId());
        }));

        mDiskCache.clearAllExceptForSpecifiedCaches(caches);
    }

    /**
     * The retrieval method that is the facade for this service's cache, wrapping it in details of staleness, access
     * policies, and threading.
     * @return The profile list.  Non-null
     * @throws DataLoadException If there was some issue loading the data.
     */
    @Nonnull
    public GetProfilesResponse get(@Nonnull final String accountId) throws DataLoadException {
        // Swaps the held cache first if this account differs from the previous call's.
        return getCache(accountId).get();
    }

    /**
     * Attempts to get profiles data from cache without falling back to any other sources if it fails.
     */
    @Nullable
    public GetProfilesResponse getFromCacheIfPossible(@Nonnull final String accountId) {
        return getCache(accountId).getFromCacheIfPossible();
    }
}
