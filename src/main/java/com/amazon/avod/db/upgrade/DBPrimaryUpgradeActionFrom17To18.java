/*
 * Adds the INTEGER columns has_hd_offer and has_prime_offer to asin_primary, in that order. Each
 * goes through a logged add-column statement that DBSchemaUtils builds.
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
public class DBPrimaryUpgradeActionFrom17To18 implements UpgradeAction<SQLiteDatabase> {

    private static final String ASIN_PRIMARY_TABLE_NAME = "asin_primary";

    private static final String HAS_HD_OFFER_NAME = "has_hd_offer";
    private static final String HAS_HD_OFFER_TYPE = "INTEGER";

    private static final String HAS_PRIME_OFFER_NAME = "has_prime_offer";
    private static final String HAS_PRIME_OFFER_TYPE = "INTEGER";

    public DBPrimaryUpgradeActionFrom17To18() { }

    @Override
    public void applyUpgrade(final SQLiteDatabase db) {
        // Both statements share one try without a transaction, so if has_prime_offer fails,
        // has_hd_offer stays added. Any SQLException is logged and swallowed, so the upgrade still
        // returns normally.
        try {
            String statement;

            statement = DBSchemaUtils.addColumnStatement(ASIN_PRIMARY_TABLE_NAME, HAS_HD_OFFER_NAME, HAS_HD_OFFER_TYPE);
            DLog.logf("Executing SQL statement: %s", statement);
            db.execSQL(statement);

            statement = DBSchemaUtils.addColumnStatement(ASIN_PRIMARY_TABLE_NAME, HAS_PRIME_OFFER_NAME, HAS_PRIME_OFFER_TYPE);
            DLog.logf("Executing SQL statement: %s", statement);
            db.execSQL(statement);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "Error adding columns " + HAS_HD_OFFER_NAME + " and " + HAS_PRIME_OFFER_NAME);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": Adds new columns " + HAS_HD_OFFER_NAME + " and " + HAS_PRIME_OFFER_NAME + " to " + ASIN_PRIMARY_TABLE_NAME + " table";
    }
}
