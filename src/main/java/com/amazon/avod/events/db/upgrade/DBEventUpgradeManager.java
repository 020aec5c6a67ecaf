/*
 * Registers the single step from schema version 5 to 6, which matches the current
 * EVENTS_DATABASE_VERSION.
 */
package com.amazon.avod.events.db.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.SequentialUpgradeManager;

public class DBEventUpgradeManager extends SequentialUpgradeManager<SQLiteDatabase> {
    public DBEventUpgradeManager() {
        register(5, new DBEventUpgradeActionFrom5To6());
    }
}
