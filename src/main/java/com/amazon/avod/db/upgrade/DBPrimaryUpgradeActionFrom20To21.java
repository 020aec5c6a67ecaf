/*
 * Adds an INTEGER column credits_start_time_millis to asin_primary with a single ALTER statement
 * run outside any transaction. The statement is logged first. Any SQLException, such as the
 * duplicate-column error raised when the column already exists, is logged and swallowed.
 */
package com.amazon.avod.db.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

public class DBPrimaryUpgradeActionFrom20To21 implements UpgradeAction<SQLiteDatabase> {
    private static final String ASIN_PRIMARY_TABLE_NAME = "asin_primary";
    private static final String CREDITS_START_TIME = "credits_start_time_millis";
    private static final String CREDITS_START_TIME_TYPE = "INTEGER";

    @Override
    public void applyUpgrade(final SQLiteDatabase db) {
        try {
            // The fourth argument is the text "0", from String.valueOf(0L).
            String statement =
                    DBSchemaUtils.addColumnStatement(
                            ASIN_PRIMARY_TABLE_NAME, CREDITS_START_TIME,
                            CREDITS_START_TIME_TYPE, String.valueOf(0L));
            DLog.logf("Executing SQL statement: %s", statement);
            db.execSQL(statement);
        } catch (SQLException e) {
            DLog.exceptionf(e, "Error adding column " + CREDITS_START_TIME);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() +
                ": Adds new column " + CREDITS_START_TIME;
    }
}
