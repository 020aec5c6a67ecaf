package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.ForeignKeyConstraint;
import com.amazon.avod.db.UniquenessConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * This table holds the downloads data.
 */
public class DownloadsTable implements DBTable {

    public static final String TABLE_NAME = "download";

    /**
     * This is the schema for version 24, matching the last registered upgrade step (23 to 24).
     * Raise all three version numbers together when the schema moves.
     */
    private static final ImmutableMap<String, String> COLUMNS = getColumnsForVersion(24);

    private static final ImmutableMap<String, String> INDICES = getIndexesForVersion(24);

    private static final ImmutableList<DBConstraint> CONSTRAINTS = getConstraintsForVersion(24);

    /**
     * Holds the column names used in the download table for the first download database version.
     */
    private static class ColumnNames_V1 {
        /** This will never be null.  */
        public static final String ASIN = "offer_asin";

        /** This will never be null. */
        public static final String USER_ID = "user_id";

        /** The type of download to perform. */
        public static final String DOWNLOAD_TYPE = "download_type";

        /** What state the download was in. */
        public static final String DOWNLOAD_STATE = "download_state";

        /** What error code the download exited with. */
        public static final String DOWNLOAD_ERROR_CODE = "download_error_code";

        /** The QoS session ID associated with this download. */
        public static final String DOWNLOAD_SESSION_ID = "qos_session_id";

        /** The media quality of this download. */
        public static final String MEDIA_QUALITY = "media_quality";

        /** What audio format this download should be in.*/
        public static final String AUDIO_FORMAT = "audio_format";

        /** What audio tracks this download should be in.*/
        public static final String AUDIO_TRACK_IDS = "audio_track_ids";

        /** The time (in ms since epoch) when the download record is to be deleted. */
        @Deprecated
        public static final String EXPIRY_MS = "expiry_ms";

        /** The relative likelihood of this download moving from a queued state to an executing state. */
        public static final String QUEUE_PRIORITY = "queue_priority";

        /** The time (in ms since epoch) when download executions were initially scheduled */
        public static final String QUEUE_TIME = "queue_time";

        /** The type of the storage path. */
        public static final String STORAGE_PATH_TYPE = "storage_path_type";

        /** The location where the content is placed. */
        public static final String STORAGE_PATH = "storage_path";

        /** The percentage of the download that has completed */
        public static final String PERCENT = "percent_downloaded";

        /** Whether this download is ready to display to the customer or not */
        public static final String PROGRESS_MILESTONE = "is_ready_to_watch";

        /** Length of downloaded content minus audio/subtitles.
         *  Can be null before we have downloaded even the smallest piece. */
        public static final String ACTUAL_RUNTIME_MS = "actual_runtime_ms";

        /** The URL of the manifest, null if we do not have it yet*/
        public static final String DOWNLOAD_MANIFEST_URL = "manifest_url";

        /** The name of the drm asset for this download */
        public static final String DRM_ASSET_ID = "drm_asset_id";

        /** The file size of the download in kb*/
        public static final String FILE_SIZE_BYTES = "file_size_kb";

        /** Time of the last retry attempt that occurred (in ms since epoch)**/
        public static final String LAST_RETRY_TIME_MS = "last_retry_time_ms";
    }

    /**
     * Holds the column names added in version 2 of the downloads database.
     */
    private static class ColumnNames_V2 extends ColumnNames_V1 {
        /** The UID of the process that requested the download. For ownership purposes. */
        @Deprecated
        public static final String OWNING_APP_UID = "owning_app_uid";
    }

    /**
     * Holds the column names added in version 3 of the downloads database.
     */
    private static class ColumnNames_V3 extends ColumnNames_V2 {
        /** The application specific ID provided by the owning application. Could be null.
         *  Null means the application never provided one for the download. */
        public static final String OWNING_APP_SPECIFIC_ID = "owning_app_specific_id";
    }

    /**
     * Holds the column names added in version 5 of the downloads database.
     */
    private static class ColumnNames_V5 extends ColumnNames_V3 {
        /** The visibility of the download. */
        public static final String VISIBILITY = "visibility";
    }

    /**
     * Holds the column names added in version 6 of the downloads database.
     */
    private static class ColumnNames_V6 extends ColumnNames_V5 {
        /** The number of milliseconds that this download has been in an active execution state */
        public static final String EXECUTION_ACTIVE_DURATION_MS = "execution_active_duration_ms";

        /** The number of milliseconds that this download has been in an inactive execution state */
        public static final String EXECUTION_INACTIVE_DURATION_MS = "execution_inactive_duration_ms";

        /** The number of milliseconds that this download has been in a disabled execution state */
        public static final String EXECUTION_DISABLED_DURATION_MS = "execution_disabled_duration_ms";

