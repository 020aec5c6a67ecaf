package com.amazon.avod.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides which locations are good enough to use, and deals with the location permission.
 */
public interface LocationResolver {
    /**
     * @return the better of two locations (either may be null or no longer valid), or null if
     *         neither is valid
     */
    @Nullable
    Location getBestLocation(@Nullable Location location1, @Nullable Location location2);

    /**
     * @return whether the location is there and recent enough to use
     */
    boolean isLocationValid(@Nullable Location location);

    /**
     * @return whether the app holds the location permission it needs
     */
    boolean hasLocationPermission(@Nonnull Context context);

    /**
     * Asks the user for the location permission from the activity.
     */
    void requestPermissions(@Nonnull Activity activity);
}
