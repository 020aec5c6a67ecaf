/*
 * Adds an INTEGER column named is_adult_content to the asin_primary table by running the single
 * add-column statement that DBSchemaUtils builds, logging it first.
 */
package com.amazon.avod.db.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

/**
 * Adds new column  is_adult_content to asin_primary table.
 */
public class DBPrimaryUpgradeActionFrom15To16 implements UpgradeAction<SQLiteDatabase> {

    private static final String ASIN_PRIMARY_TABLE_NAME = "asin_primary";
    private static final String IS_ADULT_CONTENT_NAME = "is_adult_content";
    private static final String IS_ADULT_CONTENT_TYPE = "INTEGER";

    public DBPrimaryUpgradeActionFrom15To16() { }

    @Override
    public void applyUpgrade(final SQLiteDatabase db) {
        // An SQLException from the statement is logged with the column name and swallowed, so the
        // upgrade returns normally and leaves the table as it was.
        try {
            String statement = DBSchemaUtils.addColumnStatement(ASIN_PRIMARY_TABLE_NAME, IS_ADULT_CONTENT_NAME, IS_ADULT_CONTENT_TYPE);
            DLog.logf("Executing SQL statement: %s", statement);
            db.execSQL(statement);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "Error adding column " + IS_ADULT_CONTENT_NAME);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": Adds new column " + IS_ADULT_CONTENT_NAME + " to " + ASIN_PRIMARY_TABLE_NAME + " table";
    }
}
