package com.amazon.avod.userdownload.internal.database.upgrade;

import com.google.common.collect.ImmutableMap;

/**
 * Adds the count of consecutive retries to the download table, from version 14 to 15. Null means no retry has happened yet.
 */
public class DownloadsDBUpgradeActionFrom14To15 extends AddColumnsUpgradeAction {

    public DownloadsDBUpgradeActionFrom14To15() {
        super("download", new ImmutableMap.Builder<String, String>()
                .put("current_consecutive_retry_attempt", "INTEGER DEFAULT null")
                .build());
    }
}
