/*
 * Describes the series_offer table, which maps an offer identifier to a series. Its columns are
 * the offer ASIN as primary key, a required series_asin and the offer type and format. All schema
 * parts are fixed static values built when the class loads: a foreign key from series_asin to the
 * series table and an index on that column. The DBTable getters return these same instances.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class SeriesOffersTable implements DBTable 
{

    public static final String TABLE_NAME = "series_offer";

    private static ImmutableMap<String, String> COLUMNS = (new ImmutableMap.Builder<String, String>())
            .put(ColumnNames.OFFER_ASIN, "TEXT PRIMARY KEY")
            .put(ColumnNames.ASIN, "TEXT not null")
            .put(ColumnNames.OFFER_TYPE, "TEXT not null")
            .put(ColumnNames.OFFER_FORMAT, "TEXT not null")
            .build();

    /**
     * The index value is the column list text "(series_asin)", keyed by the index name.
     */
    private static ImmutableMap<String, String> INDICES = (new ImmutableMap.Builder<String, String>())   
            .put(IndexNames.ASIN_INDEX, String.format("(%s)", ColumnNames.ASIN))
            .build();

    /**
     * Must stay above CONSTRAINTS. ImmutableList.of rejects null, and this field would still be
     * null if CONSTRAINTS were initialized first.
     */
    private static final DBConstraint ASIN_FOREIGN_KEY = new ForeignKeyConstraint(
            ColumnNames.ASIN,
            SeriesMetadataTable.TABLE_NAME);

    private static final ImmutableList<DBConstraint> CONSTRAINTS = ImmutableList.of(ASIN_FOREIGN_KEY);

    public static class ColumnNames {
        public static final String OFFER_ASIN = "series_offer_asin";
        public static final String ASIN = "series_asin";
        public static final String OFFER_TYPE = "offer_type";
        public static final String OFFER_FORMAT = "offer_format";
    }

    public static class IndexNames {
        public static final String ASIN_INDEX = "series_asin_index";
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
