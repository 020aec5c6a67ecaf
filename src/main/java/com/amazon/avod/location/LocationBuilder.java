package com.amazon.avod.location;

import android.location.Location;

import javax.annotation.Nonnull;

/**
 * A builder class to help construct {@link Location} objects.
 */
public class LocationBuilder {
    private Location mLocation;

    private Location mCopiedLocation;


    public LocationBuilder(@Nonnull final String provider) {
        mLocation = new Location(provider);
    }


    /**
     * Returns the {@link Location} built so far.  If {@link #copy()} was called, later
     * mutations apply to the copy rather than to the returned location.
     */
    public Location build() {
        final Location locationToReturn = mLocation;
        // After copy(), the location built so far is returned and the setters move to the
        // snapshot. A later build() then cannot mutate the object already handed out. Without
        // copy(), every build() returns the same instance.
        if (null != mCopiedLocation) {
            mLocation = mCopiedLocation;
            mCopiedLocation = null;
        }
        return locationToReturn;
    }

    LocationBuilder copy() {
        // Takes a snapshot of the state at this moment. Setters called before the next build()
        // still change the returned location, not the snapshot.
        mCopiedLocation = new Location(mLocation);
        return this;
    }

    LocationBuilder setAccuracy(final float accuracy) {
        mLocation.setAccuracy(accuracy);
        return this;
    }

    LocationBuilder setLatitude(final double latitude) {
        mLocation.setLatitude(latitude);
        return this;
    }

    LocationBuilder setLongitude(final double longitude) {
        mLocation.setLongitude(longitude);
        return this;
    }

    LocationBuilder setProvider(final String provider) {
        mLocation.setProvider(provider);
        return this;
    }

    LocationBuilder setTime(final long time) {
        mLocation.setTime(time);
        return this;
    }
}
