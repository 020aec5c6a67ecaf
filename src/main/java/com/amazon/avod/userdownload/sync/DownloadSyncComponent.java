/*
 * Registers download sync with the generic sync framework under the name DownloadSyncComponent,
 * using the ALWAYS sync and device-screen policies, normal priority and the seven listed triggers.
 * Every triggered sync is handed straight to the DownloadSyncManager together with the trigger
 * that caused it.
 */
package com.amazon.avod.userdownload.sync;

import com.amazon.avod.sync.SyncComponent;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.userdownload.Downloads;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Sync component that hands download sync off to the {@link DownloadSyncManager}.
 */
public class DownloadSyncComponent extends SyncComponent {
    private static final ImmutableList<SyncTrigger> TRIGGERS =
            ImmutableList.of(
                    SyncTrigger.PERIODIC_SYNC,
                    SyncTrigger.ALL,
                    SyncTrigger.GLOBAL_SYNC,
                    SyncTrigger.DOWNLOADS,
                    SyncTrigger.DOWNLOADS_FORCE_SYNC,
                    SyncTrigger.LANGUAGE_CHANGE,
                    SyncTrigger.STARTUP);

    private final DownloadSyncManager mDownloadSyncManager;

    public DownloadSyncComponent() {
        // The no-argument constructor uses the sync manager owned by the Downloads singleton; the
        // package-private one lets a manager be injected.
        this(Downloads.getInstance().getSyncManager());
    }

    @VisibleForTesting
    DownloadSyncComponent(final DownloadSyncManager downloadSyncManager) {
        super(
                "DownloadSyncComponent",
                SyncPolicy.ALWAYS,
                SyncPriority.NORMAL,
                TRIGGERS
        );
        mDownloadSyncManager = downloadSyncManager;
    }

    @Nonnull
    @Override
    public DeviceScreenPolicy getDeviceScreenPolicy() {
        return DeviceScreenPolicy.ALWAYS;
    }

    @Override
    public void performSync(@Nonnull final SyncTrigger trigger) {
        // The null check runs before delegating, so a null trigger fails here rather than inside
        // the manager.
        Preconditions.checkNotNull(trigger, "trigger");
        mDownloadSyncManager.performSync(trigger);
    }
}
