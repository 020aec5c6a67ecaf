package com.amazon.avod.userdownload.internal.database.upgrade;

import com.google.common.collect.ImmutableMap;

/**
 * Adds the offline key id to the drm table, from version 7 to 8.
 */
public class DownloadsDBUpgradeActionFrom7To8 extends AddColumnsUpgradeAction {

    public DownloadsDBUpgradeActionFrom7To8() {
        super("drm", new ImmutableMap.Builder<String, String>()
                .put("offline_keyid", "TEXT")
                .build());
    }
}