        /** The number of milliseconds that this download has been in a queued state without execution */
        public static final String QUEUED_DURATION_MS = "queued_duration_ms";

        /** The timestamp of the most recent change to an executing state */
        public static final String EXECUTION_TIMESTAMP_MS = "execution_timestamp_ms";

        /** The timestamp of the most recent change to a queued state */
        public static final String QUEUED_TIMESTAMP_MS = "queued_timestamp_ms";
    }

    /**
     * Holds the column names added in version 7 of the downloads database.
     */
    private static class ColumnNames_V7 extends ColumnNames_V6 {
        /** The package name of the app that requested the download. For ownership purposes. */
        public static final String OWNING_APP_PACKAGE_NAME = "owning_app_package_name";
    }

    /**
     * Holds the column names added in version 12 of the downloads database.
     */
    private static class ColumnNames_V12 extends ColumnNames_V7 {
        /**
         * True if the download completion notification has been displayed for this download in the
         * past.
         */
        public static final String HAS_NOTIFIED_COMPLETION = "has_notified_completion";
    }

    /**
     * Holds the column names added in version 13 of the downloads database.
     */
    private static class ColumnNames_V13 extends ColumnNames_V12 {
        /** Audio track metadata for the download, as JSON. */
        public static final String AUDIO_TRACK_METADATA_JSON = "audio_track_metadata_json";
    }

    /**
     * Holds the column names added in version 15 of the downloads database.
     */
    private static class ColumnNames_V15 extends ColumnNames_V13 {
        /** The current retry attempt for the current consecutive range of retry attempts or null if no retry happened thus far */
        public static final String CURRENT_CONSECUTIVE_RETRY_ATTEMPT = "current_consecutive_retry_attempt";
    }

    /**
     * Holds the column names added in version 16 of the downloads database.
     */
    private static class ColumnNames_V16 extends ColumnNames_V15 {
        /**
         * Which store this download belongs to (internal, external, etc)
         */
        public static final String DOWNLOAD_STORE_TYPE = "download_store_type";
    }

    /**
     * Holds the column names added in version 18 of the downloads database.
     */
    private static class ColumnNames_V18 extends ColumnNames_V16 {
        /**
         * Relative path of the current directory from the specified download
         * store
         */
        public static final String RELATIVE_STORAGE_PATH = "relative_storage_path";
    }

    /**
     * Holds the column names added in version 20 of the downloads database.
     */
    private static class ColumnNames_V20 extends ColumnNames_V18 {
        /**
         * The furthest milestone this download reached.
         */
        public static final String FURTHEST_MILESTONE = "furthest_milestone";
    }

    /**
     * Holds the column names added in version 21 of the downloads database.
     */
    private static class ColumnNames_V21 extends ColumnNames_V20 {
        /**
         * The number of unexpected errors seen for this download since the last baseline
         * milestone.
         */
        public static final String UNEXPECTED_ERROR_COUNT_SINCE_BASELINE = "num_unexpected_errors_since_last_baseline";

        /**
         * The number of by design errors seen for this download since the last baseline
         * milestone.
         */
        public static final String BY_DESIGN_ERROR_COUNT_SINCE_BASELINE = "num_by_design_errors_since_last_baseline";

        /**
         * The number of unexpected errors seen for this download since completion.
         */
        public static final String UNEXPECTED_ERROR_COUNT_SINCE_MILESTONE = "num_unexpected_errors_since_completion";

        /**
         * The number of by design errors seen for this download since completion.
         */
        public static final String BY_DESIGN_ERROR_COUNT_SINCE_MILESTONE = "num_by_design_errors_since_completion";

        /**
         * The number of times the download was available without errors.
         */
        public static final String TIMES_AVAILABLE_WITHOUT_ERRORS = "num_times_available_without_errors";

        /**
         * The number of times the download was unavailable with unexpected errors.
         */
        public static final String TIMES_UNAVAILABLE_WITH_UNEXPECTED_ERRORS = "num_times_unavailable_with_unexpected_errors";

        /**
         * The number of times the download was unavailable with both unexpected and by-design
         * errors.
         */
        public static final String TIMES_UNAVAILABLE_WITH_UNEXPECTED_AND_BY_DESIGN_ERRORS = "num_times_unavailable_with_unexpected_and_by_design_errors";

        /**
         * The number of times the download was unavailable with by-design errors.
         */
        public static final String TIMES_UNAVAILABLE_WITH_BY_DESIGN_ERRORS = "num_times_unavailable_with_by_design_errors";
    }

    /**
     * Holds the column names added in version 23 of the downloads database.
     */
    private static class ColumnNames_V23 extends ColumnNames_V21 {
        /** Whether a download is automatic or not. Defaults to false **/
        public static final String IS_AUTO_DOWNLOAD = "is_auto_download";

