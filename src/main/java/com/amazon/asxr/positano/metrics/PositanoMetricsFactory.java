/*
 * Builds one shared metrics helper on first use. initialize blocks until device properties and
 * identity are ready, then configures the platform metrics factory with OAuth, device type and
 * device id, and adopts the household marketplace if present. The helper is then created with that
 * marketplace, and metricsHelper() returns null until initialize has run.
 */
package com.amazon.asxr.positano.metrics;

import android.content.Context;

import com.amazon.asxr.positano.identity.MAPAccountManagerWrapper;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.client.metrics.common.AndroidMetricsFactoryImpl;
import com.google.common.base.Optional;

/**
 * This factory sets up the Positano metrics helper through the Android metrics platform.
 */

public final class PositanoMetricsFactory {

    private static PositanoMetricsHelper metricsHelper = null;
    /**
     * Kept as the helper's marketplace when the identity reports none.
     */
    private static String marketplaceId = "US_MARKET_PLACE_DEFAULT";

    public static void initialize(final Context context) {
        // Once the helper exists, later calls do nothing.
        if (metricsHelper == null) {
            // Setup must come before create, because it may replace the marketplaceId that create
            // reads.
            setupMetricsFactory(context);
            metricsHelper = PositanoMetricsHelper.create(AndroidMetricsFactoryImpl.getInstance(context),
                                                         marketplaceId);
        }
    }

    public static PositanoMetricsHelper metricsHelper() {
        return metricsHelper;
    }

    private static void setupMetricsFactory(final Context context) {
        final DeviceProperties deviceProperties = DeviceProperties.getInstance();
        // Waits so that device type and id are read only after initialization.
        deviceProperties.waitOnInitialized();
        AndroidMetricsFactoryImpl.setOAuthHelper(context, new MAPAccountManagerWrapper(context));
        AndroidMetricsFactoryImpl.setDeviceType(context, deviceProperties.getDeviceTypeId());
        AndroidMetricsFactoryImpl.setDeviceId(context, deviceProperties.getDeviceId());

        final Identity identity = Identity.getInstance();
        identity.waitOnInitializationUninterruptibly(); // Blocks until the identity is initialized.
        final com.google.common.base.Optional<String> avMarketPlace = identity.getHouseholdInfo().getAvMarketplace();
        // When absent, no preferred marketplace is set and marketplaceId keeps its default.
        if (avMarketPlace.isPresent()) {
            AndroidMetricsFactoryImpl.setPreferredMarketplace(context, avMarketPlace.get());
            marketplaceId = avMarketPlace.get();
        }
    }
}
