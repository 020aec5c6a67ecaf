/*
 * Describes the DRM content table schema to DBTable consumers: an ordered map from column name to
 * SQL type, one index on asin, no constraints and no cleanup clause.
 */
package com.amazon.avod.drm.db;

import android.provider.BaseColumns;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * A specification for the DRM content table (plus index).
 *
 * @deprecated  Should be deleted at the earliest opportunity as it uses a deprecated concept.
 */
@Deprecated
class DrmContentTable implements DBTable {

    /**
     * Basic DRM content database table name.
     */
    public static final String TABLE_NAME = "drm_table";

    /**
     * Guava's ImmutableMap iterates in insertion order, so the columns come out as listed here.
     * asin and drm_id are each unique and not null, while expiry and view_hours may be null.
     */
    private static final ImmutableMap<String, String> COLUMNS = ImmutableMap.<String, String>builder()
            .put(BaseColumns._ID,       "INTEGER primary key autoincrement")
            .put(ColumnNames.ASIN,      "TEXT unique not null")
            .put(ColumnNames.DRM_ASSET_ID, "TEXT unique not null")
            .put(ColumnNames.LICENSE_TYPE, "TEXT not null")
            .put(ColumnNames.EXPIRY_TIME, "INTEGER")
            .put(ColumnNames.VIEWING_PERIOD_HOURS, "INTEGER")
            .build();

    /**
     * Maps the index name to its parenthesized column list, which here formats to "(asin)".
     */
    private static final ImmutableMap<String, String> INDICES = ImmutableMap.<String, String>builder()
            .put(IndexNames.ASIN, String.format("(%s)", ColumnNames.ASIN))
            .build();

    @Override
    public String getCleanUpWhereClause() {
        // Returning null signals that no rows are selected for cleanup.
        return null; // No cleanup
    }

    @Override
    public ImmutableMap<String, String> getColumns() {
        return COLUMNS;
    }

    @Override
    public ImmutableList<DBConstraint> getConstraints() {
        return ImmutableList.of();
    }

    @Override
    public ImmutableMap<String, String> getIndexes() {
        return INDICES;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }


    /**
     * DRM content table column names.
     */
    public static class ColumnNames {
        /**
         * These strings are the SQL column names, so renaming one changes the schema that existing
         * databases were created with.
         */
        public static final String ASIN = "asin";
        public static final String DRM_ASSET_ID = "drm_id";
        public static final String LICENSE_TYPE = "type";
        public static final String EXPIRY_TIME = "expiry";
        public static final String VIEWING_PERIOD_HOURS = "view_hours";
    }

    /**
     * DRM content table index names.
     */
    public static class IndexNames {
        public static final String ASIN = "asin_index";
    }
}
