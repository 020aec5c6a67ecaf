/*
 * Declares the bookmark_cache table, which holds a timecode and a last-update value per user, ASIN
 * and timecode type before the content is downloaded. The three identifying columns form a
 * secondary key used for both a uniqueness constraint and an index. The single table object is
 * made lazily under a class lock.
 */
package com.amazon.avod.db;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * There is a need of storing the bookmark info before the content is being downloaded.
 * This table stores those values.
 */
public class BookmarkCacheTable implements DBTable {
    public static final String TABLE_NAME = "bookmark_cache";

    private static BookmarkCacheTable mInstance;

    private static final ImmutableMap<String, String> COLUMNS = ImmutableMap.<String, String>builder()
            .put(ColumnNames._ID, "INTEGER PRIMARY KEY")
            .put(ColumnNames.USER_ID, "TEXT NOT NULL")
            .put(ColumnNames.ASIN, "TEXT NOT NULL")
            .put(ColumnNames.TIMECODE_TYPE, "TEXT NOT NULL")
            .put(ColumnNames.TIMECODE, "INTEGER")
            .put(ColumnNames.LAST_UPDATE, "INTEGER")
            .build();

    /**
     * Column order here sets the order in both the constraint and the index.
     */
    private static final ImmutableList<String> SECONDARY_KEY = ImmutableList.of(
            ColumnNames.USER_ID, ColumnNames.ASIN, ColumnNames.TIMECODE_TYPE);
    /**
     * Wraps the three key columns in a UniquenessConstraint, with REPLACE as its conflict setting.
     */
    private static final DBConstraint SECONDARY_KEY_CONSTRAINT =
            new UniquenessConstraint(SECONDARY_KEY, "REPLACE");
    private static final ImmutableList<DBConstraint> CONSTRAINTS
            = ImmutableList.of(SECONDARY_KEY_CONSTRAINT);

    private static final ImmutableMap<String, String> INDICES =
            ImmutableMap.<String, String>builder()
                .put("bookmark_cache_by_secondary_key", "(" + Joiner.on(",").join(SECONDARY_KEY) + ")")
                .build();

    public static class ColumnNames {
        public static final String _ID = "_id";
        public static final String USER_ID = "user_id";
        public static final String ASIN = "asin";
        public static final String TIMECODE_TYPE = "timecode_type";
        public static final String TIMECODE = "timecode";
        public static final String LAST_UPDATE = "last_update";
    }

    private BookmarkCacheTable() { }

    public static BookmarkCacheTable getInstance() {
        // Locks on the class so that concurrent first callers create only one table object.
        synchronized (BookmarkCacheTable.class) {
            if (mInstance == null) {
                mInstance = new BookmarkCacheTable();
            }

            return mInstance;
        }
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
        // Null means no cleanup condition is offered for this table.
        return null;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
