/*
 * Adds credits_start_time_millis to asin_primary only when the table lacks it, so it gives the
 * same schema whether or not an earlier addition of that column ran. It reads the column names
 * from a query cursor, closes the cursor, and then runs the same ALTER statement that the 20-to-21
 * action builds.
 */
package com.amazon.avod.db.upgrade;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

public class DBPrimaryUpgradeActionFrom21To22 implements UpgradeAction<SQLiteDatabase> {
    private static final String ASIN_PRIMARY_TABLE_NAME = "asin_primary";
    private static final String CREDITS_START_TIME = "credits_start_time_millis";
    private static final String CREDITS_START_TIME_TYPE = "INTEGER";

    @Override
    public void applyUpgrade(final SQLiteDatabase db) {
        // With every selection argument null this selects all columns. The cursor's column list
        // reflects the schema even when the table has no rows.
        Cursor cursor = db.query(ASIN_PRIMARY_TABLE_NAME, null, null, null, null, null, null);
        boolean creditsColumnExists = false;
        // getColumnIndex returns -1 when no column of that name exists.
        if (cursor.getColumnIndex(CREDITS_START_TIME) != -1) {
            creditsColumnExists = true;
        }

        // The cursor is needed only for its column names, so it is closed before any statement
        // runs.
        cursor.close();

        if (!creditsColumnExists) {
            String statement =
                    DBSchemaUtils.addColumnStatement(
                            ASIN_PRIMARY_TABLE_NAME, CREDITS_START_TIME,
                            CREDITS_START_TIME_TYPE, String.valueOf(0L));
            DLog.logf("Executing SQL statement: %s", statement);

            // Only the ALTER is inside the try; an SQLException from the query above reaches the
            // caller.
            try {
                db.execSQL(statement);
            } catch (SQLException e) {
                DLog.exceptionf(e, "Error adding column " + CREDITS_START_TIME);
            }
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() +
                ": Adds column " + CREDITS_START_TIME + " if it is missing from " + ASIN_PRIMARY_TABLE_NAME + " table";
    }
}
