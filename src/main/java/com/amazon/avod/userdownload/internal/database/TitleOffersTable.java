/*
 * Describes the title_offer table, which links an offer identifier to a title. Its columns are the
 * offer ASIN as primary key and the required asin, offer type and format. Names, the index name
 * and the foreign key live in nested V1 classes, reached through plain subclasses. The ForVersion
 * methods ignore their argument, and the static fields hold their version 24 output for the
 * DBTable getters. The foreign key and the index both cover the asin column, so each offer points
 * at a row in the title table.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * The schema representing the titleOffer database table model.
 */
public class TitleOffersTable implements DBTable {

    /**
     * Holds no names of its own and exposes the V1 column names unchanged.
     */
    public static class ColumnNames extends ColumnNames_V1 { }
    private static class ColumnNames_V1 {
        public static final String OFFER_ASIN = "offer_asin";
        public static final String ASIN = "asin";
        public static final String OFFER_TYPE = "offer_type";
        public static final String OFFER_FORMAT = "offer_format";
    }
    
    private static class IndexNames_V1 {
        public static final String ASIN_INDEX = "title_asin_index";
    }
    
    private static class IndexNames extends IndexNames_V1{ }
    public static final String TABLE_NAME = "title_offer";

    
    private static class Constraints_V1 {

        /**
         * Created when this nested class first initializes, on the first read from
         * getConstraintsForVersion. It is therefore set before use, whatever the order of the
         * outer static fields.
         */
        public static final DBConstraint ASIN_FOREIGN_KEY =
                new ForeignKeyConstraint(ColumnNames.ASIN, TitleMetadataTable.TABLE_NAME);
    }

    private static class Constraints extends Constraints_V1 { }

    /**
     * Version 24 gives the same four columns as any other version.
     */
    private static ImmutableMap<String, String> COLUMNS = getColumnsForVersion(24);

    private static final ImmutableMap<String, String> INDICES = getIndexesForVersion(24);

    private static final ImmutableList<DBConstraint> CONSTRAINTS = getConstraintsForVersion(
            24);

    public static ImmutableMap<String, String> getColumnsForVersion(int version) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

        // Each name may be put only once: ImmutableMap.Builder.build throws on duplicate keys.
        builder.put(ColumnNames.OFFER_ASIN, "TEXT PRIMARY KEY")
                .put(ColumnNames.ASIN, "TEXT not null")
                .put(ColumnNames.OFFER_TYPE, "TEXT not null")
                .put(ColumnNames.OFFER_FORMAT, "TEXT not null");

        return builder.build();
    }

    @SuppressWarnings("synthetic-access")
    public static ImmutableList<DBConstraint> getConstraintsForVersion(int version) {
        ImmutableList.Builder<DBConstraint> builder = (new ImmutableList.Builder<DBConstraint>())
                .add(Constraints.ASIN_FOREIGN_KEY);
        return builder.build();

    }

    /**
     * The value "(asin)" is the indexed column list, keyed by title_asin_index.
     */
    public static ImmutableMap<String, String> getIndexesForVersion(int version) {
        ImmutableMap.Builder<String, String> builder = (new ImmutableMap.Builder<String, String>())
                .put(IndexNames.ASIN_INDEX, String.format("(%s)", ColumnNames.ASIN));
        return builder.build();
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
