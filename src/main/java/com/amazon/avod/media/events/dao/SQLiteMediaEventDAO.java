/*
 * Stores, reads and deletes media event rows in a SQLite table obtained from MediaEventsDatabase,
 * asking the supplied helper for a database on each call. Rows whose appInstanceId is null are
 * treated as not yet assigned. backfillAppInstanceId stamps them in one transaction, while
 * getNonNullAppInstanceId, getOldestEvents and the non-null size count see only stamped rows.
 * Deletes by sequence are split into chunks sized from the config's SQLite variable limit, so each
 * statement stays within that limit. Private cursor readers map the fixed column order of
 * mSelectAllFields into records and close each cursor after reading it.
 */
package com.amazon.avod.media.events.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Size;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;

/*
 * A SQLite backed implementation for the MediaEventDAO.
 */

public class SQLiteMediaEventDAO implements MediaEventDAO {

    /**
     * Takes the shared AloysiusConfig instance, which supplies the variable limit that remove uses
     * to size its chunks.
     */
    public SQLiteMediaEventDAO(final @Nonnull DBOpenHelperSupplier dbOpenHelper) {
        this(dbOpenHelper, AloysiusConfig.getInstance());
    }

    public SQLiteMediaEventDAO(final @Nonnull DBOpenHelperSupplier dbOpenHelper, AloysiusConfig config) {
        mDBOpenHelper = dbOpenHelper;
        mTable = MediaEventsDatabase.getInstance().getMediaEventTable();
        // This column order fixes the cursor indexes read in readListFromCursor: sequence is 0,
        // appInstanceId 1, timestamp 2, type 3 and payload 4, so changing one requires changing
        // the other.
        mSelectAllFields = Joiner.on(",").join("sequence",
                "appInstanceId", "timestamp",
                "type", "payload");
        mAloysiusConfig = config;
    }

    @Override
    public MediaEventRecord insert(final @Nonnull MediaEventRecord mediaEventRecord) {
        // The record's own sequence is written rather than letting SQLite assign one, and the
        // result of db.insert is not read, so the input record is returned unchanged.
        final SQLiteDatabase db = mDBOpenHelper.get().getWritableDatabase();

        final ContentValues contentValues = new ContentValues();
        contentValues.put("sequence", mediaEventRecord.getSequence());
        contentValues.put("appInstanceId", mediaEventRecord.getAppInstanceId());
        contentValues.put("timestamp", mediaEventRecord.getTimeStamp());
        contentValues.put("type", mediaEventRecord.getType());
        contentValues.put("payload", mediaEventRecord.getPayload());

        db.insert(mTable.getTableName(), null /* nullColumnHack */, contentValues);

        return mediaEventRecord;
    }

    @Override
    public long getLatestId() {
        // MAX over an empty table yields one NULL row, which getLong reads as 0, so an empty table
        // reports 0.
        return readLongFromCursor(mDBOpenHelper.get().getReadableDatabase().rawQuery(
                "SELECT MAX(sequence) FROM mediaEvent", null));
    }

    @Override
    public long fastGetDBSize(final long numOfRecordsToCheck, final boolean allRecords) {
        // The inner LIMIT caps how many rows are counted, so the result never exceeds
        // numOfRecordsToCheck; with 10,000 rows and a check of 500 it returns 500, which lets
        // callers test a threshold without counting the whole table.
        return (allRecords) ? fastGetAllDBSize(numOfRecordsToCheck) : fastGetNonNullAppInstanceIdDBSize(numOfRecordsToCheck);
    }

    @Override
    public List<MediaEventRecord> backfillAppInstanceId(@Nonnull final String appInstanceId) {
        final SQLiteDatabase db = mDBOpenHelper.get().getWritableDatabase();
        db.beginTransaction();
        try {
            // The select and the update both match null appInstanceId inside one transaction, so
            // the returned list and the updated rows cover the same set.
            final Cursor cursor = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s is null",
                    mSelectAllFields, mTable.getTableName(), "appInstanceId"), null);
            // Passing appInstanceId as the fallback makes the returned records carry the new id
            // even though the rows read still hold null.
            final List<MediaEventRecord> mediaEventRecords = readListFromCursor(cursor, appInstanceId);
            final ContentValues contentValues = new ContentValues();
            contentValues.put("appInstanceId", appInstanceId);
            DLog.logf("setting %s appInstanceId on %d records", appInstanceId, mediaEventRecords.size());

            final int updatedRows = db.update(mTable.getTableName(), contentValues,
                    "appInstanceId" + " is null", null);
            DLog.logf("%d records updated", updatedRows);
            // Without this mark, endTransaction in the finally block rolls the update back, which
            // is also what happens when any earlier step throws.
            db.setTransactionSuccessful();

            return mediaEventRecords;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public List<MediaEventRecord> getNonNullAppInstanceId() {
        Cursor cursor = mDBOpenHelper.get().getReadableDatabase().rawQuery(String.format("SELECT %s FROM %s WHERE %s is not null",
                mSelectAllFields, mTable.getTableName(), "appInstanceId"), null);
        return readListFromCursor(cursor, null);
    }

