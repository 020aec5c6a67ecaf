package com.amazon.avod.userdownload.internal.database.upgrade;

import com.google.common.collect.ImmutableMap;

/**
 * Adds the owning application uid to the download table, from version 1 to 2. Downloads made before then get 0, an unknown uid.
 */
public class DownloadsDBUpgradeActionFrom1To2 extends AddColumnsUpgradeAction {

    public DownloadsDBUpgradeActionFrom1To2() {
        super("download", new ImmutableMap.Builder<String, String>()
                .put("owning_app_uid", "INTEGER not null DEFAULT 0")
                .build());
    }
}
