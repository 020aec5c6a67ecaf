package com.amazon.avod.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Singleton that provides access to the last cached location and to location permission
 * checks and requests.
 */
public class LocationCoordinator {
    /** The code used to request location permissions. */
    public static final int PERMISSION_REQUEST_CODE = 12_345;
    /** The code used to request location settings resolutions. */
    public static final int SETTINGS_REQUEST_CODE = 888;

    /**
     * This string matches the one DefaultLocationResolver checks and requests.
     */
    public static final String REQUIRED_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";

    @VisibleForTesting
    final InitializationLatch mInitializationLatch;

    private LocationCache mLocationCache;
    private LocationResolver mLocationResolver;
    private Optional<Location> mMockLocation = Optional.absent();

    @VisibleForTesting
    LocationCoordinator() {
        mInitializationLatch = new InitializationLatch(this);
    }

    /**
     * Retrieves the singleton instance of {@link LocationCoordinator}
     *
     * @return The single instance of this class
     */
    @Nonnull
    public static LocationCoordinator getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Replaces the singleton instance with a new one. This is only safe to use when all
     * threads are quiesced.
     */
    @OnlyForTesting
    public static void resetInstance() {
        // The field is volatile, so threads that call getInstance() afterwards see the new
        // instance.
        SingletonHolder.sInstance = new LocationCoordinator();
    }


    /**
     * Obtains the last-remembered location.
     *
     * @return The last-fetched location.
     */
    @SafeBeforeInitialization
    public Optional<Location> getLastLocation() {
        // The QA override wins even before initialize() has run.
        if (mMockLocation.isPresent()) {
            return mMockLocation;
        } else {
            // Before initialization, absent is returned instead of touching mLocationCache, which
            // is still null.
            return !mInitializationLatch.isInitialized() ? Optional.<Location>absent()
                    : mLocationCache.getLastLocation();
        }
    }

    /**
     * Convenience for checking whether or not permission has been
     * granted for app to access location information.
     *
     * @param context Current context
     * @return {@code true} if the app has been granted permission; {@code false} if not granted permission or in an error.
     */
    public boolean hasLocationPermission(@Nonnull final Context context) {
        // mLocationResolver is null until initialize() completes; the latch check comes before any
        // use of it.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(context, "context");
        return mLocationResolver.hasLocationPermission(context);
    }


    /**
     * Allows unit tests to perform dependency substitutions
     * @param locationCache The cache utility used to store successful locations
     * @param locationResolver The helper class that determines the relative relevance of two {@link Location}s
     */
    @VisibleForTesting
    void initialize(@Nonnull final LocationCache locationCache, @Nonnull final LocationResolver locationResolver) {
        // The latch starts before the fields are assigned and completes only after both are set.
        // Keep this order so isInitialized() never reports true while either field is null.
        mInitializationLatch.start(5, TimeUnit.SECONDS);

        mLocationCache = Preconditions.checkNotNull(locationCache, "locationCache");
        mLocationResolver = Preconditions.checkNotNull(locationResolver, "locationResolver");

        mInitializationLatch.complete();
    }

    /**
     * Initializes this coordinator with the shared {@link LocationCache} and the given resolver.
     *
     * @param locationResolver The service that is responsible for determining which
     *        {@link android.location.Location} is more relevant
     */
    public void initialize(@Nonnull final LocationResolver locationResolver) {
        // Always uses the shared LocationCache singleton, so every coordinator instance reads and
        // writes the same cache.
        initialize(LocationCache.getInstance(), locationResolver);
    }

    /**
     * Mark the cached retrieved location as invalid.
     */
    public void invalidateCache() {
        DLog.logf("Invalidating the location cache.");
        // There is no latch check here; this must only be called after initialize(), because
        // mLocationCache is null until then.
        mLocationCache.invalidate();
    }

    public boolean isInitialized() {
        return mInitializationLatch.isInitialized();
    }

    /**
     * This sets a QA override for the last location value. The method can be called at any time;
     * passing {@code null} clears the override.
     */
    @SafeBeforeInitialization
    public void overrideLocationQAHook(@Nullable final Location qaLocation) {
        // A null argument clears the override, and the cached location is then used again.
        mMockLocation = Optional.fromNullable(qaLocation);
        DLog.devf("Set QA location override to %s", mMockLocation);
    }

    /**
     * A convenience method for initiating a permission request.  The asynchronous workflow will
     * originate from the {@code activity} and return asynchronously to that {@code activity}
     * itself.
     *
     * @param activity The context from which this request should originate.
     */
    public void requestPermissions(@Nonnull final Activity activity) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(activity, "activity");
        mLocationResolver.requestPermissions(activity);
    }

    /**
     * Holds the singleton instance of {@link LocationCoordinator}.
     */
    private static class SingletonHolder {
        /**
         * Volatile because resetInstance() replaces it, possibly while other threads are reading.
         */
        private static volatile LocationCoordinator sInstance = new LocationCoordinator();
    }
}
