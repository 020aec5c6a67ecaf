package com.amazon.avod.identity;

import android.os.Bundle;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles the broadcasts of the sign-in client (accounts added, removed or changed) for both the
 * intent service and the job service: the local identity state is refreshed, which in turn tells
 * the identity change listeners what changed.
 */
final class AVODMAPBroadcastProcessingDelegate {

    private AVODMAPBroadcastProcessingDelegate() {
    }

    /**
     * Blocks until {@link Identity} is initialized, then refreshes it from the device's accounts.
     *
     * @param extras the extras of the broadcast, carrying its action; may be null
     * @param identity the identity to refresh
     */
    static void processBroadcast(@Nullable final Bundle extras, @Nonnull final Identity identity) {
        Preconditions.checkNotNull(identity, "identity");
        final String action = extras == null ? null : extras.getString(AVODMAPBroadcastReceiver.EXTRA_MAP_BROADCAST_ACTION);
        DLog.logf("Processing MAP broadcast (%s)", action);
        identity.waitOnInitializationUninterruptibly();
        identity.refreshIdentitySync(Identity.RefreshSource.LOCAL);
    }
}
