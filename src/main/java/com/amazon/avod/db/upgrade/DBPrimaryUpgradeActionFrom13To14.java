/*
 * Rebuilds streaming_bookmarks inside one transaction so every row carries a user_id. It creates
 * streaming_bookmarks_t from COLUMNS and CONSTRAINTS and copies each old row into it, using the
 * current account id as user_id. It then drops the old table, renames the copy into its place and
 * creates the index in INDICES. The private builders only format SQL text, and the identity given
 * to the constructor is read when the copy statement is built.
 */
package com.amazon.avod.db.upgrade;

import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.UniquenessConstraint;
import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 Introduces user-based identifiers to the database schema. More specifically, this change affects the following tables:
 +---------------------+
 | streaming_bookmarks |
 |=====================|
 | + user_id
 +---------------------+
 */
public class DBPrimaryUpgradeActionFrom13To14 implements UpgradeAction<SQLiteDatabase> {

    /**
     * Column names of the rebuilt table. The copy statement spells the same names out literally,
     * so renaming one here also needs that SQL changed.
     */
    public static class ColumnNames {
        public static final String _ID = "_id";
        public static final String ASIN = "asin";
        public static final String STREAMING_TIMECODE = "streaming_timecode";
        public static final String LAST_STREAMING_UPDATE = "last_streaming_update";
        public static final String USER_ID = "user_id";
    }
    
    private static final String STREAMING_BOOKMARKS_TABLE_NAME = "streaming_bookmarks";
    private static final String STREAMING_BOOKMARKS_TEMP_TABLE_NAME = "streaming_bookmarks_t";

    private static final ImmutableMap<String, String> COLUMNS = new ImmutableMap.Builder<String, String>()
    .put(ColumnNames._ID, "INTEGER PRIMARY KEY")
    .put(ColumnNames.ASIN, "TEXT NOT NULL")
    .put(ColumnNames.STREAMING_TIMECODE, "INTEGER")
    .put(ColumnNames.LAST_STREAMING_UPDATE, "INTEGER")
    .put(ColumnNames.USER_ID, "TEXT NOT NULL")
    .build();

    private static final ImmutableMap<String, String> INDICES = new ImmutableMap.Builder<String, String>()
    .put("bookmarks_by_asin_user_id", String.format("(%s, %s)", ColumnNames.ASIN, ColumnNames.USER_ID))
    .build();

    /**
     * Requires asin and user_id to be unique together, with REPLACE given as the conflict action.
     * Because the copy gives every old row the same user_id, two old rows with the same asin
     * collide on this pair.
     */
    private static final DBConstraint SECONDARY_KEY_CONSTRAINT = new UniquenessConstraint(ImmutableList.of(ColumnNames.ASIN, ColumnNames.USER_ID), "REPLACE");
    private static final ImmutableList<DBConstraint> CONSTRAINTS = ImmutableList.of(SECONDARY_KEY_CONSTRAINT);

    private final Identity mIdentity;

    public DBPrimaryUpgradeActionFrom13To14(final Identity identity) {
        mIdentity = identity;
    }

    @Override
    public final void applyUpgrade(final SQLiteDatabase db) {
        /** 
         *   We use the following procedure:
         *   1. Create new Table (Streaming Bookmarks) with new schema. 
         *   2. Transfer existing data
         *   3. Drop Table.
         *   4. Rename temporary table.
         *   5. Recreate Indices.
         */
        try {
            db.beginTransaction();
            db.execSQL(DBSchemaUtils.createTableStatement(STREAMING_BOOKMARKS_TEMP_TABLE_NAME, COLUMNS, CONSTRAINTS));
            db.execSQL(buildDataTransferQuery());
            db.execSQL(buildTableDropQuery());
            db.execSQL(buildTableRenameQuery());
            // Indexes are created after the rename because buildIndexQuery targets
            // streaming_bookmarks, which names the new table only once renamed.
            for (final Map.Entry<String, String> indexMapping : INDICES.entrySet()) {
                db.execSQL(buildIndexQuery(indexMapping.getKey(), indexMapping.getValue()));
            }
            // Reached only when every statement succeeded. Without it, endTransaction in finally
            // rolls all steps back and the old table remains; the SQLException is logged, not
            // rethrown.
            db.setTransactionSuccessful();
        } catch (final SQLException e) {
            DLog.exceptionf(e, "Error recreating StreamingBookmarks table");
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Copies every old row into the temporary table and leaves out _id so the new table assigns
     * it. user_id gets the same literal in all rows. With no current user, String.valueOf turns
     * the null into the text null, so the column receives the string 'null' rather than SQL NULL,
     * which its NOT NULL rule would refuse.
     */
    private String buildDataTransferQuery() {
        final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();
        // The account id is quoted and escaped as an SQL literal
        final String accountId = String.valueOf(currentUser.isPresent() ? currentUser.get().getAccountId() : null);
        return String.format("INSERT INTO %s (asin, last_streaming_update, streaming_timecode, user_id) "
            + "SELECT asin, last_streaming_update, streaming_timecode, %s FROM %s ", STREAMING_BOOKMARKS_TEMP_TABLE_NAME, DatabaseUtils.sqlEscapeString(accountId), STREAMING_BOOKMARKS_TABLE_NAME
            );
    }

    private String buildIndexQuery(final String indexName, final String indexColumns) {
        return String.format("CREATE INDEX %s ON %s %s", indexName, STREAMING_BOOKMARKS_TABLE_NAME, indexColumns);
    }

    private String buildTableDropQuery() {
        return String.format("DROP TABLE %s ", STREAMING_BOOKMARKS_TABLE_NAME);
    }

    private String buildTableRenameQuery() {
        return String.format("ALTER TABLE %s RENAME TO %s ", STREAMING_BOOKMARKS_TEMP_TABLE_NAME, STREAMING_BOOKMARKS_TABLE_NAME);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": Adding column " + ColumnNames.USER_ID + " to table StreamingBookmarks";
    }
}
