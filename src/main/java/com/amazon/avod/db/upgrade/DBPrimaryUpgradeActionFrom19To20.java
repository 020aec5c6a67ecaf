/*
 * Adds an audio_language_asset table linked to asin_primary, plus an index on its asin column.
 * applyUpgrade builds the create and index statements through DBSchemaUtils and runs both in one
 * transaction. On SQLException the error is logged and the transaction ends without being marked
 * successful, so neither statement takes effect.
 */
package com.amazon.avod.db.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableMap;

public class DBPrimaryUpgradeActionFrom19To20 implements UpgradeAction<SQLiteDatabase> {
    //Keep the names of all columns of the audio_language_asset table
    public static class ColumnNames {
        public static final String _ID = "_id";
        public static final String ASIN = "asin";
        public static final String LANGUAGE_CODE = "lanugage_code";
        public static final String AUDIO_FORMAT = "audio_format";
        public static final String ASSET_KEY = "asset_key";
        public static final String DISPLAY_NAME = "display_name";
        public static final String TRACK_TYPE = "track_type";
        public static final String TRACK_NAME = "track_name";
    }

    private static final String TABLE_NAME = "audio_language_asset";
    private static final String REFERENCE_COLUMN = ColumnNames.ASIN;
    private static final String PARENT_TABLE_NAME = "asin_primary";

    /**
     * For the values used below this returns "REFERENCES asin_primary (asin) ON DELETE CASCADE",
     * which is appended to the asin column definition.
     */
    private static String createForeignKeyString(final String tableName, final String columnName) {
        return String.format("REFERENCES %s (%s) ON DELETE CASCADE", tableName, columnName);
    }

    /**
     * asset_key is the only column declared UNIQUE, so a second row with the same asset_key is
     * rejected. Every column except _id is NOT NULL.
     */
    private static final ImmutableMap<String, String> COLUMNS =
            ImmutableMap.<String, String>builder()
                    .put(ColumnNames._ID, "INTEGER PRIMARY KEY")
                    .put(ColumnNames.ASIN, "INTEGER NOT NULL " +
                            createForeignKeyString(PARENT_TABLE_NAME, ColumnNames.ASIN))
                    .put(ColumnNames.LANGUAGE_CODE, "INTEGER NOT NULL")
                    .put(ColumnNames.AUDIO_FORMAT, "INTEGER NOT NULL")
                    .put(ColumnNames.ASSET_KEY, "INTEGER UNIQUE NOT NULL")
                    .put(ColumnNames.DISPLAY_NAME, "INTEGER NOT NULL")
                    .put(ColumnNames.TRACK_TYPE, "INTEGER NOT NULL")
                    .put(ColumnNames.TRACK_NAME, "INTEGER NOT NULL")
                    .build();

    @Override
    public void applyUpgrade(SQLiteDatabase db) {
        try {
            db.beginTransaction();

            //Create audio_language_asset table
            db.execSQL(DBSchemaUtils.createTableStatement(TABLE_NAME, COLUMNS));

            // Unlike buildIndexQuery in the 18-to-19 action, createIndexStatement takes the table
            // name first, then the index name, then the parenthesised column list, here "(asin)".
            db.execSQL(DBSchemaUtils.createIndexStatement(TABLE_NAME,"asin_index",
                    String.format("(%s)", ColumnNames.ASIN)));

            // Without this mark, endTransaction in the finally block discards both the table and
            // the index.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            DLog.exceptionf(e, "Error adding the audio language asset table");
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": Adding new " + TABLE_NAME + " table";
    }
}
