/*
 * Adds a TEXT column named hero_image_url to the asin_primary table by running the single
 * add-column statement that DBSchemaUtils builds, logging it first.
 */
package com.amazon.avod.db.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;

/**
 * Adds new column hero image url  to asin_primary table.
 */
public class DBPrimaryUpgradeActionFrom12To13 implements UpgradeAction<SQLiteDatabase> {

    private static final String ASIN_PRIMARY_TABLE_NAME = "asin_primary";
    private static final String HERO_IMAGE_URL_NAME = "hero_image_url";
    private static final String HERO_IMAGE_URL_TYPE = "TEXT";

    public DBPrimaryUpgradeActionFrom12To13() { }

    @Override
    public void applyUpgrade(final SQLiteDatabase db) {
        // A failure of the statement is logged with the column name and swallowed, so the upgrade
        // returns normally and leaves the schema unchanged.
        try {
            String statement = DBSchemaUtils.addColumnStatement(ASIN_PRIMARY_TABLE_NAME, HERO_IMAGE_URL_NAME, HERO_IMAGE_URL_TYPE);
            DLog.logf("Executing SQL statement: %s", statement);
            db.execSQL(statement);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "Error adding column " + HERO_IMAGE_URL_NAME);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": Adds new column " + HERO_IMAGE_URL_NAME + " to " + ASIN_PRIMARY_TABLE_NAME + " table";
    }
}
