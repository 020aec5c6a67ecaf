/*
 * Refreshes Identity from the network whenever the sync framework fires one of the listed
 * triggers. The public constructor binds to the Identity singleton, while the package-visible one
 * accepts any instance for tests; performSync then waits for that instance to finish initializing
 * before it refreshes.
 */
package com.amazon.avod.identity;

import com.amazon.avod.sync.SyncComponent;
import com.amazon.avod.sync.SyncTrigger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Sync component that refreshes {@link Identity} from the network when syncs fire.
 */
public class IdentitySyncComponent extends SyncComponent {
    public static final ImmutableList<SyncTrigger> TRIGGERS = ImmutableList.of(
            SyncTrigger.ACCOUNT_ADDED,
            SyncTrigger.SECONDARY_ACCOUNT_ADDED,
            SyncTrigger.COR_PFM_CHANGED,
            SyncTrigger.START_FTUE,
            SyncTrigger.RESTORE_CONTENT,
            SyncTrigger.ACCOUNT_REMOVED,
            SyncTrigger.SECONDARY_ACCOUNT_REMOVED,
            SyncTrigger.GLOBAL_SYNC);

    private final Identity mIdentity;

    public IdentitySyncComponent() {
        this(Identity.getInstance());
    }

    @VisibleForTesting
    IdentitySyncComponent(final Identity identity) {
        super("IdentitySyncComponent", SyncPolicy.ALWAYS, SyncPriority.HIGHEST, TRIGGERS);
        this.mIdentity = identity;
    }

    @Override
    public void performSync(@Nonnull final SyncTrigger triggeredBy) {
        // The refresh must not run before Identity has initialized, so a sync that fires early in
        // startup blocks here until initialization completes.
        mIdentity.waitOnInitializationUninterruptibly();
        mIdentity.refreshIdentitySync(Identity.RefreshSource.NETWORK);
    }
}
