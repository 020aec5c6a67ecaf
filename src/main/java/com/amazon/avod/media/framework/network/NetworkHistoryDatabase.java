package com.amazon.avod.media.framework.network;

import com.amazon.avod.db.ADatabaseInstance;

/**
 * The database holding the history of each network, shared by all users of the device.
 */
class NetworkHistoryDatabase extends ADatabaseInstance {
    private static final String DATABASE_NAME = "networkHistory";
    /**
     * The first version of the schema; {@link NetworkHistoryDatabaseUpgradeManager} has no steps.
     */
    private static final int DATABASE_VERSION = 1;

    NetworkHistoryDatabase() {
        super(DATABASE_NAME, DATABASE_VERSION, Scope.GLOBAL);
        addTable(new NetworkHistoryTable());
    }
}
