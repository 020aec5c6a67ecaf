/*
 * Replaces the streaming_bookmarks table with a bookmark_cache table that is unique on user_id,
 * asin and timecode_type. applyUpgrade runs four steps in one transaction: the create statement
 * built from COLUMNS and CONSTRAINTS, a copy of the old rows, the drop of the old table, and one
 * index per INDICES entry. The private builders only format SQL text from the static constants. An
 * SQLException is logged and swallowed; setTransactionSuccessful is then never reached, so
 * endTransaction rolls back every step and streaming_bookmarks stays in place.
 */
package com.amazon.avod.db.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.UniquenessConstraint;
import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class DBPrimaryUpgradeActionFrom18To19 implements UpgradeAction<SQLiteDatabase> {
    //Keep the names of all columns of the new bookmark_cache table
    public static class ColumnNames {
        public static final String _ID = "_id";
        public static final String USER_ID = "user_id";
        public static final String ASIN = "asin";
        public static final String TIMECODE_TYPE = "timecode_type";
        public static final String TIMECODE = "timecode";
        public static final String LAST_UPDATE = "last_update";
    }

    private static final String OLD_TABLE_NAME = "streaming_bookmarks";
    private static final String TABLE_NAME = "bookmark_cache";

    /**
     * ImmutableMap keeps insertion order, so iterating it yields the columns in the order listed
     * here.
     */
    private static final ImmutableMap<String, String> COLUMNS =
            ImmutableMap.<String, String>builder()
                    .put(ColumnNames._ID, "INTEGER PRIMARY KEY")
                    .put(ColumnNames.USER_ID, "TEXT NOT NULL")
                    .put(ColumnNames.ASIN, "TEXT NOT NULL")
                    .put(ColumnNames.TIMECODE_TYPE, "TEXT NOT NULL")
                    .put(ColumnNames.TIMECODE, "INTEGER")
                    .put(ColumnNames.LAST_UPDATE, "INTEGER")
                    .build();

    private static final ImmutableList<String> SECONDARY_KEY = ImmutableList.of(
            ColumnNames.USER_ID,
            ColumnNames.ASIN,
            ColumnNames.TIMECODE_TYPE);

    /**
     * Joiner yields "(user_id,asin,timecode_type)", the same three columns the uniqueness
     * constraint below is built over.
     */
    private static final ImmutableMap<String, String> INDICES =
            ImmutableMap.<String, String>builder()
                    .put("bookmark_cache_by_secondary_key", "(" + Joiner.on(",").join(SECONDARY_KEY) + ")")
                    .build();

    private static final DBConstraint SECONDARY_KEY_CONSTRAINT =
            new UniquenessConstraint(SECONDARY_KEY, "REPLACE");

    private static final ImmutableList<DBConstraint> CONSTRAINTS = ImmutableList.of(
        SECONDARY_KEY_CONSTRAINT);

    /*
     * Writes the query string for copying the old bookmarks into the new table.
     */
    private String buildDataTransferQuery() {
        // Produces "INSERT INTO bookmark_cache (user_id, asin, timecode_type, timecode,
        // last_update) SELECT user_id, asin, 'D', streaming_timecode, last_streaming_update FROM
        // streaming_bookmarks". _id is left out, so SQLite assigns fresh row ids, and every copied
        // row gets the literal 'D' as its timecode_type.
        return String.format(
                "INSERT INTO %s (%s, %s, %s, %s, %s) SELECT %s, %s, '%s', %s, %s FROM %s",
                TABLE_NAME,
                ColumnNames.USER_ID, ColumnNames.ASIN, ColumnNames.TIMECODE_TYPE,
                    ColumnNames.TIMECODE, ColumnNames.LAST_UPDATE,
                ColumnNames.USER_ID, ColumnNames.ASIN, 'D',
                    "streaming_timecode", "last_streaming_update",
                OLD_TABLE_NAME);
    }

    /*
     * Writes the query string for index creation
     */
    private String buildIndexQuery(final String name, final String targetColumns) {
        // For the single INDICES entry this gives "CREATE INDEX bookmark_cache_by_secondary_key ON
        // bookmark_cache (user_id,asin,timecode_type)". targetColumns must already carry its
        // parentheses.
        return String.format( "CREATE INDEX %s ON %s %s",
                name, TABLE_NAME, targetColumns);
    }

    /*
     * Writes the query string for table dropping.
     */
    private String buildTableDropQuery() {
        return String.format("DROP TABLE %s ", OLD_TABLE_NAME);
    }

    @Override
    public final void applyUpgrade(final SQLiteDatabase db) {
        try {
            db.beginTransaction();

            db.execSQL(DBSchemaUtils.createTableStatement(TABLE_NAME, COLUMNS, CONSTRAINTS));
            // The copy has to come after the create and before the drop, because it writes into
            // bookmark_cache and reads from streaming_bookmarks.
            db.execSQL(buildDataTransferQuery());
            db.execSQL(buildTableDropQuery());
            for (Map.Entry<String, String> index : INDICES.entrySet()) {
                db.execSQL(buildIndexQuery(index.getKey(), index.getValue()));
            }

            // Only this mark makes endTransaction commit; any exception before it skips the mark
            // and undoes all four steps.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            DLog.exceptionf(e, "Error recreating the bookmark cache table");
        } finally {
            // beginTransaction sits inside the try, so this check keeps endTransaction from
            // running when beginTransaction itself threw.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    @Override
    public String toString() {
        // Gives, for example, "DBPrimaryUpgradeActionFrom18To19: Replacing streaming_bookmarks
        // with bookmark_cache".
        return this.getClass().getSimpleName() + ": Replacing " + OLD_TABLE_NAME + " with " +  TABLE_NAME;
    }
}
