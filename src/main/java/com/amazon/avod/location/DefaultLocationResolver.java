/*
 * Chooses the better of two location fixes, checks a fix's freshness, and checks or requests the
 * fine-location permission. getBestLocation first screens both fixes with isLocationValid, which
 * compares age against the configured maximum. A fix that is newer by more than the configured
 * time window wins outright. Otherwise the choice falls to a comparison by accuracy, recency and
 * provider. All thresholds are read from the injected LocationAwarenessConfig on each call.
 */
package com.amazon.avod.location;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Standard implementation of {@link LocationResolver}.
 */
public class DefaultLocationResolver implements LocationResolver {
    /**
     * The same permission string is used both to check the grant and to request it.
     */
    private static final String REQUIRED_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";

    @Nonnull
    private final LocationAwarenessConfig mLocationAwarenessConfig;

    public DefaultLocationResolver() {
        this(LocationAwarenessConfig.getInstance());
    }

    @VisibleForTesting
    DefaultLocationResolver(@Nonnull final LocationAwarenessConfig locationAwarenessConfig) {
        mLocationAwarenessConfig = Preconditions.checkNotNull(locationAwarenessConfig, "locationAwarenessConfig");
    }

    @Nonnull
    private Location getBestLocationByAccuracyAndAge(@Nonnull final Location location1,
            @Nonnull final Location location2) {
        // getAccuracy is a radius in meters, so a positive delta means location2 is less accurate;
        // for example, accuracies of 50 and 30 give -20, so location2 is more precise.
        final float accuracyDelta = location2.getAccuracy() - location1.getAccuracy();
        final float deltaForSignificance = mLocationAwarenessConfig.getAccuracyDeltaForFixSignificanceMeters();

        final boolean isLessAccurate = accuracyDelta > 0;
        final boolean isAsAccurate = accuracyDelta == 0;
        final boolean isNewer = location2.getTime() > location1.getTime();

        final boolean isFromSameProvider = Objects.equal(location2.getProvider(), location1.getProvider());

        // Location2 wins if it is strictly more accurate, or newer with equal accuracy, or newer
        // from the same provider and worse by no more than the threshold. With a threshold of 200,
        // a delta of 150 picks location2. Every other case, including a full tie, keeps location1.
        return (!isLessAccurate && !isAsAccurate)
                || (isNewer && isAsAccurate)
                || (isNewer && accuracyDelta <= deltaForSignificance && isFromSameProvider)
               ? location2 : location1;
    }

    @Nonnull
    private Optional<Location> getBestLocationByAge(@Nonnull final Location location1,
            @Nonnull final Location location2) {
        // With a window of 120000 ms, location2 taken 180000 ms later wins. A gap of 60000 ms
        // either way returns absent, and the caller then compares accuracy.
        final long timeDelta = location2.getTime() - location1.getTime();
        final long significanceDeltaMillis = mLocationAwarenessConfig.getTimeDeltaForFixSignificanceMillis();

        final boolean isSignificantlyNewer = timeDelta > significanceDeltaMillis;
        final boolean isSignificantlyOlder = timeDelta < -significanceDeltaMillis;

        // If one fix is sufficiently newer than the other, it's definitely the better one.
        if (isSignificantlyNewer) {
            return Optional.of(location2);
        } else if (isSignificantlyOlder) {
            return Optional.of(location1);
        }
        return Optional.absent();
    }

    private long getLocationAge(@Nonnull final Location location) {
        // From API 17, age is measured on the monotonic elapsed-realtime clock, so wall-clock
        // changes don't skew it. Older devices fall back to the wall-clock fix time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return SystemClock.elapsedRealtime() - TimeUnit.NANOSECONDS
                .toMillis(location.getElapsedRealtimeNanos());
        }
        return System.currentTimeMillis() - location.getTime();
    }

    @Nullable
    @Override
    public Location getBestLocation(@Nullable final Location location1,
            @Nullable final Location location2) {
        final Location bestLocation;
        // Location1 is checked first, so when both fixes fail validation location2 is returned,
        // and it may be null.
        if (!isLocationValid(location1)) {
            // If location1 isn't valid, return location2 even if it's not valid - null or not
            bestLocation = location2;
        } else if (!isLocationValid(location2)) {
            // If location1 is valid but location2 isn't, the call needs to return location1
            bestLocation = location1;
        } else {
            // If one fix has a sufficiently later timestamp than the other, it's the winner.
            // Otherwise we have to do a little deeper evaluation by accuracy and age
            final Optional<Location> bestLocationByTimeDelta = getBestLocationByAge(location1, location2);
            if (bestLocationByTimeDelta.isPresent()) {
               bestLocation = bestLocationByTimeDelta.get();
            } else {
                bestLocation = getBestLocationByAccuracyAndAge(location1, location2);
            }
        }
        return bestLocation;
    }

    @Override
    public boolean hasLocationPermission(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        return ActivityCompat.checkSelfPermission(context, REQUIRED_PERMISSION)
            == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isLocationValid(@Nullable final Location location) {
        // A null fix is invalid. A fix whose age exactly equals the maximum still counts as valid.
        return location != null
            && getLocationAge(location) <= mLocationAwarenessConfig.getLocationMaxAgeMillis();
    }

    @Override
    public void requestPermissions(@Nonnull final Activity activity) {
        Preconditions.checkNotNull(activity, "activity");
        // The request uses LocationCoordinator's request code so that the activity's
        // permission-result callback can recognise the reply.
        ActivityCompat.requestPermissions(activity, new String[] {REQUIRED_PERMISSION},
                LocationCoordinator.PERMISSION_REQUEST_CODE);
    }
}
