/*
 * Decides whether a sync component may run now by applying three gates in a fixed order. The first
 * is a shared minimum priority, the second is the component's user-activity policy checked against
 * SyncServiceConfig, and the third is its device-screen policy checked against the application
 * visibility tracker. The first gate that fails logs its reason and returns false, and the later
 * gates are not evaluated. The minimum priority is held in an AtomicReference, so setMinPriority
 * can replace it while canSync reads it without any locking.
 */
package com.amazon.avod.sync;

import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * Determines whether a given {@link SyncComponent} is allowed to perform
 * sync in the current environment.
 */
class SyncPolicyChecker {
    private final SyncServiceConfig mSyncServiceConfig;

    /**
     * Starts at ALL, which is NORMAL, the lowest constant, so no component is filtered by priority
     * until setMinPriority raises the minimum.
     */
    private final AtomicReference<SyncComponent.SyncPriority> mMinPriority = new AtomicReference<SyncComponent.SyncPriority>(SyncComponent.SyncPriority.ALL);
    private final ApplicationVisibilityTracker mApplicationVisibilityTracker;

    /**
     * Production constructor that uses the shared singletons; the package-private constructor
     * below takes them as arguments instead.
     */
    public SyncPolicyChecker() {
        this(SyncServiceConfig.getInstance(), ApplicationVisibilityTracker.getInstance());
    }

    @VisibleForTesting
    SyncPolicyChecker(@Nonnull final SyncServiceConfig syncServiceConfig, @Nonnull ApplicationVisibilityTracker applicationVisibilityTracker) {
        mSyncServiceConfig = Preconditions.checkNotNull(syncServiceConfig, "syncServiceConfig");
        mApplicationVisibilityTracker = Preconditions.checkNotNull(applicationVisibilityTracker, "applicationVisibilityTracker");
    }

    private boolean canSyncBasedOnDeviceScreenPolicy(@Nonnull final SyncComponent.DeviceScreenPolicy policy) {
        final boolean result;
        // Only SCREEN_ON and SCREEN_OFF query the tracker, while ALWAYS passes without it. An enum
        // constant with no case here throws rather than allowing sync.
        switch (policy) {
            case ALWAYS:
                result = true;
                break;
            case SCREEN_ON:
                result = isDeviceScreenOn();
                break;
            case SCREEN_OFF:
                // SCREEN_OFF is the inverse of the device-active flag, so a device reported as
                // active refuses a SCREEN_OFF component.
                result = !isDeviceScreenOn();
                break;
            default:
                throw new IllegalStateException("Unsupported policy: " + policy);
        }
        return result;
    }

    private boolean canSyncBasedOnUserActivityPolicy(@Nonnull final SyncComponent.SyncPolicy policy) {
        final boolean result;
        // Each call reads the current flag from SyncServiceConfig: the active-user flag for
        // ACTIVE_USERS_ONLY and the active-session flag for ACTIVE_APPLICATION_INSTANCE_ONLY.
        switch (policy) {
            case ALWAYS:
                result = true;
                break;
            case ACTIVE_USERS_ONLY:
                result = mSyncServiceConfig.isActiveUser();
                break;
            case ACTIVE_APPLICATION_INSTANCE_ONLY:
                result = mSyncServiceConfig.isActiveSession();
                break;
            default:
                throw new IllegalStateException("Unsupported policy: " + policy);
        }
        return result;
    }

    /**
     * Checks device screen is on
     */
    private boolean isDeviceScreenOn() {
        // Screen state is the device-active flag of the current visibility snapshot from the
        // tracker.
        return mApplicationVisibilityTracker.getApplicationVisibility().isDeviceActive();
    }

    /**
     * Determines whether the specified <code>syncComponent</code> is allowed to perform sync
     * with respect to sync policies and environment conditions.
     */
    public boolean canSync(@Nonnull final SyncComponent syncComponent, @Nonnull final SyncTrigger syncTrigger) {
        Preconditions.checkNotNull(syncComponent, "syncComponent");
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");

        final SyncComponent.SyncPriority minAllowedPriority = mMinPriority.get();

        // compareTo follows enum declaration order, NORMAL < HIGH < HIGHEST, which matches the
        // numeric priorities. For example, with a minimum of HIGH, a NORMAL component compares
        // negative and is skipped, while HIGH and HIGHEST components pass.
        if (syncComponent.getPriority().compareTo(minAllowedPriority) < 0) {
            DLog.logf("Sync Framework: Skipping sync component %s; component priority %s < min allowed priority %s",
                    syncComponent.getName(), syncComponent.getPriority(), minAllowedPriority);
            return false;
        }

        // Reached only after the priority gate passes, so a component that has too low a priority
        // never has its activity or screen policy checked.
        final SyncComponent.SyncPolicy userActivityPolicy = syncComponent.getUserActivityPolicy();
        if (!canSyncBasedOnUserActivityPolicy(userActivityPolicy)) {
            DLog.logf("Sync Framework: Skipping sync component %s; disabled by user activity policy %s",
                    syncComponent.getName(), userActivityPolicy);
            return false;
        }

        final SyncComponent.DeviceScreenPolicy deviceScreenPolicy = syncComponent.getDeviceScreenPolicy();
        if (!canSyncBasedOnDeviceScreenPolicy(deviceScreenPolicy)) {
            DLog.logf("Sync Framework: Skipping sync component %s; disabled by device screen policy %s",
                    syncComponent.getName(), deviceScreenPolicy);
            return false;
        }

        DLog.logf("Sync Framework: OK to sync %s", syncComponent.getName());
        return true;
    }

    /**
     * Sets the minimum allowed component priority for SyncComponents to execute.
     */
    public void setMinPriority(@Nonnull final SyncComponent.SyncPriority priority) {
        Preconditions.checkNotNull(priority, "priority");
        // getAndSet swaps the value atomically and returns the previous one, so the log below
        // fires only on a real change; comparing references is exact for enum constants.
        final SyncComponent.SyncPriority originalMinPriority = mMinPriority.getAndSet(priority);

        if (originalMinPriority != priority) {
            DLog.logf("Sync Framework: changed min component priority from %s to %s.",
                    originalMinPriority, priority);
        }
    }
}
