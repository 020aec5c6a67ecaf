/*
 * Describes the mediaEvent SQLite table through the DBTable contract: column names map to their
 * SQL type clauses, and index names map to their column lists. The table declares no constraints
 * and no clean-up clause. MediaEventsDatabase registers it alongside the media report table.
 */
package com.amazon.avod.media.events.dao;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.upgrade.SequentialUpgradeManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * The definition of a table to store events for later dispatch.
 */
public class MediaEventTable implements DBTable {

    /**
     * Package-private so other classes in this package can build queries from the same column
     * names the schema declares.
     */
    static final String SEQUENCE = "sequence";
    static final String APP_INSTANCE_ID = "appInstanceId";
    static final String TIMESTAMP = "timestamp";
    static final String TYPE = "type";
    static final String PAYLOAD = "payload";

    /**
     * Only appInstanceId may be null, which lets an event be stored before its app instance id is
     * known and filled in later through MediaEventDAO.backfillAppInstanceId.
     */
    private final ImmutableMap<String, String> mColumns = ImmutableMap.<String, String>builder()
            .put(SEQUENCE, "INTEGER NOT NULL")
            .put(APP_INSTANCE_ID, "TEXT")
            .put(TIMESTAMP, "INTEGER NOT NULL")
            .put(TYPE, "TEXT NOT NULL")
            .put(PAYLOAD, "TEXT NOT NULL")
            .build();

    /**
     * Each value is the parenthesised column list for its index, for example "(sequence)";
     * ImmutableMap.Builder.build() throws on a duplicate key, so index names must be distinct.
     */
    private final ImmutableMap<String, String> mIndexes = ImmutableMap.<String, String>builder()
            .put(SEQUENCE, '(' + SEQUENCE + ')')
            .put(APP_INSTANCE_ID, '(' + APP_INSTANCE_ID + ')')
            .put(TIMESTAMP, '(' + TIMESTAMP + ')')
            .build();

    @Override
    public String getTableName() {
        return "mediaEvent";
    }

    @Override
    public String getCleanUpWhereClause() {
        return null;
    }

    @Override
    public ImmutableMap<String, String> getColumns() {
        return mColumns;
    }

    @Override
    public ImmutableMap<String, String> getIndexes() {
        return mIndexes;
    }

    @Override
    public ImmutableList<DBConstraint> getConstraints() {
        return ImmutableList.of();
    }

    /**
     * @hide no-op upgrade manager as this is the first version of the table.
     */
    public static class MediaEventUpgradeManager extends SequentialUpgradeManager<SQLiteDatabase> {}
}
