/*
 * Turns a QA test intent into a location override on a LocationCoordinator. It reads an enable
 * flag plus longitude and latitude extras, then either passes a new Location holding those
 * coordinates to overrideLocationQAHook or passes null instead. The public constructor uses the
 * shared coordinator instance, while the package-private one accepts any non-null coordinator.
 */
package com.amazon.avod.location;

import android.content.Intent;
import android.location.Location;

import com.amazon.avod.qahooks.QATestFeature;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * QA feature to enable overriding the location.
 */
public class QALocationFeature implements QATestFeature {
    private static final String ENABLE_KEY = "enable";
    private static final String LONGITUDE_KEY = "longitude";
    private static final String LATITUDE_KEY = "latitude";

    private LocationCoordinator mLocationCoordinator;

    /**
     * Constructs the QA Feature for the framework.
     */
    public QALocationFeature() {
        this(LocationCoordinator.getInstance());
    }

    /**
     * Builds the feature with a specific location coordinator for testing.
     */
    @VisibleForTesting
    QALocationFeature(@Nonnull final LocationCoordinator locationCoordinator) {
        mLocationCoordinator = Preconditions.checkNotNull(locationCoordinator, "locationCoordinator");
    }

    @Override
    public void handleIntent(final Intent intent) {
        final boolean enabled = intent.getBooleanExtra(ENABLE_KEY, false);
        // Coordinates are read as float extras and widened to double. A missing extra yields 0.0,
        // so enabling without coordinates sets the override to latitude 0, longitude 0.
        final double longitude = intent.getFloatExtra(LONGITUDE_KEY, 0.0f);
        final double latitude = intent.getFloatExtra(LATITUDE_KEY, 0.0f);
        // A false or absent enable extra sends null to the coordinator, and no Location is built.
        if (!enabled) {
            mLocationCoordinator.overrideLocationQAHook(null);
            return;
        }
        // The provider string only labels the Location, and only latitude and longitude are set on
        // it.
        final Location override = new Location("dummyprovider");
        override.setLatitude(latitude);
        override.setLongitude(longitude);
        mLocationCoordinator.overrideLocationQAHook(override);
    }
}
