/*
 * Creates the streaming_bookmarks table and its bookmarks_by_asin index. applyUpgrade builds each
 * statement with DBSchemaUtils, logs it and runs it, creating the table before the loop that
 * indexes it. No transaction wraps the steps, so an SQLException after the create leaves the table
 * without its index. Any such error is logged and not rethrown.
 */
package com.amazon.avod.db.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class DBPrimaryUpgradeActionFrom9To10 implements UpgradeAction<SQLiteDatabase> {

    private static final String STREAMING_BOOKMARKS_TABLE_NAME = "streaming_bookmarks";

    /**
     * asin is TEXT UNIQUE NOT NULL, so each asin can hold at most one row, and inserting a
     * duplicate fails.
     */
    private static final Map<String, String> STREAMING_BOOKMARKS_COLUMNS =
            ImmutableMap.<String, String>of("_id", "INTEGER PRIMARY KEY",
                                            "asin", "TEXT UNIQUE NOT NULL",
                                            "streaming_timecode", "INTEGER",
                                            "last_streaming_update", "INTEGER");

    /**
     * Keys are index names and values are the parenthesised column lists passed to
     * createIndexStatement.
     */
    private static final Map<String, String> STREAMING_BOOKMARKS_INDEXES =
            ImmutableMap.<String, String>of("bookmarks_by_asin", "(asin)");

    @Override
    public void applyUpgrade(SQLiteDatabase db) {
        try {

            final String createTableStatement =
                    DBSchemaUtils.createTableStatement(STREAMING_BOOKMARKS_TABLE_NAME, STREAMING_BOOKMARKS_COLUMNS);
            DLog.logf("Executing SQL statement: %s", createTableStatement);
            db.execSQL(createTableStatement);

            // An index can only be created on a table that exists, so this loop comes after the
            // create.
            for (final Map.Entry<String, String> index : STREAMING_BOOKMARKS_INDEXES.entrySet()) {
                final String indexName = index.getKey();
                final String indexedColumns = index.getValue();
                final String createIndexStatement =
                        DBSchemaUtils.createIndexStatement(STREAMING_BOOKMARKS_TABLE_NAME,
                                                                      indexName, indexedColumns);
                DLog.logf("Executing SQL statement: %s", createIndexStatement);

                db.execSQL(createIndexStatement);
            }

        } catch (final SQLException e) {
            DLog.exceptionf(e, "Error creating table streaming_bookmarks");
        }

    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": Creating table streaming_bookmarks";
    }
}
