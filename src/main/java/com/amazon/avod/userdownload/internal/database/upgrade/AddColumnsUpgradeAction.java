package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An upgrade step that adds columns to one table of the downloads database, then fills them for
 * the rows already there, all in one transaction. A failure is logged and rolls the step back.
 */
abstract class AddColumnsUpgradeAction implements UpgradeAction<SQLiteDatabase> {
    private final String mTableName;
    private final ImmutableMap<String, String> mNewColumns;

    /**
     * @param newColumns the column names mapped to their types, added in this order. A NOT NULL
     *     column needs a DEFAULT, which the rows already there get.
     */
    AddColumnsUpgradeAction(@Nonnull final String tableName, @Nonnull final ImmutableMap<String, String> newColumns) {
        mTableName = Preconditions.checkNotNull(tableName, "tableName");
        mNewColumns = Preconditions.checkNotNull(newColumns, "newColumns");
    }

    @Override
    public void applyUpgrade(@Nonnull final SQLiteDatabase instance) {
        Preconditions.checkNotNull(instance, "instance");

        try {
            instance.beginTransaction();
            for (final Map.Entry<String, String> column : mNewColumns.entrySet()) {
                final String sql = DBSchemaUtils.addColumnStatement(mTableName, column.getKey(), column.getValue());
                DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
                instance.execSQL(sql);
            }
            populateNewColumns(instance);
            instance.setTransactionSuccessful();
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed upgrade: %s", this);
        } finally {
            instance.endTransaction();
        }
    }

    /**
     * Fills the new columns of the rows already there, where their default is not the value they
     * need. Runs in the step's transaction. Nothing by default.
     */
    protected void populateNewColumns(@Nonnull final SQLiteDatabase instance) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": adding columns " + Joiner.on(",").join(mNewColumns.keySet())
                + " to table " + mTableName;
    }
}
