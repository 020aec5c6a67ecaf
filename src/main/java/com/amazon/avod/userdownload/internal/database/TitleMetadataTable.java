/*
 * Describes the title table for movies and TV episodes. Each row has an ASIN primary key, an
 * optional season_offer_asin that links it to a season offer, and display, rating and timing
 * fields. getColumnsForVersion grows the column set at versions 4 and 17, taking names from the
 * ColumnNames_V1, V4 and V17 chain. The constraint and index sets do not vary with version. The
 * static fields hold the version 24 output, which the DBTable getters return.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Stores metadata on individual titles, a given movie or TV episode.
 */
public class TitleMetadataTable implements DBTable {

    public static final String TABLE_NAME = "title";

    /**
     * Version 24 passes both thresholds, so this map holds all nineteen columns.
     */
    private static final ImmutableMap<String, String> COLUMNS = getColumnsForVersion(24);

    private static final ImmutableMap<String, String> INDICES = getIndexesForVersion(24);
    
    private static final ImmutableList<DBConstraint> CONSTRAINTS = getConstraintsForVersion(
            24);

    /**
     * Resolves names from all three versioned classes through inheritance.
     */
    public static class ColumnNames extends ColumnNames_V17 { }
    
    private static class ColumnNames_V1 {
        public static final String ASIN = "asin";
        public static final String SEASON_OFFER_ASIN = "season_offer_asin";
        public static final String CONTENT_TYPE = "contenttype";
        public static final String TITLE = "title";
        public static final String IMAGE_URL = "image_url";
        public static final String HERO_IMAGE_URL = "hero_image_url";
        public static final String AMAZON_RATING = "amazon_rating";
        public static final String AMAZON_RATING_COUNT = "amazon_rating_count";
        public static final String IS_ADULT_CONTENT = "is_adult_content";
        public static final String RELEASE_DATE = "release_date";
        public static final String RUNTIME = "runtime";
        public static final String CREDITS_START_TIME = "credits_start_time";
        public static final String SYNOPSIS = "synopsis";
        public static final String EPISODE_NUMBER = "episode_number";
    }
    
    private static class ColumnNames_V4 extends ColumnNames_V1 {
        public static final String MPAA_RATING = "mpaa_rating";
        public static final String DIRECTORS = "directors";
    }
    
    private static class ColumnNames_V17 extends ColumnNames_V4 {
        public static final String IMAGE_URL_16x9 = "image_url_16x9";
        public static final String HAS_CAPTIONS = "has_captions";
        public static final String AMR_RATING = "amr_rating";
    }

    private static class IndexNames_V1 {
        public static final String SEASON_ASIN = "season_asin_index";
    }
    
    /**
     * Gives getIndexesForVersion its index name through the V1 class.
     */
    private static class IndexNames extends IndexNames_V1 { }
    
    public static ImmutableMap<String, String> getColumnsForVersion(int version) {
        // season_offer_asin, image_url, hero_image_url and episode_number carry no not null, so
        // rows may leave them empty. Every other base column is required.
        ImmutableMap.Builder<String, String> builder = (new ImmutableMap.Builder<String, String>())
            .put(ColumnNames.ASIN, "TEXT PRIMARY KEY")
            .put(ColumnNames.SEASON_OFFER_ASIN, "TEXT")
            .put(ColumnNames.CONTENT_TYPE, "TEXT not null")
            .put(ColumnNames.TITLE, "TEXT not null")
            .put(ColumnNames.IMAGE_URL, "TEXT")
            .put(ColumnNames.HERO_IMAGE_URL, "TEXT")
            .put(ColumnNames.AMAZON_RATING, "INTEGER not null")
            .put(ColumnNames.AMAZON_RATING_COUNT, "INTEGER not null")
            .put(ColumnNames.IS_ADULT_CONTENT, "INTEGER not null")
            .put(ColumnNames.RELEASE_DATE, "INTEGER not null")
            .put(ColumnNames.RUNTIME, "INTEGER not null")
            .put(ColumnNames.CREDITS_START_TIME, "INTEGER  not null")
            .put(ColumnNames.SYNOPSIS, "TEXT not null")
            .put(ColumnNames.EPISODE_NUMBER, "INTEGER");
        
        // Below 4 gives the fourteen base columns. Versions 4 to 16 add mpaa_rating and directors
        // for sixteen, and 17 and above add three more for nineteen.
        if (version < 4) {
            return builder.build();
        }
        
        // Both columns added at version 4 are not null and have no default.
        builder.put(ColumnNames.MPAA_RATING, "TEXT not null")
            .put(ColumnNames.DIRECTORS, "TEXT not null");
        
        if (version < 17) {
            return builder.build();
        }
        
        // on versions >= 17, support 16x9 image version and has captions and amr rating
        builder.put(ColumnNames.IMAGE_URL_16x9, "TEXT")
            .put(ColumnNames.HAS_CAPTIONS, "INTEGER not null DEFAULT '0'")
            .put(ColumnNames.AMR_RATING, "TEXT");
        
        return builder.build();
    }

    /**
     * Reading Constraints starts that nested class's initialization, which builds the foreign key
     * when it is first used. Field order in the outer class therefore cannot leave it null. The
     * version is ignored.
     */
    @SuppressWarnings("synthetic-access")
    public static ImmutableList<DBConstraint> getConstraintsForVersion(int version) {
        ImmutableList.Builder<DBConstraint> builder = (new ImmutableList.Builder<DBConstraint>())
            .add(Constraints.SEASON_ASIN_FOREIGN_KEY);
        return builder.build();
    }
    
    /**
     * Every version gets one index, season_asin_index, whose column list is "(season_offer_asin)".
     */
    public static ImmutableMap<String, String> getIndexesForVersion(int version) {
        ImmutableMap.Builder<String, String> builder = (new ImmutableMap.Builder<String, String>())
            .put(IndexNames.SEASON_ASIN, String.format("(%s)", ColumnNames.SEASON_OFFER_ASIN));
        return builder.build();
    }
    
    private static class Constraints_V1 {
        /**
         * Ties season_offer_asin to the season_offer table.
         */
        public static final DBConstraint SEASON_ASIN_FOREIGN_KEY =
                new ForeignKeyConstraint(ColumnNames.SEASON_OFFER_ASIN, SeasonOffersTable.TABLE_NAME);
    }  
    
    /**
     * Holds no members of its own. It exposes the V1 foreign key under the name that
     * getConstraintsForVersion reads.
     */
    private static class Constraints extends Constraints_V1 { }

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
