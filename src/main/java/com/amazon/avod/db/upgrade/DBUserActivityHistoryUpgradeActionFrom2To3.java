/*
 * Counts as the step from version 2 to 3 without changing the database, while toString still names
 * the step.
 */
package com.amazon.avod.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.UpgradeAction;

public class DBUserActivityHistoryUpgradeActionFrom2To3 implements UpgradeAction<SQLiteDatabase> {
    @Override
    public void applyUpgrade(final SQLiteDatabase db) {
        // Intentionally does nothing
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": Convert to new image identifiers";
    }
}
