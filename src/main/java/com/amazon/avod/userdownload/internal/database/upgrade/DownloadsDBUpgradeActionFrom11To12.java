package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Adds whether the completion of a download has been notified to the download table, from version 11 to 12. Downloads already complete count as notified, so they are not announced again.
 */
public class DownloadsDBUpgradeActionFrom11To12 extends AddColumnsUpgradeAction {

    public DownloadsDBUpgradeActionFrom11To12() {
        super("download", new ImmutableMap.Builder<String, String>()
                .put("has_notified_completion", "INTEGER not null DEFAULT 0")
                .build());
    }

    @Override
    protected void populateNewColumns(@Nonnull final SQLiteDatabase instance) {
        instance.execSQL("UPDATE download SET has_notified_completion = 1 WHERE download_state = ?", new Object[] {"Downloaded"});
    }
}
