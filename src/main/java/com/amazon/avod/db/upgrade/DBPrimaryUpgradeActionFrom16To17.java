/*
 * Adds three columns to asin_primary in a fixed order: has_prime_ownership as INTEGER,
 * prime_offer_asin as TEXT and prime_offer_end as INTEGER. Each goes through a logged add-column
 * statement that DBSchemaUtils builds.
 */
package com.amazon.avod.db.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

/**
 * Adds new columns to asin_primary table.
 */
public class DBPrimaryUpgradeActionFrom16To17 implements UpgradeAction<SQLiteDatabase> {

    private static final String ASIN_PRIMARY_TABLE_NAME = "asin_primary";

    private static final String HAS_PRIME_OWNERSHIP_NAME = "has_prime_ownership";
    private static final String HAS_PRIME_OWNERSHIP_TYPE = "INTEGER";

    private static final String PRIME_OFFER_ASIN_NAME = "prime_offer_asin";
    private static final String PRIME_OFFER_ASIN_TYPE = "TEXT";

    private static final String PRIME_OFFER_END_NAME = "prime_offer_end";
    private static final String PRIME_OFFER_END_TYPE = "INTEGER";


    public DBPrimaryUpgradeActionFrom16To17() { }

    @Override
    public void applyUpgrade(final SQLiteDatabase db) {
        // The three statements share one try with no transaction, so a failure stops the sequence
        // where it happens. For example, if prime_offer_asin fails, has_prime_ownership remains
        // added and prime_offer_end is never attempted. The SQLException is logged and not
        // rethrown, so the caller sees a normal return.
        try {
            // One variable is reused for each statement, so each log line shows the statement that
            // runs right after it.
            String statement;

            statement = DBSchemaUtils.addColumnStatement(ASIN_PRIMARY_TABLE_NAME, HAS_PRIME_OWNERSHIP_NAME, HAS_PRIME_OWNERSHIP_TYPE);
            DLog.logf("Executing SQL statement: %s", statement);
            db.execSQL(statement);

            statement = DBSchemaUtils.addColumnStatement(ASIN_PRIMARY_TABLE_NAME, PRIME_OFFER_ASIN_NAME, PRIME_OFFER_ASIN_TYPE);
            DLog.logf("Executing SQL statement: %s", statement);
            db.execSQL(statement);

            statement = DBSchemaUtils.addColumnStatement(ASIN_PRIMARY_TABLE_NAME, PRIME_OFFER_END_NAME, PRIME_OFFER_END_TYPE);
            DLog.logf("Executing SQL statement: %s", statement);
            db.execSQL(statement);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "Error adding columns " + HAS_PRIME_OWNERSHIP_NAME + ", " + PRIME_OFFER_ASIN_NAME + " and "
                    + PRIME_OFFER_END_NAME);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": Adds new columns " + HAS_PRIME_OWNERSHIP_NAME + ", " + PRIME_OFFER_ASIN_NAME
                + " and " + PRIME_OFFER_END_NAME + " to " + ASIN_PRIMARY_TABLE_NAME + " table";
    }
}
