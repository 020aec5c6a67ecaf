package com.amazon.avod.drm.db;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.SequentialUpgradeManager;

/**
 * Upgrades the DRM content database: version 2 to 3 adds the owner table.
 *
 * @deprecated  Should be deleted at the earliest opportunity as it uses a deprecated concept.
 */
@Deprecated
class DrmContentDatabaseUpgradeManager extends SequentialUpgradeManager<SQLiteDatabase> {
    DrmContentDatabaseUpgradeManager() {
        register(2, new DrmContentDatabaseUpgradeActionFrom2To3());
    }
}
