/*
 * Describes the events table schema through a lazily created singleton. It gives the column names
 * with their SQL types, four single-column indexes, no constraints and a null cleanup clause.
 * Event fields map onto these columns; the tag is stored in the column named "ASIN".
 */
package com.amazon.avod.events.db;

import android.provider.BaseColumns;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class EventsTable implements DBTable {
    public static final String TABLE_NAME = "events";

    public static final String NAME = "Name";
    /**
     * The constant is called TAG, but the column it names in the schema is "ASIN".
     */
    public static final String TAG = "ASIN";
    public static final String TYPE = "Type";
    public static final String SESSION_ID = "SessionId";
    public static final String PRIORITY = "Priority";
    public static final String BODY = "Body";
    public static final String TIMESTAMP = "Timestamp";
    public static final String RETRYCOUNT = "RetryCount";
    public static final String PROCESSED = "Processed";

    /**
     * ImmutableMap keeps insertion order, so the columns come out in this order. _ID is the
     * integer primary key.
     */
    private static final ImmutableMap<String, String> COLUMNS
        = ImmutableMap.<String, String>builder()
            .put(BaseColumns._ID, "INTEGER PRIMARY KEY")
            .put(TAG, "STRING")
            .put(NAME, "STRING")
            .put(TYPE, "STRING")
            .put(SESSION_ID, "STRING")
            .put(PRIORITY, "INTEGER")
            .put(BODY, "STRING")
            .put(TIMESTAMP, "INTEGER")
            .put(RETRYCOUNT, "INTEGER")
            .put(PROCESSED, "INTEGER")
            .build();

    /**
     * Keyed by column name; each value is a one-column list in parentheses, so TYPE maps to
     * "(Type)".
     */
    private static final ImmutableMap<String, String> INDICES
        = ImmutableMap.<String, String>builder()
            .put(TAG, String.format("(%s)", TAG))
            .put(TYPE, String.format("(%s)", TYPE))
            .put(PRIORITY, String.format("(%s)", PRIORITY))
            .put(PROCESSED, String.format("(%s)", PROCESSED))
            .build();

    private static EventsTable instance;

    /**
     * Locks on the class, so concurrent first calls still create only one instance.
     */
    public static EventsTable getInstance() {
        synchronized (EventsTable.class) {
            if (instance == null) {
                instance = new EventsTable();
            }
            return instance;
        }
    }

    @Override
    public String getCleanUpWhereClause() {
        // Returns null: this table gives no cleanup where clause.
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
        return INDICES;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private EventsTable() {
    }
}
