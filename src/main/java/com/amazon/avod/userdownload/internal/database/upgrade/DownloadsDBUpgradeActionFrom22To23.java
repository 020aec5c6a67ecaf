package com.amazon.avod.userdownload.internal.database.upgrade;

import com.google.common.collect.ImmutableMap;

/**
 * Adds the auto-download and fully-watched flags to the download table, from version 22 to 23. Both are false for downloads made before then.
 */
public class DownloadsDBUpgradeActionFrom22To23 extends AddColumnsUpgradeAction {

    public DownloadsDBUpgradeActionFrom22To23() {
        super("download", new ImmutableMap.Builder<String, String>()
                .put("is_auto_download", "INTEGER not null DEFAULT 0")
                .put("is_fully_watched", "INTEGER not null DEFAULT 0")
                .build());
    }
}
