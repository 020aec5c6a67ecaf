package com.amazon.avod.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.UpgradeAction;

/**
 * This is a no-op update action.
 */
public class DBNoopUpgradeAction implements UpgradeAction<SQLiteDatabase> {
    /**
     * Has no state and makes no change. The db argument is ignored.
     */
    @Override
    public void applyUpgrade(final SQLiteDatabase db) { }
}
