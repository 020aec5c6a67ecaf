/*
 * Declares the audio_language_asset table, which links each downloaded audio track asset to an
 * ASIN row of asin_primary. Column names come from the nested metadata class, whose _ID comes from
 * Android's BaseColumns. One table object is built on the first getInstance call through a holder
 * class.
 */
package com.amazon.avod.db;

import android.provider.BaseColumns;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * This class represents the database table used for associate asins with their downloaded
 * multiaudio assets.
 */
public class AudioLanguageAssetTable implements DBTable {
    /** Table name to store audio language asset metadata information. */
    public static final String TABLE_NAME = "audio_language_asset";
    /**
     * ASIN must match an asin value in asin_primary, and the reference declares ON DELETE CASCADE,
     * so removing a title row also removes its asset rows when SQLite enforces foreign keys;
     * ASSET_KEY is unique, so each asset appears only once.
     */
    private static ImmutableMap<String, String> COLUMNS = new ImmutableMap.Builder<String, String>()
            .put(AudioLanguageAssetMetadata._ID, "INTEGER PRIMARY KEY")
            .put(AudioLanguageAssetMetadata.ASIN, String.format("TEXT NOT NULL REFERENCES %s (%s) ON DELETE CASCADE",
                            ASINTable.TABLE_NAME, "asin"))
            .put(AudioLanguageAssetMetadata.ASSET_KEY, "TEXT UNIQUE NOT NULL")
            .put(AudioLanguageAssetMetadata.LANGUAGE_CODE, "TEXT NOT NULL")
            .put(AudioLanguageAssetMetadata.AUDIO_FORMAT, "TEXT NOT NULL")
            .put(AudioLanguageAssetMetadata.DISPLAY_NAME, "TEXT NOT NULL")
            .put(AudioLanguageAssetMetadata.TRACK_TYPE, "TEXT NOT NULL")
            .put(AudioLanguageAssetMetadata.TRACK_NAME, "TEXT NOT NULL")
            .build();

    /**
     * Indexes the asin column, which is the foreign-key side used to find a title's assets.
     */
    private static ImmutableMap<String, String> INDEXES = new ImmutableMap.Builder<String, String>()
            .put(AudioLanguageAssetMetadata.ASIN, "(asin)")
            .build();

    /**
     * The JVM initializes this holder once, on the first read in getInstance, so no explicit
     * locking is needed.
     */
    private static class SingletonHolder {
        public static final AudioLanguageAssetTable INSTANCE = new AudioLanguageAssetTable();
    }

    public static AudioLanguageAssetTable getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public String getCleanUpWhereClause() {
        return null;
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
        return INDEXES;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * These constants are the stored column names, and the column and index maps above refer to
     * them.
     */
    public static final class AudioLanguageAssetMetadata implements BaseColumns {
        public static final String ASIN = "asin";
        public static final String ASSET_KEY = "asset_key";
        public static final String LANGUAGE_CODE = "lanugage_code";
        public static final String AUDIO_FORMAT = "audio_format";
        public static final String DISPLAY_NAME = "display_name";
        public static final String TRACK_TYPE = "track_type";
        public static final String TRACK_NAME = "track_name";
    }
}