        /** Whether a download has been marked as fully watched by the customer or not. Defaults
         * to false **/
        public static final String IS_FULLY_WATCHED = "is_fully_watched";
    }

    /**
     * Holds the column names added in version 24 of the downloads database.
     */
    private static class ColumnNames_V24 extends ColumnNames_V23 {
        /** The profile id associated with the download.
         * Can be null */
        public static final String PROFILE_ID = "profile_id";
    }

    /**
     * Each ColumnNames_Vn extends the one before, so this alias exposes every column constant ever
     * defined. That includes OWNING_APP_UID, which is only in the schema for versions 2 to 8.
     */
    public static class ColumnNames extends ColumnNames_V24 {
        // Marker class that will point to the current version
    }

    /**
     * The index name is kept apart from the column names so that index versions can change on
     * their own.
     */
    private static class IndexNames_V1 {
        /** The ASIN index name. */
        public static final String ASIN = "downloads_asin_index";
    }

    private static class IndexNames extends IndexNames_V1 {
        // Marker class that will point to the current version
    }

    /**
     * REPLACE on (offer_asin, user_id) means inserting a second row for the same ASIN and user
     * replaces the existing row, leaving at most one row per pair. The foreign key targets are
     * given as the literal table names "title_offer" and "drm".
     */
    private static class Constraints_V1 {
        /** The ASIN and customer ID are unique as a key. */
        public static final DBConstraint SECONDARY_KEY_CONSTRAINT =
                new UniquenessConstraint(ImmutableList.of(ColumnNames.ASIN, ColumnNames.USER_ID), "REPLACE");

        /** Foreign key for the offer ASIN -> title_offer table. */
        public static final DBConstraint OFFER_ASIN_FOREIGN_KEY =
                new ForeignKeyConstraint(ColumnNames.ASIN, "title_offer");

        /** Foreign key for the drm table asset id */
        public static final DBConstraint DRM_FOREIGN_KEY =
                new ForeignKeyConstraint(ColumnNames.DRM_ASSET_ID, "drm");
    }

    private static class Constraints extends Constraints_V1 {
        // Marker class that will point to the current version
    }

