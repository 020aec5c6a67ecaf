package com.amazon.avod.inappupdate;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Expose a {@link GooglePlayInAppUpdateInitiator} to the clients
 */
public class GooglePlayInAppUpdateSupplier {

    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private GooglePlayInAppUpdateInitiator mGooglePlayInAppUpdateInitiator;

    /**
     * @return A singleton instance of Google Play In App Update Supplier.
     */
    @Nonnull
    public static GooglePlayInAppUpdateSupplier getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Reset the singleton instance
     */
    @OnlyForTesting
    public static void resetInstance() {
        SingletonHolder.INSTANCE = new GooglePlayInAppUpdateSupplier();
    }

    /**
     * @return The Google Play In App Update Initiator supplied on initialization.
     */
    @Nonnull
    public GooglePlayInAppUpdateInitiator getGooglePlayInAppUpdateInitiator() {
        // No latch check here; this returns null until initialize has stored an initiator.
        return mGooglePlayInAppUpdateInitiator;
    }

    /**
     * Initialize the supplier with a specific {@link GooglePlayInAppUpdateInitiator} implementation
     *
     * @param googlePlayInAppUpdateInitiator the initiator to expose
     */
    public void initialize(@Nonnull final GooglePlayInAppUpdateInitiator googlePlayInAppUpdateInitiator) {
        mInitializationLatch.start(120, TimeUnit.SECONDS, Profiler.TraceLevel.CRITICAL);

        // A null argument throws before complete, leaving the latch started but not completed.
        mGooglePlayInAppUpdateInitiator = Preconditions.checkNotNull(googlePlayInAppUpdateInitiator, "GooglePlayInAppUpdateInitiator");

        mInitializationLatch.complete();
    }

    private static class SingletonHolder {
        /**
         * Not final so resetInstance can replace it. References obtained earlier keep pointing at
         * the old instance.
         */
        private static GooglePlayInAppUpdateSupplier INSTANCE = new GooglePlayInAppUpdateSupplier();
    }
}
