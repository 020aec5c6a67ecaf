/*
 * Sync component that runs on the listed triggers. On each run it waits for the shared
 * DeviceCapabilities to finish initializing, then asks it to register the device's capabilities,
 * forcing registration for some triggers.
 */
package com.amazon.avod.capabilities;

import com.amazon.avod.sync.SyncComponent;
import com.amazon.avod.sync.SyncTrigger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Registers the device's capabilities.
 */
public class DeviceCapabilitiesSyncComponent extends SyncComponent {

    private final DeviceCapabilities mDeviceCapabilities;

    private static final ImmutableList<SyncTrigger> TRIGGERS = ImmutableList.of(
            SyncTrigger.PERIODIC_SYNC,
            SyncTrigger.ALL,
            SyncTrigger.GLOBAL_SYNC,
            SyncTrigger.START_FTUE
    );

    public DeviceCapabilitiesSyncComponent() {
        // The public constructor uses the shared instance, while the package-private one lets
        // tests pass in their own DeviceCapabilities.
        this(DeviceCapabilities.getInstance());
    }

    @VisibleForTesting
    DeviceCapabilitiesSyncComponent(@Nonnull final DeviceCapabilities deviceCapabilities) {
        super("DeviceCapabilitiesSyncComponent",
                SyncPolicy.ACTIVE_APPLICATION_INSTANCE_ONLY,
                SyncPriority.HIGH,
                TRIGGERS);
        mDeviceCapabilities = Preconditions.checkNotNull(deviceCapabilities,
                "deviceCapabilities");
    }

    @Override
    public void performSync(@Nonnull SyncTrigger syncTrigger) {
        // Blocks, even across interrupts, until initialization is done, so registration does not
        // start before it.
        mDeviceCapabilities.waitOnInitializationUninterruptibly();
        // Only GLOBAL_SYNC and START_FTUE force registration. PERIODIC_SYNC and ALL pass false and
        // leave the decision to registerDeviceCapabilitiesIfNeeded.
        final boolean forceRegistration =
                syncTrigger.equals(SyncTrigger.GLOBAL_SYNC)
                        || syncTrigger.equals(SyncTrigger.START_FTUE);
        mDeviceCapabilities.registerDeviceCapabilitiesIfNeeded(forceRegistration);
    }
}
