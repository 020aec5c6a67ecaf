/*
 * Upgrades the title and season tables by comparing each table's columns at version 16 with its
 * columns at version 17, and adding only the columns the newer set has. Both tables change inside
 * one transaction, which is marked successful only after both succeed. An SQLException from either
 * table is logged, and ending the transaction then rolls back every column added. The columns come
 * from the table classes' per-version schemas rather than from a list kept in this step.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.userdownload.internal.database.SeasonMetadataTable;
import com.amazon.avod.userdownload.internal.database.TitleMetadataTable;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Adds the 16:9 images, the captions flag and the AMR rating to the title table and the 16:9 image
 * to the season table, from version 16 to 17. The columns are those each table's schema gains at
 * version 17.
 */
public class DownloadsDBUpgradeActionFrom16To17 implements UpgradeAction<SQLiteDatabase> {
    /**
     * These are the two schema versions compared; changing either changes which columns get added.
     */
    private static final int SOURCE_VERSION = 16;
    private static final int TARGET_VERSION = 17;

    @Override
    public void applyUpgrade(@Nonnull final SQLiteDatabase instance) {
        Preconditions.checkNotNull(instance, "instance");

        try {
            // The transaction is begun inside the try, so the finally block's endTransaction
            // always pairs with it.
            instance.beginTransaction();
            addNewColumns(instance, "title", TitleMetadataTable.getColumnsForVersion(SOURCE_VERSION),
                    TitleMetadataTable.getColumnsForVersion(TARGET_VERSION));
            addNewColumns(instance, "season", SeasonMetadataTable.getColumnsForVersion(SOURCE_VERSION),
                    SeasonMetadataTable.getColumnsForVersion(TARGET_VERSION));
            instance.setTransactionSuccessful();
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed upgrade: %s", this);
        } finally {
            instance.endTransaction();
        }
    }

    private static void addNewColumns(@Nonnull final SQLiteDatabase instance, @Nonnull final String tableName,
            @Nonnull final ImmutableMap<String, String> oldColumns, @Nonnull final ImmutableMap<String, String> newColumns) {
        for (final Map.Entry<String, String> column : newColumns.entrySet()) {
            // Only names missing at version 16 are added, so a column present in both versions is
            // left untouched even if its type differs. If version 17 has the version 16 columns
            // plus one image column, exactly one statement runs for that table.
            if (!oldColumns.containsKey(column.getKey())) {
                final String sql = DBSchemaUtils.addColumnStatement(tableName, column.getKey(), column.getValue());
                DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
                instance.execSQL(sql);
            }
        }
    }

    @Override
    public String toString() {
        // Names the step and both tables so that the failure log in applyUpgrade says which
        // upgrade was rolled back.
        return getClass().getSimpleName() + ": adding the version 17 columns of tables title and season";
    }
}