    @Override
    public List<MediaEventRecord> getOldestEvents(final long maxNumberOfRecords) {
        // The limit is bound as a parameter, and ascending sequence order returns the earliest
        // stamped events first; rows without an appInstanceId are never returned.
        Cursor cursor = mDBOpenHelper.get().getReadableDatabase().rawQuery(String.format("SELECT %s FROM %s WHERE %s is not null ORDER BY %s ASC LIMIT ?",
                mSelectAllFields, mTable.getTableName(), "appInstanceId", "sequence"),
                new String[]{String.valueOf(maxNumberOfRecords)});
        return readListFromCursor(cursor, null);
    }

    @Override
    public int remove(final @Nonnull String appInstanceId, final @Nonnull @Size(min = 1) List<Long> sequenceIds) {
        // An empty list is rejected with IllegalArgumentException because removeInternal always
        // builds an IN list with at least one placeholder.
        Preconditions.checkArgument(!sequenceIds.isEmpty(), "sequenceIds must have at least one element");

        int rowsDeleted = 0;

        // Each DELETE binds one parameter per id plus one for appInstanceId. For example, 2500 ids
        // with a limit of 999 give chunks of 998, 998 and 504, so three statements run and their
        // deleted counts are summed.
        for(List<Long> partition : Lists.partition(sequenceIds, mAloysiusConfig.getSQLiteMaxVariableCount() - 1)) {
            rowsDeleted += removeInternal(appInstanceId, partition);
        }

        return rowsDeleted;
    }

    @Override
    public int clear() {
        SQLiteDatabase db = mDBOpenHelper.get().getWritableDatabase();
        // A null where clause deletes every row, and the returned value is the number of rows
        // removed.
        return db.delete(mTable.getTableName(), null, null);
    }

    private int removeInternal(final @Nonnull String appInstanceId, final @Nonnull @Size(min = 1) List<Long> sequenceIds) {
        Preconditions.checkArgument(!sequenceIds.isEmpty(), "sequenceIds must have at least one element");

        final SQLiteDatabase db = mDBOpenHelper.get().getWritableDatabase();

        // For three ids, Strings.repeat adds ",?" twice, giving "appInstanceId = ? AND sequence IN
        // (?,?,?)".
        String whereClause = String.format("%s = ? AND %s IN (?%s)",
                "appInstanceId", "sequence", Strings.repeat(",?", sequenceIds.size() - 1));

        // Slot 0 binds appInstanceId and slots 1 to n bind the sequence ids in list order,
        // matching the order of the placeholders.
        String[] whereArgs = new String[sequenceIds.size() + 1];
        whereArgs[0] = appInstanceId;

        for (int i = 1; i < whereArgs.length; i++) {
            whereArgs[i] = sequenceIds.get(i - 1).toString();
        }

        return db.delete(mTable.getTableName(), whereClause, whereArgs);
    }

    private long fastGetAllDBSize(long numOfRecordsToCheck) {
        // The count is formatted into the SQL with %d rather than bound, and the same holds for
        // the non-null variant below.
        return readLongFromCursor(mDBOpenHelper.get().getReadableDatabase().rawQuery(
                String.format("SELECT COUNT(*) FROM (SELECT %s FROM %s LIMIT %d)",
                        "sequence", mTable.getTableName(),
                        numOfRecordsToCheck), null));
    }

    private long fastGetNonNullAppInstanceIdDBSize(long numOfRecordsToCheck) {
        return readLongFromCursor(mDBOpenHelper.get().getReadableDatabase().rawQuery(
                String.format("SELECT COUNT(*) FROM (SELECT %s FROM %s WHERE %s is not null LIMIT %d)",
                        "sequence", mTable.getTableName(),
                        "appInstanceId", numOfRecordsToCheck), null));
    }

    /**
     * A null fallback reads appInstanceId from column 1, while a non-null fallback replaces it on
     * every record; the cursor is closed in finally even if building a record throws.
     */
    private List<MediaEventRecord> readListFromCursor(final Cursor cursor, final String fallbackAppInstanceId) {
        final List<MediaEventRecord> mediaEventRecords = Lists.newArrayList();
        try {
            while (cursor.moveToNext()) {
                final long sequenceId = cursor.getLong(0);
                final String appInstanceId = (fallbackAppInstanceId != null) ? fallbackAppInstanceId : cursor.getString(1);
                final long timestamp = cursor.getLong(2);
                final String type = cursor.getString(3);
                final String payload = cursor.getString(4);

                mediaEventRecords.add(new MediaEventRecord(sequenceId, appInstanceId, timestamp, type, payload));
            }
        } finally {
            cursor.close();
        }
        return mediaEventRecords;
    }

    private long readLongFromCursor(final Cursor cursor) {
        long count = 0;

        // A query that returns no row leaves the result at 0.
        if (cursor.moveToFirst()) {
            count = cursor.getLong(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Used only to size the chunks in remove.
     */
    private final AloysiusConfig mAloysiusConfig;

    private final DBOpenHelperSupplier mDBOpenHelper;
    private final MediaEventTable mTable;
    private final String mSelectAllFields;
}
