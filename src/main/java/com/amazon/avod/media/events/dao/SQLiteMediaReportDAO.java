/*
 * Persists media report payloads tagged with an appInstanceId in a SQLite table, letting SQLite
 * assign each row's id on insert and returning a new record that carries it. Reads return rows in
 * ascending id order, either as full records or as ids only, and a single lookup yields null when
 * no row matches. Removal works by id, while clear hands off to the helper's cleanupDB. Each
 * method gets its database from the supplier per call.
 */
package com.amazon.avod.media.events.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/*
 * A SQLite backed implementation for the MediaReportDAO.
 */

public class SQLiteMediaReportDAO implements MediaReportDAO {

    public SQLiteMediaReportDAO(final @Nonnull DBOpenHelperSupplier dbOpenHelper) {
        mDBOpenHelper = dbOpenHelper;
        mTable = MediaEventsDatabase.getInstance().getMediaReportTable();
        // This order fixes the indexes read in readListFromCursor: id is 0, appInstanceId 1 and
        // payload 2.
        mSelectAllFields = Joiner.on(",").join("id",
                "appInstanceId", "payload");
    }

    @Override
    public MediaReportRecord insert(final @Nonnull MediaReportRecord mediaReportRecord) {
        final SQLiteDatabase db = mDBOpenHelper.get().getWritableDatabase();

        final ContentValues contentValues = new ContentValues();
        contentValues.put("appInstanceId", mediaReportRecord.getAppInstanceId());
        contentValues.put("payload", mediaReportRecord.getPayload());

        // db.insert returns the new row id, or -1 if the insert fails, and that value becomes the
        // returned record's id as it is.
        final long id = db.insert(mTable.getTableName(), null /* nullColumnHack */, contentValues);

        return new MediaReportRecord(id, mediaReportRecord.getAppInstanceId(), mediaReportRecord.getPayload());
    }

    @Override
    public List<MediaReportRecord> getAll() {
        final Cursor cursor = mDBOpenHelper.get().getReadableDatabase().rawQuery(String.format("SELECT %s FROM %s ORDER BY %s ASC",
                mSelectAllFields, mTable.getTableName(), "id"), null);
        return readListFromCursor(cursor);
    }

    @Override
    public List<Long> getAllIds() {
        final Cursor cursor = mDBOpenHelper.get().getReadableDatabase().rawQuery(String.format("SELECT %s FROM %s ORDER BY %s ASC",
                "id", mTable.getTableName(), "id"), null);
        return readIdListFromCursor(cursor);
    }

    @Override
    public @Nullable
    MediaReportRecord getById(long id) {
        final Cursor cursor = mDBOpenHelper.get().getReadableDatabase().rawQuery(String.format("SELECT %s FROM %s WHERE %s = ? ORDER BY %s ASC",
                mSelectAllFields, mTable.getTableName(), "id", "id"),
                new String[]{Long.toString(id)});
        // Iterables.get with a default returns null for an empty list, so an unknown id gives null
        // instead of throwing.
        return Iterables.get(readListFromCursor(cursor), 0, null);
    }

    @Override
    public boolean remove(long reportId) {
        final SQLiteDatabase db = mDBOpenHelper.get().getWritableDatabase();
        final String whereClause = String.format("%s = ?",
                "id");
        int numberOfRowsDeleted = db.delete(mTable.getTableName(), whereClause, new String[]{String.valueOf(reportId)});

        // True when at least one row matched the id; an unknown id gives false.
        return numberOfRowsDeleted > 0;
    }

    @Override
    public void clear() {
        // The whole step is delegated to the helper's cleanupDB, and no statement is run against
        // mTable here.
        mDBOpenHelper.get().cleanupDB();
    }

    /**
     * Each row is read by fixed column index, and the cursor is closed once all rows are consumed;
     * an empty result gives an empty list.
     */
    private List<MediaReportRecord> readListFromCursor(final Cursor cursor) {
        final List<MediaReportRecord> mediaReportRecords = Lists.newArrayList();
        while (cursor.moveToNext()) {
            final long id = cursor.getLong(0);
            final String appInstanceId = cursor.getString(1);
            final String payload = cursor.getString(2);
            mediaReportRecords.add(new MediaReportRecord(id, appInstanceId, payload));
        }

        cursor.close();
        return mediaReportRecords;
    }

    /**
     * Only column 0 is read, matching the single-column select in getAllIds.
     */
    private List<Long> readIdListFromCursor(final Cursor cursor) {
        final List<Long> mediaReportIDs = Lists.newArrayList();
        while (cursor.moveToNext()) {
            final long id = cursor.getLong(0);
            mediaReportIDs.add(id);
        }

        cursor.close();
        return mediaReportIDs;
    }

    private final DBOpenHelperSupplier mDBOpenHelper;
    private final MediaReportTable mTable;
    private final String mSelectAllFields;
}
