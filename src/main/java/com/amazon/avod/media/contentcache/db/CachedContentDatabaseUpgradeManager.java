package com.amazon.avod.media.contentcache.db;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.SequentialUpgradeManager;

/**
 * Upgrades the content cache database. The schema is at its first version, so there are no steps.
 */
class CachedContentDatabaseUpgradeManager extends SequentialUpgradeManager<SQLiteDatabase> {
}
