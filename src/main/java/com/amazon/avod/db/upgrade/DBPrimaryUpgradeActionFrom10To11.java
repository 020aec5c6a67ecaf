package com.amazon.avod.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.UpgradeAction;

/**
 * Upgrade action from version 10 to 11; it makes no changes to the database.
 */
public class DBPrimaryUpgradeActionFrom10To11 implements UpgradeAction<SQLiteDatabase> {
    /**
     * Constructor.
     */
    public DBPrimaryUpgradeActionFrom10To11() { }

    /**
     * Does not touch db, so running it on any database, even one already at version 11, changes
     * nothing.
     */
    @Override
    public void applyUpgrade(final SQLiteDatabase db) {
        // Intentionally empty.
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": Convert to new image identifiers";
    }
}
