package com.amazon.avod.userdownload.internal.database.upgrade;

import com.google.common.collect.ImmutableMap;

/**
 * Adds the download store type to the download table, from version 15 to 16. Downloads made before then have an empty one.
 */
public class DownloadsDBUpgradeActionFrom15To16 extends AddColumnsUpgradeAction {

    public DownloadsDBUpgradeActionFrom15To16() {
        super("download", new ImmutableMap.Builder<String, String>()
                .put("download_store_type", "TEXT not null DEFAULT ''")
                .build());
    }
}
