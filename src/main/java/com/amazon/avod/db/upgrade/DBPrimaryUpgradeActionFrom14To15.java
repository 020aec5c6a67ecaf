/*
 * Adds four columns to asin_primary in this order: release_date, synopsis, amazon_rating and
 * amazon_rating_count. Each is added by one logged add-column statement run through
 * executeAddColumnStatement.
 */
package com.amazon.avod.db.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

/**
 * Adds new column(s) to asin_primary table.
 */
public class DBPrimaryUpgradeActionFrom14To15 implements UpgradeAction<SQLiteDatabase> {

    private static final String ASIN_PRIMARY_TABLE_NAME = "asin_primary";

    private static final String SYNOPSIS_NAME = "synopsis";
    private static final String SYNOPSIS_TYPE = "TEXT";

    private static final String RELEASE_DATE_NAME = "release_date";
    private static final String RELEASE_DATE_TYPE = "INTEGER";

    private static final String AMAZON_RATING_NAME = "amazon_rating";
    private static final String AMAZON_RATING_TYPE = "INTEGER";

    private static final String AMAZON_RATING_COUNT_NAME = "amazon_rating_count";
    private static final String AMAZON_RATING_COUNT_TYPE = "INTEGER";

    public DBPrimaryUpgradeActionFrom14To15() { }

    /**
     * Builds the statement for asin_primary with DBSchemaUtils, logs it and runs it. It catches
     * nothing, so an SQLException propagates to applyUpgrade.
     */
    private void executeAddColumnStatement(final SQLiteDatabase db, final String columnName, final String columnType) {
        final String statement = DBSchemaUtils.addColumnStatement(ASIN_PRIMARY_TABLE_NAME, columnName, columnType);
        DLog.logf("Executing SQL statement: %s", statement);
        db.execSQL(statement);
    }

    @Override
    public void applyUpgrade(final SQLiteDatabase db) {
        // All four calls share one try without a transaction, so the first failure skips the rest.
        // For example, if the synopsis statement fails, release_date stays added while the two
        // rating columns are never attempted. The exception is logged and not rethrown, so the
        // caller sees a normal return.
        try {
            executeAddColumnStatement(db, RELEASE_DATE_NAME, RELEASE_DATE_TYPE);
            executeAddColumnStatement(db, SYNOPSIS_NAME, SYNOPSIS_TYPE);
            executeAddColumnStatement(db, AMAZON_RATING_NAME, AMAZON_RATING_TYPE);
            executeAddColumnStatement(db, AMAZON_RATING_COUNT_NAME, AMAZON_RATING_COUNT_TYPE);
        } catch (final SQLException e) {
            DLog.exceptionf(e,
                "Adding one or more from the columns {runtime, "
                + SYNOPSIS_NAME + ", "
                + AMAZON_RATING_NAME + ", "
                + AMAZON_RATING_COUNT_NAME
                + "} to " + ASIN_PRIMARY_TABLE_NAME + " has failed.");
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + ": Adds new columns {runtime, "
                + SYNOPSIS_NAME + ", "
                + AMAZON_RATING_NAME + ", "
                + AMAZON_RATING_COUNT_NAME
                + "} to " + ASIN_PRIMARY_TABLE_NAME + " table";
    }
}
