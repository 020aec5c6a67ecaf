/*
 * Adds a nullable TEXT profile_id column to the download table; existing rows read NULL because no
 * default is given. A failing ALTER is logged and swallowed, so the upgrade returns normally
 * either way.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Migration of new column {@value #NEW_COLUMN} for the download table.
 */
public class DownloadsDBUpgradeActionFrom23To24 implements UpgradeAction<SQLiteDatabase> {
    private static final String NEW_COLUMN = "profile_id";
    private static final String COLUMN_TYPE = "TEXT";



    @Override
    public void applyUpgrade(@Nonnull final SQLiteDatabase instance) {
        Preconditions.checkNotNull(instance, "instance");

        try {
            final String sql = DBSchemaUtils.addColumnStatement(
                    "download",
                    NEW_COLUMN,
                    COLUMN_TYPE);
            DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
            instance.execSQL(sql);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed to add new column: %s", NEW_COLUMN);
            return;
        }
    }

    @Override
    public String toString() {
        // Produces, for example, "DownloadsDBUpgradeActionFrom23To24; adding columns profile_id".
        return String.format("%s; adding columns %s", this.getClass().getSimpleName(), NEW_COLUMN);
    }
}
