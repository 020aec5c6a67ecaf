/*
 * Stores events as rows in the "events" SQLite table, reaching the database through a
 * DBOpenHelperSupplier and converting between events and rows with DBEventTransformer. Each public
 * operation synchronizes on this instance and delegates to a private helper. Each helper opens the
 * database and runs one statement, then catches SQLiteException, logs it and reports failure as
 * false. persistEvent chooses insert or update from the event's id: -1 marks an unsaved event, and
 * a successful insert writes the new row id back into the event so later calls update that row.
 * getEvent reuses getEvents with an id-match query.
 */
package com.amazon.avod.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.events.db.DBEvent;
import com.amazon.avod.events.db.upgrade.DBEventUpgradeManager;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;

import java.util.LinkedList;
import java.util.List;

/**
 * {@link EventPersistance} that reads and writes from the database.
 */
public class DBEventPersistance implements EventPersistance {
    /**
     * get() is called on every database access instead of the helper being held here.
     */
    private final DBOpenHelperSupplier mDBOpenHelperSupplier;
    private final DBEventTransformer mTransformer;

    public DBEventPersistance(final Context context) {
        // Both suppliers are memoized, so the upgrade manager and the DBEvent object are each
        // created at most once, on first request.
        this(new DBOpenHelperSupplier(context,
                                      Suppliers.memoize(DBEventUpgradeManager::new),
                                      Suppliers.memoize(DBEvent::new)),
             new DBEventTransformer());
    }

    /**
     * Creates new DBEventPersistance.
     *
     * @param DbOpenHelperSupplier Provides access to the database repository.
     * @param transformer Transforms {@link EventData} into {@link ContentValues}.
     */
    @VisibleForTesting
    DBEventPersistance(final DBOpenHelperSupplier DbOpenHelperSupplier,
                       final DBEventTransformer transformer) {
        mDBOpenHelperSupplier = DbOpenHelperSupplier;
        mTransformer = transformer;
    }

    /**
     * Returns null instead of throwing when the database cannot be opened, so every caller must
     * check for null.
     */
    private SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase localDatabaseRef = null;

        try {
            localDatabaseRef = mDBOpenHelperSupplier.get().getReadableDatabase();
        } catch (final SQLiteException sqle) {
            DLog.exceptionf(sqle);
        }