    /**
     * @param version The database version to create columns for.
     * @return The map of columns for a given version.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(final int version)
    {
        // Builds the column map for a given schema version. Each column is present from the
        // version in its condition onward. Version 1 has 22 columns, version 24 has 48, and
        // version 8 has owning_app_uid while version 9 does not. Versions 4, 8 to 11, 14, 17, 19
        // and 22 add no columns to this table.
        final ImmutableMap.Builder<String, String> builder =
                new ImmutableMap.Builder<String, String>();
        // ImmutableMap keeps insertion order, so the column order follows the order of the put
        // calls. Putting the same name twice makes build throw IllegalArgumentException.
        builder
            .put("_id", "INTEGER PRIMARY KEY")
            .put(ColumnNames.ASIN, "TEXT not null")
            .put(ColumnNames.USER_ID, "TEXT not null")
            .put(ColumnNames.DOWNLOAD_TYPE, "TEXT not null")
            .put(ColumnNames.DOWNLOAD_STATE, "TEXT not null")
            .put(ColumnNames.DOWNLOAD_ERROR_CODE, "TEXT")
            .put(ColumnNames.DOWNLOAD_SESSION_ID, "TEXT")
            .put(ColumnNames.MEDIA_QUALITY, "TEXT not null")
            .put(ColumnNames.AUDIO_FORMAT, "TEXT not null")
            .put(ColumnNames.AUDIO_TRACK_IDS, "TEXT not null")
            .put(ColumnNames.EXPIRY_MS, "INTEGER")
            .put(ColumnNames.QUEUE_PRIORITY, "INTEGER not null")
            .put(ColumnNames.QUEUE_TIME, "INTEGER not null")
            .put(ColumnNames.STORAGE_PATH_TYPE, "TEXT not null")
            .put(ColumnNames.STORAGE_PATH, "TEXT not null")
            .put(ColumnNames.FILE_SIZE_BYTES, "INTEGER not null")
            .put(ColumnNames.PERCENT, "INTEGER not null")
            .put(ColumnNames.PROGRESS_MILESTONE, "INTEGER not null")
            .put(ColumnNames.ACTUAL_RUNTIME_MS, "INTEGER")
            .put(ColumnNames.DOWNLOAD_MANIFEST_URL, "TEXT")
            .put(ColumnNames.LAST_RETRY_TIME_MS, "INTEGER")
            .put(ColumnNames.DRM_ASSET_ID, "TEXT")
        ;
        // This is the only column bounded above: it exists for versions 2 through 8 and is left
        // out from version 9 on, even though its constant remains.
        if (version >= 2 && version < 9) {
            builder.put(ColumnNames.OWNING_APP_UID, "INTEGER not null");
        }
        if (version >= 3) {
            builder.put(ColumnNames.OWNING_APP_SPECIFIC_ID, "TEXT");
        }
        if (version >= 5) {
            builder.put(ColumnNames.VISIBILITY, "TEXT not null");
        }
        if (version >= 6) {
            builder
                .put(ColumnNames.EXECUTION_ACTIVE_DURATION_MS, "INTEGER not null")
                .put(ColumnNames.EXECUTION_INACTIVE_DURATION_MS, "INTEGER not null")
                .put(ColumnNames.EXECUTION_DISABLED_DURATION_MS, "INTEGER not null")
                .put(ColumnNames.QUEUED_DURATION_MS, "INTEGER not null")
                .put(ColumnNames.EXECUTION_TIMESTAMP_MS, "INTEGER")
                .put(ColumnNames.QUEUED_TIMESTAMP_MS, "INTEGER");
        }
        if (version >= 7) {
            builder.put(ColumnNames.OWNING_APP_PACKAGE_NAME, "TEXT not null");
        }
        if (version >= 12) {
            builder.put(ColumnNames.HAS_NOTIFIED_COMPLETION, "INTEGER not null");
        }
        if (version >= 13) {
            builder.put(ColumnNames.AUDIO_TRACK_METADATA_JSON, "TEXT");
        }
        if (version >= 15) {
            // Null means no retry has happened yet in the current run of consecutive retries.
            builder.put(ColumnNames.CURRENT_CONSECUTIVE_RETRY_ATTEMPT, "INTEGER DEFAULT null");
        }
        if (version >= 16) {
            // Old downloads may not have this information stored, so we default it to an empty string
            builder.put(ColumnNames.DOWNLOAD_STORE_TYPE, "TEXT not null DEFAULT ''");
        }
        if (version >= 18) {
            // Old downloads may have a null relative path.
            builder.put(ColumnNames.RELATIVE_STORAGE_PATH, "TEXT");
        }
        if (version >= 20) {
            // DEFAULT 0 gives rows that existed before version 20 a value, which the NOT NULL rule
            // requires.
            builder.put(ColumnNames.FURTHEST_MILESTONE, "INTEGER not null DEFAULT 0");
        }
        // All eight counters start at 0 for existing rows and must never be null.
        if (version >= 21) {
            builder.put(ColumnNames.UNEXPECTED_ERROR_COUNT_SINCE_BASELINE, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.BY_DESIGN_ERROR_COUNT_SINCE_BASELINE, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.UNEXPECTED_ERROR_COUNT_SINCE_MILESTONE, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.BY_DESIGN_ERROR_COUNT_SINCE_MILESTONE, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.TIMES_AVAILABLE_WITHOUT_ERRORS, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.TIMES_UNAVAILABLE_WITH_UNEXPECTED_ERRORS, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.TIMES_UNAVAILABLE_WITH_UNEXPECTED_AND_BY_DESIGN_ERRORS, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.TIMES_UNAVAILABLE_WITH_BY_DESIGN_ERRORS, "INTEGER not null DEFAULT 0");
        }
        // SQLite has no boolean type, so these flags are stored as INTEGER 0 or 1. The default 0
        // means false for rows created before version 23.
        if (version >= 23) {
            builder.put(ColumnNames.IS_AUTO_DOWNLOAD, "INTEGER not null DEFAULT 0");
            builder.put(ColumnNames.IS_FULLY_WATCHED, "INTEGER not null DEFAULT 0");
        }
        if (version >= 24) {
            // This column may be null, and rows from before version 24 start with null.
            builder.put(ColumnNames.PROFILE_ID, "TEXT");
        }
        return builder.build();
    }

    /**
     * @param version The database version to create constraints for.
     * @return The list of constraints for a given version.
     */
    public static ImmutableList<DBConstraint> getConstraintsForVersion(final int version)
    {
        // The same three constraints apply to every version; the version argument is not read.
        final ImmutableList.Builder<DBConstraint> builder = ImmutableList.builder();
        builder
            .add(Constraints.SECONDARY_KEY_CONSTRAINT)
            .add(Constraints.OFFER_ASIN_FOREIGN_KEY)
            .add(Constraints.DRM_FOREIGN_KEY);
        return builder.build();
    }

    /**
     * @param version The database version to create indices for.
     * @return The map of indices for a given version.
     */
    public static ImmutableMap<String, String> getIndexesForVersion(final int version) {
        final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>();
        // The index definition formats to "(offer_asin)". ColumnNames_V1.ASIN holds the same value
        // as ColumnNames.ASIN.
        builder.put(IndexNames.ASIN, String.format("(%s)", ColumnNames_V1.ASIN));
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
