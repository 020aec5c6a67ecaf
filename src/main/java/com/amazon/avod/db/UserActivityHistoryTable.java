/*
 * Describes the schema of the playbackHistory table as data: column names mapped to SQLite type
 * strings, one index entry and no constraints. These are handed out through the DBTable getters of
 * a single lazily created instance. The column map is fixed once at class load by building the
 * version 14 layout. Each schema version from 11 upward keeps the columns of the versions below it
 * and adds its own. The public name constants are the keys other code can use to read and write
 * these columns.
 */
package com.amazon.avod.db;

import android.provider.BaseColumns;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Table for tracking the user's activity history for video titles.
 */
public class UserActivityHistoryTable implements DBTable {
    public static final String TABLE_NAME = "playbackHistory";
    /**
     * TEXT and INTEGER are compile-time constants, so the COLUMNS initializer can use them through
     * getColumnsForVersion no matter where they are declared.
     */
    private static final String TEXT = "TEXT";
    private static final String INTEGER = "INTEGER";

    public static final String ASIN = "asin";
    public static final String TITLE = "title";
    public static final String IMAGE_URL = "image_url";
    public static final String HERO_IMAGE_URL = "hero_image_url";
    public static final String LAST_PLAYED_FRAME_IMAGE_URL = "last_played_frame_image_url";
    public static final String LAST_ACCESSED = "lastAccessed";
    public static final String CONTENTTYPE = "contenttype";
    public static final String SERIES_TITLE = "seriestitle";
    public static final String SEASON_ASIN = "season_asin";
    public static final String SEASON_TITLE = "seasontitle";
    public static final String USER_ID = "user_id";
    public static final String RELATED_ASINS = "related_asins";
    public static final String SUPPORTS_EXPLORE = "supports_explore";
    public static final String EPISODE_NUMBER = "episodeNumber";
    public static final String SEASON_NUMBER = "seasonNumber";
    public static final String EXTERNAL_CARD_PRIMARY_TEXT = "ec_primary_text";
    public static final String EXTERNAL_CARD_SECONDARY_TEXT = "ec_secondary_text";
    public static final String EXTERNAL_CARD_CONTINUE_WATCHING_TEXT = "ec_continue_watching_text";
    public static final String EXTERNAL_CARD_START_WATCHING_TEXT = "ec_start_watching_text";
    public static final String EXTERNAL_CARD_GO_TO_DETAIL_TEXT = "ec_go_to_detail_text";
    public static final String MPAA_RATING = "regulatoryrating";
    public static final String HAS_CLOSED_CAPTIONS = "has_closed_captions";
    public static final String IS_ADULT_CONTENT = "is_adult_content";
    public static final String WATCHED_POSITION = "watched_position";
    public static final String CREDITS_START_TIME = "credits_start_time_millis";
    public static final String RUNTIME = "runtime";
    public static final String RELEASE_DATE = "release_date";
    public static final String SHOW_IN_LAUNCHER = "show_in_launcher";
    public static final String NEXT_UP_TITLE_ID = "next_up_title_id";
    public static final String CONTENT_PLAYABLE = "content_playable";
    public static final String SEASON_HERO_URL = "season_hero_image_url";
    public static final String VIDEO_MATERIAL_TYPE = "video_material_type";

    private UserActivityHistoryTable() { }

    /**
     * Built once at class load. Version 14 is the highest version getColumnsForVersion tells
     * apart, so this map holds every column: 16 base, 9 from version 12, 7 from version 13 and 1
     * from version 14, for 33 in total.
     */
    private static final ImmutableMap<String, String> COLUMNS = getColumnsForVersion(14);
    /**
     * Single entry keyed ASIN whose value is the parenthesized column list (ASIN). SQLite matches
     * identifiers without regard to case, so this names the asin column.
     */
    private static final ImmutableMap<String, String> INDICES = new ImmutableMap.Builder<String, String>()
            .put("ASIN", "(ASIN)")
            .build();

    private static UserActivityHistoryTable instance;

    /**
     * Starts from the columns every supported version has and appends each later block once
     * version reaches it, so version 12 gives 25 columns and version 13 gives 32. A version below
     * 11, such as 10, makes checkArgument throw IllegalArgumentException. ImmutableMap.Builder
     * rejects a duplicate key when build runs, so putting an existing name again would make class
     * loading fail through the COLUMNS initializer.
     */
    private static ImmutableMap<String, String> getColumnsForVersion(final int version) {
        Preconditions.checkArgument(version >= 11,
            "Only supported for version 11 and greater. Version %s not supported",
            version);

        final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>()
                .put(BaseColumns._ID, "INTEGER PRIMARY KEY")
                .put(ASIN, TEXT)
                .put(TITLE, TEXT)
                .put(IMAGE_URL, TEXT)
                .put(HERO_IMAGE_URL, TEXT)
                .put(LAST_PLAYED_FRAME_IMAGE_URL, TEXT)
                .put(LAST_ACCESSED, INTEGER)
                .put(CONTENTTYPE, TEXT)
                .put(SEASON_ASIN, TEXT)
                .put(SERIES_TITLE, TEXT)
                .put(USER_ID, TEXT)
                .put(RELATED_ASINS, TEXT)
                .put(SUPPORTS_EXPLORE, INTEGER)
                .put(IS_ADULT_CONTENT, INTEGER)
                .put(SEASON_TITLE, TEXT)
                .put(SEASON_HERO_URL, TEXT);

        if (version >= 12) {
            builder.put(EPISODE_NUMBER, INTEGER)
                    .put(SEASON_NUMBER, INTEGER)
                    .put(WATCHED_POSITION, INTEGER)
                    .put(RUNTIME, INTEGER)
                    .put(CREDITS_START_TIME, INTEGER)
                    .put(RELEASE_DATE,  INTEGER)
                    .put(SHOW_IN_LAUNCHER, INTEGER)
                    .put(MPAA_RATING, TEXT)
                    .put(HAS_CLOSED_CAPTIONS, INTEGER);
        }

        if (version >= 13) {
            // The DEFAULT 1 clause travels inside the type string, so a row that omits
            // content_playable gets 1.
            builder.put(CONTENT_PLAYABLE, INTEGER + " DEFAULT 1")
                    .put(EXTERNAL_CARD_PRIMARY_TEXT, TEXT)
                    .put(EXTERNAL_CARD_SECONDARY_TEXT, TEXT)
                    .put(EXTERNAL_CARD_CONTINUE_WATCHING_TEXT, TEXT)
                    .put(EXTERNAL_CARD_START_WATCHING_TEXT, TEXT)
                    .put(EXTERNAL_CARD_GO_TO_DETAIL_TEXT, TEXT)
                    .put(VIDEO_MATERIAL_TYPE, TEXT);
        }

        if (version >= 14) {
            builder.put(NEXT_UP_TITLE_ID, TEXT);
        }

        return builder.build();
    }

    /**
     * @return singleton instance of this class.
     */
    public static UserActivityHistoryTable getInstance() {
        // Locking on the class object makes the null check and the assignment one step, so
        // concurrent first callers all receive the same instance.
        synchronized (UserActivityHistoryTable.class) {
            if (instance == null) {
                instance = new UserActivityHistoryTable();
            }
            return instance;
        }
    }

    @Override
    public String getCleanUpWhereClause() {
        return null;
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
        return ImmutableList.of();
    }

    @Override
    public ImmutableMap<String, String> getIndexes() {
        return INDICES;
    }
}
