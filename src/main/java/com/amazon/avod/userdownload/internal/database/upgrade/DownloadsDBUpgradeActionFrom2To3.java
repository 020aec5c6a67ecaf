package com.amazon.avod.userdownload.internal.database.upgrade;

import com.google.common.collect.ImmutableMap;

/**
 * Adds the owning application specific id to the download table, from version 2 to 3. Downloads made before then have none.
 */
public class DownloadsDBUpgradeActionFrom2To3 extends AddColumnsUpgradeAction {

    public DownloadsDBUpgradeActionFrom2To3() {
        super("download", new ImmutableMap.Builder<String, String>()
                .put("owning_app_specific_id", "TEXT")
                .build());
    }
}
