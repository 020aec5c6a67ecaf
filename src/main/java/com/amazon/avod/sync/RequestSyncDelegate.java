package com.amazon.avod.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.amazon.avod.sync.authenticator.SyncAccount;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The sync request shared by {@link RequestSyncService} and {@link RequestSyncJobService}: asks the
 * system to run the app's sync adapter for the sync account, with the launcher's extras.
 */
final class RequestSyncDelegate {
    private RequestSyncDelegate() {
    }

    /**
     * Requests the sync; skipped (and logged) when there is no sync account, e.g. no signed-in user.
     */
    static void requestSync(@Nonnull final Context context, @Nonnull final String syncAuthority,
            @Nonnull final Bundle extras) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(syncAuthority, "syncAuthority");
        Preconditions.checkNotNull(extras, "extras");

        final Account account = SyncAccount.getInstance().getAccount();
        if (account == null) {
            DLog.warnf("No sync account, sync for %s not requested", syncAuthority);
            return;
        }
        ContentResolver.requestSync(account, syncAuthority, extras);
        DLog.logf("Requested sync for %s with extras %s", syncAuthority, extras);
    }
}
