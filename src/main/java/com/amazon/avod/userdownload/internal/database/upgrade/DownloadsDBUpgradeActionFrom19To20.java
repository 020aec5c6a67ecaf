/*
 * Adds a furthest_milestone column to the download table and seeds it from is_ready_to_watch,
 * after first setting that flag to 2 for finished downloads. The three statements are built in
 * order and run by executeStatements in one transaction. An error in any of them rolls back all
 * three, including the new column.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Migration of new column {@value #NEW_COLUMN} for the download table
 * in the downloads database from version 19 to 20.
 */
public class DownloadsDBUpgradeActionFrom19To20 implements UpgradeAction<SQLiteDatabase> {
    private static final String NEW_COLUMN = "furthest_milestone";
    /**
     * NOT NULL with DEFAULT 0 lets the ALTER succeed on a table that already has rows; each
     * existing row holds 0 until the copy statement runs.
     */
    private static final String COLUMN_TYPE = "INTEGER not null DEFAULT 0";

    @Override
    public void applyUpgrade(@Nonnull final SQLiteDatabase instance) {
        Preconditions.checkNotNull(instance, "instance");

        final ImmutableList.Builder<String> sql = ImmutableList.builder();

        // Add the new column
        final String addColumn = DBSchemaUtils.addColumnStatement(
                        "download",
                        NEW_COLUMN,
                        COLUMN_TYPE);
        sql.add(addColumn);

        // Mark completed downloads as ready to watch
        sql.add("update download set is_ready_to_watch = 2 where download_state = 'Downloaded' or percent_downloaded > 99.9999");
        // Copy the ready-to-watch state into the new column
        sql.add("update download set " + NEW_COLUMN + " = is_ready_to_watch");

        // Example: a row at percent_downloaded 100 with is_ready_to_watch 1 is first set to 2,
        // then gets furthest_milestone 2; a row at 50 percent with flag 0 ends with 0. The mark
        // statement must run before the copy for this to hold.
        executeStatements(instance, sql.build());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": updating completion tracking";
    }

    /**
     * An SQLException is logged and swallowed, setTransactionSuccessful is skipped, and
     * endTransaction in finally undoes every statement already run.
     */
    private void executeStatements(@Nonnull final SQLiteDatabase instance,
                                   @Nonnull final ImmutableList<String> statements) {
        try {
            instance.beginTransaction();
            for (final String statement : statements) {
                DLog.logf("DWNLD DB Executing SQL statement: %s", statement);
                instance.execSQL(statement);
            }

            instance.setTransactionSuccessful();
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed upgrade: %s", this);
        } finally {
            instance.endTransaction();
        }
    }
}
