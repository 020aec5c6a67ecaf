package com.amazon.avod.locale;

import com.amazon.avod.sync.SyncComponent;
import com.amazon.avod.sync.SyncTrigger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Requests UX string overrides on sync.
 */
public class LocalizationSyncComponent extends SyncComponent {
    /**
     * Sync triggers that should cause us to try to synchronize UX strings.
     */
    public static final ImmutableList<SyncTrigger> TRIGGERS =
            ImmutableList.of(
                    SyncTrigger.GLOBAL_SYNC,
                    SyncTrigger.ALL,
                    SyncTrigger.PERIODIC_SYNC);

    /**
     * The localization system to request UX strings from.
     */
    private final Localization mLocalization;

    /**
     * Constructor.
     */
    public LocalizationSyncComponent() {
        this(Localization.getInstance());
    }

    /**
     * Constructor.
     * @param localization Localization system that provide UX strings for all classes.
     */
    @VisibleForTesting
    LocalizationSyncComponent(final Localization localization) {
        // Registered for active users only, at normal priority, and only for the three TRIGGERS
        // above.
        super("LocalizationSyncComponent", SyncPolicy.ACTIVE_USERS_ONLY, SyncPriority.NORMAL, TRIGGERS);

        this.mLocalization = localization;
    }

    @Override
    public void performSync(@Nonnull final SyncTrigger trigger) {
        // Waits until localization is fully initialized before asking it to sync string overrides.
        this.mLocalization.waitOnFullInitialization();

        // Only GLOBAL_SYNC forces the override sync; ALL and PERIODIC_SYNC leave it to the
        // localization system to skip the sync when it judges it unnecessary.
        final boolean isForceSync = trigger == SyncTrigger.GLOBAL_SYNC;

        this.mLocalization.syncStringOverridesIfNecessary(isForceSync);
    }
}
