/*
 * Describes the series table, which holds only a series_asin primary key and a required title,
 * with no indexes and no constraints. There are no per-version builders here. The column map is
 * built directly in the static initializer, and the DBTable getters return these fixed map and
 * list instances.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Stores information on TV Shows/Series.
 */
public class SeriesMetadataTable implements DBTable {

    public static final String TABLE_NAME = "series";

    /**
     * ImmutableMap keeps insertion order, so series_asin is listed first and series_title second.
     */
    private static ImmutableMap<String, String> COLUMNS = (new ImmutableMap.Builder<String, String>())
            .put(ColumnNames.SERIES_ASIN, "TEXT PRIMARY KEY")
            .put(ColumnNames.SERIES_TITLE, "TEXT not null")
            .build();

    /**
     * getIndexes returns this empty map, so no index is declared for the table.
     */
    private static ImmutableMap<String, String> INDICES = ImmutableMap.of();

    private static final ImmutableList<DBConstraint> CONSTRAINTS = ImmutableList.of();

    public static class ColumnNames {
        public static final String SERIES_ASIN = "series_asin";
        public static final String SERIES_TITLE = "series_title";
    }

    public static class IndexNames {
        public static final String SERIES_ASIN = "series_asin_index";
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ImmutableMap<String, String> getColumns() {
        return COLUMNS;
    }

    @Override
    public ImmutableList<DBConstraint> getConstraints() {
        return CONSTRAINTS;
    }

    @Override
    public ImmutableMap<String, String> getIndexes() {
        return INDICES;
    }

    @Override
    public String getCleanUpWhereClause() {
        return null;
    }
}
