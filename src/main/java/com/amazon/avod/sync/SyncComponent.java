package com.amazon.avod.sync;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * An entity representing a "sync component" which can perform a sync operation.
 */
public abstract class SyncComponent {

    /**
     * Indicates the sync policy with respect to the device screen state.
     */
    public enum DeviceScreenPolicy {
        /**
         * This SyncComponent can perform sync operations regardless of the device screen state
         */
        ALWAYS,
        /**
         * This SyncComponent performs sync operations only while the device screen is on
         */
        SCREEN_ON,
        /**
         * This SyncComponent performs sync operations only while the device screen is off
         */
        SCREEN_OFF
    }

    /**
     * Defines the priority of a sync component. Components below the currently allowed
     * minimum priority are skipped by the sync framework.
     */
    public enum SyncPriority {

        /** Normal priority for the sync components that can perform lower priority operations. */
        NORMAL(0),
        /** High priority for the sync components that can perform higher priority operations. */
        HIGH(1),
        /** Highest priority for the sync components that can perform critical priority operations. */
        HIGHEST(2);

        /** Convenience value for executing sync components at all priorities. */
        public static final SyncPriority ALL = NORMAL;

        /**
         * SyncPolicyChecker ranks priorities with compareTo, which follows declaration order
         * rather than this number. NORMAL, HIGH and HIGHEST must stay declared lowest first so
         * both orders agree. ALL aliases the lowest constant, so a minimum of ALL lets every
         * component through.
         */
        private final Integer mNumericPriority;

        private SyncPriority(final int numericPriority) {
            mNumericPriority = numericPriority;
        }

        public Integer getNumericPriority() {
            return mNumericPriority;
        }
    }

    /**
     * Performs the sync operation of this component for the given trigger.
     */
    public abstract void performSync(@Nonnull final SyncTrigger syncTrigger);

    /**
     * Indicates under which user activity state it is safe to sync for this sync component.
     */
    public enum SyncPolicy {
        /** Sync can run regardless of the state of the user and application **/
        ALWAYS,
        /** Sync can run only if an "active user" is deemed to be currently using the App **/
        ACTIVE_USERS_ONLY,
        /** Sync can run only during an active application session **/
        ACTIVE_APPLICATION_INSTANCE_ONLY
    }

    @Nonnull
    protected final String mName;
    @Nonnull
    protected final SyncServiceConfig mSyncServiceConfig;
    @Nonnull
    protected final SyncPolicy mUserActivityPolicy;
    @Nonnull
    protected final SyncPriority mSyncPriority;
    @Nonnull
    protected final ImmutableList<SyncTrigger> mSyncTriggers;

    public SyncComponent(
            @Nonnull final String name,
            @Nonnull final SyncPolicy userActivityPolicy,
            @Nonnull final SyncPriority syncPriority,
            @Nonnull final ImmutableList<SyncTrigger> syncTriggers) {
        // Uses the shared config singleton; the package-private overload lets tests supply their
        // own config.
        this(name, SyncServiceConfig.getInstance(), userActivityPolicy, syncPriority, syncTriggers);
    }

    @VisibleForTesting
    SyncComponent(
            @Nonnull final String name,
            @Nonnull final SyncServiceConfig syncServiceConfig,
            @Nonnull final SyncPolicy userActivityPolicy,
            @Nonnull final SyncPriority syncPriority,
            @Nonnull final ImmutableList<SyncTrigger> syncTriggers) {
        mName = Preconditions.checkNotNull(name, "name");
        mSyncServiceConfig = Preconditions.checkNotNull(syncServiceConfig, "syncServiceConfig");
        mUserActivityPolicy = Preconditions.checkNotNull(userActivityPolicy, "userActivityPolicy");
        mSyncPriority = Preconditions.checkNotNull(syncPriority, "syncPriority");
        // Triggers are taken as an ImmutableList, so the stored list cannot change after
        // construction.
        mSyncTriggers = Preconditions.checkNotNull(syncTriggers, "syncTriggers");
    }

    /**
     * Returns {@link DeviceScreenPolicy#ALWAYS} if the sync service configuration allows syncing
     * while the screen is off, otherwise {@link DeviceScreenPolicy#SCREEN_ON}.
     */
    @Nonnull
    public DeviceScreenPolicy getDeviceScreenPolicy() {
        // This implementation never yields SCREEN_OFF; only a subclass override can produce it.
        // When the config forbids syncing with the screen off, the component runs only while the
        // screen is on.
        return mSyncServiceConfig.shouldAllowSyncWhenScreenIsOff() ?
                DeviceScreenPolicy.ALWAYS : DeviceScreenPolicy.SCREEN_ON;
    }

    @Nonnull
    public String getName() {
        return mName;
    }

    @Nonnull
    public SyncPriority getPriority() {
        return mSyncPriority;
    }

    @Nonnull
    public Collection<SyncTrigger> getSyncTriggers() {
        // Returned as stored; the list is immutable, so callers cannot modify it.
        return mSyncTriggers;
    }

    @Nonnull
    public SyncPolicy getUserActivityPolicy() {
        return mUserActivityPolicy;
    }
}
