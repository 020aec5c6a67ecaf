/*
 * Moves the values of the downloadable column in asin_primary into a new INTEGER column,
 * is_content_available, and then sets downloadable to NULL in every row; the old column itself
 * stays in place. The three statements run in order through execSQL, each logged first. The copy
 * has to follow the statement that creates its target column, and clearing has to come after the
 * copy, or the values would be lost.
 */
package com.amazon.avod.db.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

/**
 * Changes the downloadable column in asin_primary to is_content_available.
 */
public class DBPrimaryUpgradeActionFrom11To12 implements UpgradeAction<SQLiteDatabase> {
    private static final String ASIN_PRIMARY_TABLE_NAME = "asin_primary";
    private static final String DOWNLOADABLE_COLUMN_NAME = "downloadable";
    private static final String IS_CONTENT_AVAILABLE_NAME = "is_content_available";
    private static final String IS_CONTENT_AVAILABLE_TYPE = "INTEGER";
    private static final String IS_CONTENT_AVAILABLE_COLUMN_UPDATE = "update %1$s set %2$s = %3$s";
    private static final String DOWNLOADABLE_TO_NULL_UPDATE = "update %1$s set %2$s = NULL";

    /**
     * The constructor.
     */
    public DBPrimaryUpgradeActionFrom11To12() { }

    @Override
    public void applyUpgrade(final SQLiteDatabase db) {
        // Any SQLException is logged and swallowed, so applyUpgrade returns normally and the
        // statements that already ran stay applied. For example, if adding the column succeeds but
        // the copy fails, is_content_available exists but nothing has been copied into it.
        try {
            // Add the is_content_available column to the asin_primary table
            String statement = DBSchemaUtils.addColumnStatement(ASIN_PRIMARY_TABLE_NAME,
                    IS_CONTENT_AVAILABLE_NAME, IS_CONTENT_AVAILABLE_TYPE);
            DLog.logf("Executing SQL statement: %s", statement);
            db.execSQL(statement);

            // Copy over the downloadable column value to the is_content_available column
            statement = String.format(IS_CONTENT_AVAILABLE_COLUMN_UPDATE, ASIN_PRIMARY_TABLE_NAME,
                    IS_CONTENT_AVAILABLE_NAME, DOWNLOADABLE_COLUMN_NAME);
            DLog.logf("Executing SQL statement: %s", statement);
            db.execSQL(statement);

            // Clears the downloadable column
            statement = String.format(DOWNLOADABLE_TO_NULL_UPDATE, ASIN_PRIMARY_TABLE_NAME, DOWNLOADABLE_COLUMN_NAME);
            DLog.logf("Executing SQL statement: %s", statement);
            db.execSQL(statement);

            // These statements are deliberately run without a transaction.

        } catch (final SQLException e) {
            DLog.exceptionf(e, "Error changing the downloadable column name");
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + ": Changes the downloadable column name to " + IS_CONTENT_AVAILABLE_NAME;
    }
}
