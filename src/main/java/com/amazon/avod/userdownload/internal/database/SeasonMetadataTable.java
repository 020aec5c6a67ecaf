/*
 * Describes the season table, keyed by season_asin, with title, number, synopsis, image URLs and a
 * required series_offer_asin. A foreign key binds series_offer_asin to the series_offer table, and
 * an index covers that column. getColumnsForVersion adds a 16x9 image URL column from version 17,
 * while the constraint and index sets do not vary with version. The static fields hold the version
 * 24 results, which the DBTable getters return.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Stores information on seasons.
 */
public class SeasonMetadataTable implements DBTable {

    public static final String TABLE_NAME = "season";

    private static final ImmutableMap<String, String> COLUMNS = getColumnsForVersion(24);

    private static final ImmutableMap<String, String> INDICES = getIndexesForVersion(24);
    
    /**
     * Must stay above CONSTRAINTS. Static fields initialize in textual order and
     * getConstraintsForVersion reads this field, so if it were moved below, the ImmutableList
     * builder would get null, reject it and fail class loading.
     */
    private static final DBConstraint SERIES_ASIN_FOREIGN_KEY = new ForeignKeyConstraint(ColumnNames.SERIES_OFFER_ASIN, SeriesOffersTable.TABLE_NAME);

    private static final ImmutableList<DBConstraint> CONSTRAINTS = getConstraintsForVersion(24);
    
    /**
     * Reaches the base names through ColumnNames_V17, which adds the one name introduced at
     * version 17.
     */
    public static class ColumnNames extends ColumnNames_V17 { }

    private static class ColumnNames_V17 extends ColumnNames_V1 {
        public static final String SEASON_IMAGE_URL_16x9 = "season_image_url_16x9";
    }
    
    private static class ColumnNames_V1 {
        public static final String SEASON_ASIN = "season_asin";
        public static final String SEASON_TITLE = "season_title";
        public static final String SEASON_NUMBER = "season_number";
        public static final String SEASON_SYNOPSIS = "season_synopsis";
        public static final String SEASON_IMAGE_URL = "season_image_url";
        public static final String SEASON_HERO_IMAGE_URL = "season_hero_image_url";
        public static final String SERIES_OFFER_ASIN = "series_offer_asin"; 
    }
    
    public static ImmutableMap<String, String> getColumnsForVersion (int version) {
        
       ImmutableMap.Builder<String, String> builder = (new ImmutableMap.Builder<String, String>())
            .put(ColumnNames.SEASON_ASIN, "TEXT PRIMARY KEY")
            .put(ColumnNames.SEASON_TITLE, "TEXT not null")
            .put(ColumnNames.SEASON_NUMBER, "INTEGER not null")
            .put(ColumnNames.SEASON_SYNOPSIS, "TEXT not null")
            .put(ColumnNames.SEASON_IMAGE_URL, "TEXT")
            .put(ColumnNames.SEASON_HERO_IMAGE_URL, "TEXT")
            .put(ColumnNames.SERIES_OFFER_ASIN, "TEXT not null");
        
       // Versions below 17 get the seven base columns. Version 17 and above, including the 24 used
       // for COLUMNS, get eight.
       if (version < 17) {
           return builder.build();
       }
       
       builder.put(ColumnNames.SEASON_IMAGE_URL_16x9, "TEXT");
       return builder.build();
    }

    /**
     * Ignores the version: every call returns a one-element list holding the shared foreign key
     * instance.
     */
    public static ImmutableList<DBConstraint> getConstraintsForVersion(int version) {
        ImmutableList.Builder<DBConstraint> builder = (new ImmutableList.Builder<DBConstraint>())
            .add(SERIES_ASIN_FOREIGN_KEY);
        return builder.build();
    }
    
    /**
     * Ignores the version: pairs the index name with the column list text, here
     * "(series_offer_asin)".
     */
    public static ImmutableMap<String, String> getIndexesForVersion (int version) {
        ImmutableMap.Builder<String, String> builder = (new ImmutableMap.Builder<String, String>())
            .put(IndexNames.SERIES_ASIN, String.format("(%s)", ColumnNames.SERIES_OFFER_ASIN));
        return builder.build();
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
    public ImmutableMap<String, String> getIndexes () {
        return INDICES;
    }
    
    @Override
    public String getCleanUpWhereClause() {
        return null;
    }
}
