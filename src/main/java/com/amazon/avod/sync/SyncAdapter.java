package com.amazon.avod.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The app's sync adapter: the system runs it for the sync account and {@code sync_authority} when a sync is
 * requested ({@link RequestSyncDelegate}) or its periodic sync is due ({@link SyncScheduler}), and it hands the
 * sync's extras to {@link SyncScheduler#performSync(Bundle)}, which runs the sync components of their trigger.
 */
class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final boolean AUTO_INITIALIZE = true;
    private static final boolean ALLOW_PARALLEL_SYNCS = false;

    private final SyncScheduler mSyncScheduler;

    SyncAdapter(@Nonnull final Context context, @Nonnull final SyncScheduler syncScheduler) {
        super(context, AUTO_INITIALIZE, ALLOW_PARALLEL_SYNCS);
        mSyncScheduler = Preconditions.checkNotNull(syncScheduler, "syncScheduler");
    }

    @Override
    public void onPerformSync(final Account account, final Bundle extras, final String authority,
            final ContentProviderClient provider, final SyncResult syncResult) {
        DLog.logf("Sync Framework: sync of %s for %s started", authority, account == null ? null : account.name);
        // The process may have been started for this sync; the scheduler is initialized by the application.
        mSyncScheduler.waitOnInitializationUninterruptibly();
        mSyncScheduler.performSync(extras == null ? new Bundle() : extras);
    }
}
