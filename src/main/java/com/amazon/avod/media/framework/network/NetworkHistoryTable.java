/*
 * Describes the SQLite table that holds one network history row per access point key, supplying
 * the DBTable contract with its name, column definitions and an index.
 */
package com.amazon.avod.media.framework.network;

import android.provider.BaseColumns;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class NetworkHistoryTable implements DBTable {
    /**
     * NetworkHistoryPersistence builds its queries, updates, inserts and deletes from this name
     * and the ColumnNames constants.
     */
    public static final String TABLE_NAME = "access_point_table";

    // @formatter:off
    private static final ImmutableMap<String, String> COLUMNS = ImmutableMap.<String, String>builder()
            .put(BaseColumns._ID,                          "INTEGER primary key autoincrement")
            .put(ColumnNames.ACCESS_POINT_ID,                   "TEXT unique not null")
            .put(ColumnNames.BANDWIDTH,                         "INTEGER")
            .put(ColumnNames.HEURISTIC_BANDWIDTH,               "INTEGER")
            .put(ColumnNames.HEURISTIC_BANDWIDTH_STDEV,         "INTEGER")
            .put(ColumnNames.HEURISTICS_STATE,                  "BLOB")
            .put(ColumnNames.LAST_USED_TIME,                    "LONG")
            .build();
    // @formatter:on

    private static final ImmutableMap<String, String> INDICES = ImmutableMap.<String, String>builder()
            .put("AccessPointId", String.format("(%s)", ColumnNames.ACCESS_POINT_ID))
            .build();

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCleanUpWhereClause() {
        // No cleanup clause is supplied; rows are aged out instead by NetworkHistoryPersistence
        // comparing last_used with its own cutoff.
        return null;
    }

    @Override
    public ImmutableList<DBConstraint> getConstraints() {
        return ImmutableList.of();
    }

    @Override
    public ImmutableMap<String, String> getIndexes() {
        // The AccessPointId index covers the column every lookup and update filters on; uniqueness
        // itself comes from the column definition, which lets persistence treat a zero-row update
        // as a missing entry.
        return INDICES;
    }

    @Override
    public ImmutableMap<String, String> getColumns() {
        return COLUMNS;
    }

    /**
     * Used as keys both in COLUMNS and in the persistence class's ContentValues and queries, so
     * renaming one changes the SQL on both sides.
     */
    public static class ColumnNames {
        public static final String ACCESS_POINT_ID = "access_point_id";
        public static final String BANDWIDTH = "bandwidth";
        public static final String HEURISTIC_BANDWIDTH = "heuristic_bandwidth";
        public static final String HEURISTIC_BANDWIDTH_STDEV = "heuristic_bandwidth_stdev";
        public static final String HEURISTICS_STATE = "heuristics_state";
        /**
         * Holds epoch seconds, rewritten on every save and compared against the trim cutoff.
         */
        public static final String LAST_USED_TIME = "last_used";
    }
}
