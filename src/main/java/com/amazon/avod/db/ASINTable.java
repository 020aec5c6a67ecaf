/*
 * Declares the schema of the asin_primary table: one row per ASIN, with catalog metadata, download
 * and preview-download state, and store details. A static block fills the column and index maps
 * once at class load, so the getters return the same immutable maps to every caller. The single
 * table object is made lazily under a class lock, and the table supplies no constraints and no
 * cleanup clause.
 */
package com.amazon.avod.db;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * <p>
 * Table to store the ASIN table information.
 */
public class ASINTable implements DBTable {

    public static final String TABLE_NAME = "asin_primary";

    /**
     * Maps each column name to its SQL type definition; ImmutableMap keeps insertion order, and
     * the field is assigned only in the static block below.
     */
    private static ImmutableMap<String, String> COLUMNS;

    /**
     * Maps each index name to its parenthesized column list; it is also assigned in the static
     * block.
     */
    private static ImmutableMap<String, String> INDICES;

    /**
     * Singleton instance of the table.
     */
    private static ASINTable instance = null;

    /**
     * Private Constructor.
     */
    private ASINTable() {
    }

    /**
     * retrieve the singleton instance of the ASINTable.
     *
     * @return instance, created lazily under a class lock so that only one
     *         ASINTable is created.
     */
    public static ASINTable getInstance() {
        // Locking on the class makes the null check and the creation one step, so concurrent first
        // callers still get a single object; every later call takes the lock too.
        synchronized (ASINTable.class) {
            if (instance == null) {
                instance = new ASINTable();
            }

            return instance;
        }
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
    public String getCleanUpWhereClause() {
        // Null means no cleanup condition is offered for this table.
        return null;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    static {
        // The column list that will be contained in the ASIN Table.
        final ImmutableMap.Builder<String, String> columnsBuilder = new ImmutableMap.Builder<>();
        {
            // INTEGER PRIMARY KEY makes _id the alias of SQLite's row id.
            columnsBuilder.put("_id", "INTEGER PRIMARY KEY");
            // asin is unique and not null, which lets other tables, such as the audio language
            // asset table, reference rows by this column.
            columnsBuilder.put("asin", "TEXT unique not null");
            columnsBuilder.put("contenttype", "TEXT");
            columnsBuilder.put("runtime", "INTEGER");
            columnsBuilder.put("credits_start_time_millis", "INTEGER");
            columnsBuilder.put("title", "TEXT");
            columnsBuilder.put("seasontitle", "TEXT");
            columnsBuilder.put("seriestitle", "TEXT");
            columnsBuilder.put("season_asin", "TEXT");
            columnsBuilder.put("series_asin", "TEXT");
            columnsBuilder.put("season_number", "INTEGER");
            columnsBuilder.put("episode_number", "INTEGER");
            columnsBuilder.put("image_url", "TEXT");
            columnsBuilder.put("hero_image_url", "TEXT");
            columnsBuilder.put("order_date", "INTEGER");
            columnsBuilder.put("offertype", "STRING");
            columnsBuilder.put("is_content_available", "INTEGER");
            columnsBuilder.put("in_yvl", "INTEGER");
            columnsBuilder.put("watched", "INTEGER");
            columnsBuilder.put("watched_position", "INTEGER");

            // content download related fields
            columnsBuilder.put("content_file_path", "TEXT");
            // Download state fields; status is also indexed below, so lookups by status can use
            // that index.
            columnsBuilder.put("content_file_size", "INTEGER");
            columnsBuilder.put("status", "TEXT");
            columnsBuilder.put("percentage", "INTEGER");
            columnsBuilder.put("ready_to_watch", "INTEGER");
            columnsBuilder.put("priority", "INTEGER");
            columnsBuilder.put("download_error_code", "STRING");
            columnsBuilder.put("download_session_id", "STRING");
            columnsBuilder.put("download_bitrate", "INTEGER");

            // preview download related fields
            columnsBuilder.put("preview_file_path", "TEXT");
            // The preview fields mirror the content download fields under a preview_ prefix.
            columnsBuilder.put("preview_file_size", "INTEGER");
            columnsBuilder.put("preview_status", "TEXT");
            columnsBuilder.put("preview_percentage", "INTEGER");
            columnsBuilder.put("preview_priority", "INTEGER");
            columnsBuilder.put("preview_error_code", "STRING");
            columnsBuilder.put("preview_ready_to_watch", "INTEGER");
            columnsBuilder.put("preview_download_session_id", "STRING");

            // store item detail fields
            columnsBuilder.put("release_date", "INTEGER");
            columnsBuilder.put("synopsis", "TEXT");
            columnsBuilder.put("amazon_rating", "INTEGER");
            columnsBuilder.put("amazon_rating_count", "INTEGER");
            columnsBuilder.put("is_adult_content", "INTEGER");
            columnsBuilder.put("has_prime_ownership", "INTEGER");
            columnsBuilder.put("prime_offer_asin", "TEXT");
            columnsBuilder.put("prime_offer_end", "INTEGER");
            columnsBuilder.put("has_hd_offer", "INTEGER");
            columnsBuilder.put("has_prime_offer", "INTEGER");
        }
        // build() rejects duplicate keys, so repeating a column name above makes class
        // initialization fail.
        COLUMNS = columnsBuilder.build();

        // Each key names an index and each value is its column list; for example "asin" maps to
        // "(asin)".
        final ImmutableMap.Builder<String, String> ib = new ImmutableMap.Builder<>();
        {
            ib.put("contenttype", "(contenttype)");
            ib.put("asin", "(asin)");
            ib.put("status", "(status)");
        }
        INDICES = ib.build();
    }
}
