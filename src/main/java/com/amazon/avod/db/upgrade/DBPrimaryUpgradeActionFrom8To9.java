/*
 * Adds each column of ASIN_PRIMARY_COLUMNS, here only an INTEGER asin_owned, to asin_primary
 * through DBSchemaUtils.addColumnStatement, logging each statement before running it. No
 * transaction is used, so if one ALTER fails the loop stops and columns added before it remain.
 * The error is only logged.
 */
package com.amazon.avod.db.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class DBPrimaryUpgradeActionFrom8To9 implements UpgradeAction<SQLiteDatabase> {
    private static final String ASIN_PRIMARY_TABLE_NAME = "asin_primary";
    /**
     * ImmutableMap.of keeps the given order, which is the order in which the columns are added.
     */
    private static final Map<String, String> ASIN_PRIMARY_COLUMNS =
            ImmutableMap.<String, String>of("asin_owned", "INTEGER");

    @Override
    public void applyUpgrade(SQLiteDatabase db) {
        try {
            for (final Map.Entry<String, String> column : ASIN_PRIMARY_COLUMNS.entrySet()) {
                final String addColumnStatement =
                        DBSchemaUtils.addColumnStatement(ASIN_PRIMARY_TABLE_NAME, column.getKey(), column.getValue());

                DLog.logf("Executing SQL statement: %s", addColumnStatement);
                db.execSQL(addColumnStatement);
            }
        } catch (final SQLException e) {
            DLog.exceptionf(e, "Error adding column to asin_primary table");
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": Adding column asin_owned";
    }
}
