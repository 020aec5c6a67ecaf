package com.amazon.avod.userdownload.internal.database.upgrade;

import com.google.common.collect.ImmutableMap;

/**
 * Adds the time-to-download tracking to the download table, from version 5 to 6. The durations of downloads made before then start at 0, and their timestamps are unknown.
 */
public class DownloadsDBUpgradeActionFrom5To6 extends AddColumnsUpgradeAction {

    public DownloadsDBUpgradeActionFrom5To6() {
        super("download", new ImmutableMap.Builder<String, String>()
                .put("execution_active_duration_ms", "INTEGER not null DEFAULT 0")
                .put("execution_inactive_duration_ms", "INTEGER not null DEFAULT 0")
                .put("execution_disabled_duration_ms", "INTEGER not null DEFAULT 0")
                .put("queued_duration_ms", "INTEGER not null DEFAULT 0")
                .put("execution_timestamp_ms", "INTEGER")
                .put("queued_timestamp_ms", "INTEGER")
                .build());
    }
}
