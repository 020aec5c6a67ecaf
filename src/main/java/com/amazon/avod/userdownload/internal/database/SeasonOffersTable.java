/*
 * Describes the season_offer table, which links an offer identifier to a season. Its columns are
 * the offer ASIN as primary key, a required season_asin and the required offer type and format. A
 * foreign key ties season_asin to the season table, and an index on season_asin backs lookups by
 * season. The ForVersion methods return the same schema for every version, and the static fields
 * hold their version 24 output for the DBTable getters.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class SeasonOffersTable implements DBTable {

    public static final String TABLE_NAME = "season_offer";

    private static ImmutableMap<String, String> COLUMNS = getColumnsForVersion(24);

    private static ImmutableMap<String, String> INDICES = getIndexesForVersion(24);
    
    /**
     * Declared above CONSTRAINTS because static initializers run in textual order and
     * getConstraintsForVersion reads this field. If it came later, the builder would receive null
     * and throw.
     */
    private static final DBConstraint ASIN_FOREIGN_KEY = new ForeignKeyConstraint(
            ColumnNames.ASIN,
            SeasonMetadataTable.TABLE_NAME);

    private static final ImmutableList<DBConstraint> CONSTRAINTS = getConstraintsForVersion(
            24);
    
    public static class ColumnNames {
        public static final String OFFER_ASIN = "season_offer_asin";
        public static final String ASIN = "season_asin";
        public static final String OFFER_TYPE = "offer_type";
        public static final String OFFER_FORMAT = "offer_format";
    }
    
    /**
     * The version argument is not read: every version gets the same four columns.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(int version) {
        ImmutableMap.Builder<String, String> builder = (new ImmutableMap.Builder<String, String>())
            .put(ColumnNames.OFFER_ASIN, "TEXT PRIMARY KEY")
            .put(ColumnNames.ASIN, "TEXT not null")
            .put(ColumnNames.OFFER_TYPE, "TEXT not null")
            .put(ColumnNames.OFFER_FORMAT, "TEXT not null");
        
        return builder.build();
    }
    
    public static ImmutableList<DBConstraint> getConstraintsForVersion(int version) {
        ImmutableList.Builder<DBConstraint> builder = (new ImmutableList.Builder<DBConstraint>())
            .add(ASIN_FOREIGN_KEY);
        return builder.build();
    }

    /**
     * The index value is the column list in parentheses, "(season_asin)", keyed by the index name.
     */
    public static ImmutableMap<String, String> getIndexesForVersion(int version) {
        ImmutableMap.Builder<String, String> builder = (new ImmutableMap.Builder<String, String>())
            .put(IndexNames.ASIN_INDEX, String.format("(%s)", ColumnNames.ASIN));
        return builder.build();
    }

    public static class IndexNames {
        public static final String ASIN_INDEX = "season_asin_index";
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
