/*
 * Adds a last_refresh_sec column to the drm table, then creates the download_display_messages
 * table from its version-22 columns and constraints. The two steps run as separate statements with
 * no transaction. If the ALTER fails, the method returns before the table is created. A failure
 * creating the table is logged and leaves the added column in place. Errors are logged and never
 * rethrown.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.userdownload.internal.database.DownloadDisplayMessagesTable;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Migration of new column {@value #NEW_COLUMN} for the drm table in the downloads database
 * from version 21 to 22 and new table {@value #NEW_TABLE}.
 */
public class DownloadsDBUpgradeActionFrom21To22 implements UpgradeAction<SQLiteDatabase> {
    private static final String NEW_COLUMN = "last_refresh_sec";
    /**
     * NOT NULL with DEFAULT 0 lets SQLite add the column to a table that already has rows; those
     * rows read 0.
     */
    private static final String COLUMN_TYPE = "INTEGER NOT NULL DEFAULT 0";
    private static final String NEW_TABLE = "download_display_messages";

    // Used to programmatically determine the right creation columns
    private static final int TARGET_VERSION = 22;

    @Override
    public void applyUpgrade(@Nonnull final SQLiteDatabase instance) {
        Preconditions.checkNotNull(instance, "instance");

        try {
            final String sql = DBSchemaUtils.addColumnStatement(
                    "drm",
                    NEW_COLUMN,
                    COLUMN_TYPE);
            DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
            instance.execSQL(sql);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed to add new column: %s", NEW_COLUMN);
            // Returning here skips table creation, so the table is only created once the column
            // has been added.
            return;
        }

        try {
            // Columns and constraints come from DownloadDisplayMessagesTable for version 22, so
            // the new table matches what that class defines for this version.
            final String createDisplayMessages = DBSchemaUtils.createTableStatement(
                    NEW_TABLE,
                    DownloadDisplayMessagesTable.getColumnsForVersion(
                            TARGET_VERSION),
                    DownloadDisplayMessagesTable.getConstraintsForVersion(
                            TARGET_VERSION));

            DLog.logf("DWNLD DB Executing SQL statement: %s", createDisplayMessages);
            instance.execSQL(createDisplayMessages);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed to add new table: %s", NEW_TABLE);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": adding column " + NEW_COLUMN + ", adding table " + NEW_TABLE;
    }
}
