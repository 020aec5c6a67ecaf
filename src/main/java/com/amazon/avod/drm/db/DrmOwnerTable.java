package com.amazon.avod.drm.db;

import android.provider.BaseColumns;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * A specification for the DRM owner table (plus indices).
 *
 * @deprecated  Should be deleted at the earliest opportunity as it uses a deprecated concept.
 */
@Deprecated
class DrmOwnerTable implements DBTable {

    /**
     * Basic DRM owner database table name.
     */
    public static final String TABLE_NAME = "drm_owner_table";

    /**
     * Public because the 2 -> 3 upgrade creates the table from these columns. asin is not unique
     * here, so one title may have rows for several owners.
     */
    public static final ImmutableMap<String, String> COLUMNS = ImmutableMap.<String, String>builder()
            .put(BaseColumns._ID, "INTEGER primary key autoincrement")
            .put(ColumnNames.ASIN, "TEXT not null")
            .put(ColumnNames.OWNER_ID, "TEXT not null")
            .build();

    private static final ImmutableMap<String, String> INDICES = ImmutableMap.<String, String>builder()
            .put(IndexNames.ASIN, String.format("(%s)", ColumnNames.ASIN))
            .build();

    @Override
    public String getCleanUpWhereClause() {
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
     * DRM owner table column names.
     */
    public static class ColumnNames {
        /**
         * The 2 -> 3 upgrade inserts into "asin" and "owner_id" by literal name, so these must
         * stay in step with that statement.
         */
        public static final String ASIN = "asin";
        public static final String OWNER_ID = "owner_id";
    }

    /**
     * DRM owner table index names.
     */
    public static class IndexNames {
        public static final String ASIN = "asin_index";
    }
}
