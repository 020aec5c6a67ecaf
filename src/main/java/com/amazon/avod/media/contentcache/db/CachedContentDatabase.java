/*
 * Declares the content cache's database as a name, a schema version and a single table, and
 * declares that table as column definitions, two indexes, no table constraints and a null clean-up
 * filter. The constructor hands name, version and scope to the base class and then registers the
 * table. The table class only returns static, immutable definitions, so every instance describes
 * the same schema.
 */
package com.amazon.avod.media.contentcache.db;

import android.provider.BaseColumns;

import com.amazon.avod.db.ADatabaseInstance;
import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * The database of the content cache: one row a cached title, read and written by
 * {@link DBCachedContentPersistence}.
 */
class CachedContentDatabase extends ADatabaseInstance {
    /**
     * Passed to the base class together with the version; both are constants, so every instance
     * opens the same named database at version 1.
     */
    private static final String DATABASE_NAME = "cachedContent";
    /**
     * The first version of the schema; {@link CachedContentDatabaseUpgradeManager} has no steps.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Package-private, so only this package can build the database; the table is added right after
     * the base constructor has taken name, version and scope.
     */
    CachedContentDatabase() {
        super(DATABASE_NAME, DATABASE_VERSION, Scope.USER_PRIVATE);
        addTable(new CachedContentTable());
    }

    /**
     * Schema of the cached title rows. Booleans are stored as the text "true" or "false"; times
     * and positions as whole seconds.
     */
    static class CachedContentTable implements DBTable {
        /**
         * Static and package-visible, so code in this package can name the table in queries
         * without building a table object; it is also the value getTableName returns.
         */
        static final String TABLE_NAME = "cached_content_table";

        // @formatter:off
        private static final ImmutableMap<String, String> COLUMNS = ImmutableMap.<String, String>builder()
                .put(BaseColumns._ID,                "INTEGER primary key autoincrement")
                .put("title_id",                     "TEXT not null")
                .put("is_trailer",                   "TEXT")
                .put("start_position",               "INTEGER")
                .put("end_position",                 "INTEGER")
                .put("target_duration",              "INTEGER")
                .put("audio_format",                 "TEXT")
                .put("audio_track_ids",              "TEXT")
                .put("media_quality",                "TEXT")
                .put("content_type",                 "TEXT")
                .put("playback_token",               "TEXT")
                .put("encode_version",               "TEXT")
                .put("url",                          "TEXT")
                .put("session_id",                   "TEXT")
                .put("cdn",                          "TEXT")
                .put("urls_json",                    "TEXT")
                .put("audio_track_metadata_json",    "TEXT")
                .put("returned_title_rendition",     "TEXT")
                .put("failover_map",                 "TEXT")
                .put("priority",                     "INTEGER")
                .put("source",                       "TEXT")
                .put("initial_source",               "TEXT")
                .put("all_sources",                  "TEXT")
                .put("status",                       "TEXT")
                .put("retry_attempts",               "INTEGER")
                .put("filesize_kb",                  "INTEGER")
                .put("is_licensable",                "TEXT")
                .put("download_time_seconds",        "INTEGER")
                .put("is_deferrable",                "TEXT")
                .put("offline_keyid",                "TEXT")
                .build();
        // @formatter:on

        private static final ImmutableMap<String, String> INDICES = ImmutableMap.<String, String>builder()
                .put("CachedContentTitleId", "(title_id)")
                .put("CachedContentStatus", "(status)")
                .build();

        @Override
        public ImmutableMap<String, String> getColumns() {
            // Returns the one shared map. Guava's ImmutableMap keeps insertion order, so _ID comes
            // first as the autoincrement key, and title_id is the only other column declared not
            // null.
            return COLUMNS;
        }

        @Override
        public ImmutableList<DBConstraint> getConstraints() {
            // An empty list: the column definitions, that is the primary key and title_id being
            // not null, are the only rules the schema itself sets.
            return ImmutableList.of();
        }

        @Override
        public ImmutableMap<String, String> getIndexes() {
            // Records are looked up by title and by state.
            return INDICES;
        }

        @Override
        public String getCleanUpWhereClause() {
            // Clean-up removes every cached title.
            return null;
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }
    }
}
