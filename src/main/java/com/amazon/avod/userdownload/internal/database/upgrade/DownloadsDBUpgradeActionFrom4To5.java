package com.amazon.avod.userdownload.internal.database.upgrade;

import com.google.common.collect.ImmutableMap;

/**
 * Adds the visibility to the download table, from version 4 to 5. Downloads made before then were always shown, and stay so.
 */
public class DownloadsDBUpgradeActionFrom4To5 extends AddColumnsUpgradeAction {

    public DownloadsDBUpgradeActionFrom4To5() {
        super("download", new ImmutableMap.Builder<String, String>()
                .put("visibility", "TEXT not null DEFAULT 'ALWAYS'")
                .build());
    }
}