        return localDatabaseRef;
    }

    /**
     * Same contract as getReadableDatabase, but for writes.
     */
    private SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase localDatabaseRef = null;

        try {
            localDatabaseRef = mDBOpenHelperSupplier.get().getWritableDatabase();
        } catch (final SQLiteException sqle) {
            DLog.exceptionf(sqle);
        }

        return localDatabaseRef;
    }

    private boolean innerDeleteEvent(final EventData event) {
        // Starts true and is cleared when the database is unavailable, when the delete throws or
        // when no row matched.
        boolean deleted = true;

        final SQLiteDatabase localDatabaseRef = getWritableDatabase();
        if (localDatabaseRef == null) {
            deleted = false;
        } else {
            try {
                // Deletes by primary key, with the id bound as a parameter instead of concatenated
                // into the SQL.
                final int rowsDeleted = localDatabaseRef.delete(
                                "events",
                                "_id=?",
                                new String[] {Long.toString(event.getId())});
                // Zero rows means no stored event had this id, which is reported as a failed
                // delete.
                if (rowsDeleted <= 0) {
                    deleted = false;
                }
            }
            catch (final SQLiteException sqle) {
                DLog.exceptionf(sqle);
                deleted = false;
            }
        }

        return deleted;
    }

    private boolean innerInsertEvent(final EventData event) {
        // Stays false unless insertOrThrow returns a non-negative row id.
        boolean inserted = false;

        final SQLiteDatabase localDatabaseRef = getWritableDatabase();
        if (localDatabaseRef != null) {
            long id = -1;

            try {
                final ContentValues contentValues = mTransformer.toContentValues(event);
                // insertOrThrow signals failure by throwing SQLiteException, which is caught
                // below; the transformer always fills every column, so the values are never empty.
                id = localDatabaseRef.insertOrThrow(
                                    "events",
                                    "",
                                    contentValues);
                if (id >= 0) {
                    inserted = true;
                }

                if (inserted) {
                    // Writing the row id back makes the next persistEvent update this row instead
                    // of inserting a duplicate.
                    event.setId(id);
                }
            } catch (final SQLiteException sqle) {
                DLog.exceptionf(sqle);
            }
        }

        return inserted;
    }

    private boolean innerUpdateEvent(final EventData event) {
        boolean updated = true;

        final SQLiteDatabase localDatabaseRef = getWritableDatabase();
        if (localDatabaseRef == null) {
            updated = false;
        } else {
            try
            {
                final ContentValues contentValues = mTransformer.toContentValues(event);
                // Overwrites every column of the row whose _id matches the event's id.
                final int rowsUpdated = localDatabaseRef.update("events",
                                           contentValues,
                                           "_id=?",
                                           new String[] {Long.toString(event.getId())});
                // Zero rows means the event's id has no stored row, so nothing was saved.
                if (rowsUpdated <= 0) {
                    updated = false;
                }
            } catch (final SQLiteException sqle) {
                DLog.exceptionf(sqle);
                updated = false;
            }
        }

        return updated;
    }

    @Override
    public void cleanUpEvents() {
        // Holds the same lock as reads and writes, so cleanup never overlaps them through this
        // instance.
        synchronized (this) {
            mDBOpenHelperSupplier.get().cleanupDB();
        }
    }

    @Override
    public boolean deleteEvent(final EventData event) {
        synchronized (this) {
            return innerDeleteEvent(event);
        }
    }

    @Override
    public EventData getEvent(final long id) {
        synchronized (this) {

            EventData eventData = null;

            EventQueryRequest eventRequest = EventQueryRequestBuilder.start()
                .addIdMatch(id).build();
            // getEvents locks the same monitor again, which Java allows because intrinsic locks
            // are reentrant.
            List<EventData> events = getEvents(eventRequest);

            // events is null when the database was unavailable and empty when no row matched; only
            // the first result is used.
            if (events != null && !events.isEmpty()) {
                eventData = events.get(0);
            }

            return eventData;
        }
    }

    @Override
    public List<EventData> getEvents(final EventQueryRequest eventQueryRequest) {
        synchronized (this) {
            //TODO This has the potential to be slow if a large number of requests are in the database.
            //We should use a callback instead.
            List<EventData> events = new LinkedList<>();

            SQLiteDatabase localDatabaseRef  = null;
            Cursor cursor = null;

            try {
                localDatabaseRef = getReadableDatabase();
                if (localDatabaseRef == null) {
                    // Returns null, not an empty list, when no database is available; the finally
                    // block still runs with a null cursor.
                    return null;
                }

                DLog.devf("Running query: %s", eventQueryRequest);

                // Selection, arguments, sort order and limit all come from the request; the null
                // column list selects every column.
                cursor = localDatabaseRef.query(false,
                                                "events",
                                                null,
                                                eventQueryRequest.getSelection(),
                                                eventQueryRequest.getSelectionArgs(),
                                                null,
                                                null,
                                                eventQueryRequest.getSortOrder(),
                                                eventQueryRequest.getLimit());

                while (cursor != null && cursor.moveToNext()) {
                    final EventData data = mTransformer.toEventData(cursor);

                    DLog.devf("Fetched and constructed %s", data);
                    events.add(data);
                }
            } catch (final java.lang.Exception e) {
                // Any exception during the query or row conversion is logged, and the rows read so
                // far are returned, so a mid-read failure yields a partial list.
                DLog.exceptionf(e);
            } finally {
                // The cursor is closed on every path, including early return and exception.
                if (cursor != null) {
                    cursor.close();
                }
            }

            return events;
        }
    }

    @Override
    public boolean persistEvent(final EventData eventData) {
        synchronized (this) {
            // An id of -1 marks an event that has never been stored, so it is inserted; any other
            // id is updated in place.
            return (-1L == eventData.getId()) ? innerInsertEvent(eventData)
                    : innerUpdateEvent(eventData);
        }
    }
}
