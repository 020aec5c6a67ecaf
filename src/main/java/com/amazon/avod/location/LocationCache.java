package com.amazon.avod.location;

import android.location.Location;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Caches locations found via location services, and ensures that the best incoming location
 * will be the one remembered.
 */
@ThreadSafe
public class LocationCache {

    @GuardedBy("mLock")
    private  Location mLocation;

    /**
     * A private lock, so outside code synchronizing on this cache cannot block it.
     */
    private final Object mLock = new Object();

    @Nonnull
    private final LocationResolver mLocationResolver;


    /**
     * Constructs a new {@link LocationCache} with default injections
     */
    public LocationCache() {
        this(new DefaultLocationResolver());
    }

    /**
     * Permits unit tests to replace the location resolving helper
     */
    @VisibleForTesting
    LocationCache(@Nonnull final LocationResolver locationResolver) {
        mLocationResolver = Preconditions.checkNotNull(locationResolver, "locationResolver");
    }



    /**
     * Returns the singleton instance of the {@link LocationCache}
     *
     * @return The current instance of the {@link LocationCache}
     */
    public static LocationCache getInstance() {
        return LocationCache.SingletonHolder.INSTANCE;
    }

    /**
     * Returns the last cached location provided by any one of the underlying Location Services.
     *
     * @return The previously cached current location, if it is still valid
     */
    @Nonnull
    Optional<Location> getLastLocation() {
        synchronized (mLock) {
            // Validity is checked on every read, so a cached fix that has aged past the limit
            // reads as absent without being cleared. A null cache is also invalid and yields
            // absent.
            return !mLocationResolver.isLocationValid(mLocation) ? Optional.<Location>absent() : Optional.fromNullable(mLocation);
        }
    }

    /**
     * Clears the cached location.
     */
    void invalidate() {
        synchronized (mLock) {
            mLocation = null;
        }
    }

    /**
     * Replaces the cached location with the better of it and the candidate location.
     */
    void updateLastLocationIfNecessary(@Nullable final Location candidateLocation) {
        synchronized (mLock) {
            final Location previousLocation = mLocation;
            // The read and the replacement happen under one lock, so concurrent updates cannot
            // lose each other's fixes. The resolver may return null when both fixes are invalid,
            // which empties the cache.
            mLocation = mLocationResolver.getBestLocation(previousLocation, candidateLocation);
        }
    }

    /**
     * {@link SingletonHolder} is loaded on the first execution of {@link #getInstance()} or the first access to
     * {@link LocationCache.SingletonHolder#INSTANCE}, not before.
     */
    private static class SingletonHolder {
        /**
         * Created on the first getInstance() call; the JVM guarantees it is built only once.
         */
        private static final LocationCache INSTANCE = new LocationCache();
    }
}
