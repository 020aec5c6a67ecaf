package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.userdownload.internal.database.DownloadsTable;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Drops the {@value #DROPPED_COLUMN} column from the download table in the downloads database,
 * from version 8 to 9; the owning application is known by its package name since version 7.
 * SQLite can't drop a column, so the table is rebuilt with the version 9 schema.
 */
public class DownloadsDBUpgradeActionFrom8To9 implements UpgradeAction<SQLiteDatabase> {
    private static final String DROPPED_COLUMN = "owning_app_uid";

    private static final int TARGET_VERSION = 9;

    @Override
    public void applyUpgrade(@Nonnull final SQLiteDatabase instance) {
        Preconditions.checkNotNull(instance, "instance");

        try {
            instance.beginTransaction();
            for (final String sql : DBSchemaUtils.dropColumnStatements(
                    DownloadsTable.TABLE_NAME,
                    DownloadsTable.getColumnsForVersion(TARGET_VERSION),
                    DownloadsTable.getConstraintsForVersion(TARGET_VERSION),
                    DownloadsTable.getIndexesForVersion(TARGET_VERSION))) {
                DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
                instance.execSQL(sql);
            }
            instance.setTransactionSuccessful();
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed to drop column: %s", DROPPED_COLUMN);
        } finally {
            instance.endTransaction();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": dropping column " + DROPPED_COLUMN;
    }
}
