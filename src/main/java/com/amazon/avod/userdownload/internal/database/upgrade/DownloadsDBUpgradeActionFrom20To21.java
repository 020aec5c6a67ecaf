/*
 * Moves the downloads database from version 20 to 21 by passing AddColumnsUpgradeAction the
 * download table name and a map from eight new counter column names to their SQL definitions.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import com.google.common.collect.ImmutableMap;

/**
 * Adds the error KPI counters to the download table, from version 20 to 21. They start at 0 for downloads made before then.
 */
public class DownloadsDBUpgradeActionFrom20To21 extends AddColumnsUpgradeAction {

    public DownloadsDBUpgradeActionFrom20To21() {
        // Each definition is INTEGER not null DEFAULT 0, so existing rows read 0, not NULL; the
        // map keeps the listed order, and a repeated column name makes build() throw.
        super("download", new ImmutableMap.Builder<String, String>()
                .put("num_unexpected_errors_since_last_baseline", "INTEGER not null DEFAULT 0")
                .put("num_by_design_errors_since_last_baseline", "INTEGER not null DEFAULT 0")
                .put("num_unexpected_errors_since_completion", "INTEGER not null DEFAULT 0")
                .put("num_by_design_errors_since_completion", "INTEGER not null DEFAULT 0")
                .put("num_times_available_without_errors", "INTEGER not null DEFAULT 0")
                .put("num_times_unavailable_with_unexpected_errors", "INTEGER not null DEFAULT 0")
                .put("num_times_unavailable_with_unexpected_and_by_design_errors", "INTEGER not null DEFAULT 0")
                .put("num_times_unavailable_with_by_design_errors", "INTEGER not null DEFAULT 0")
                .build());
    }
}
