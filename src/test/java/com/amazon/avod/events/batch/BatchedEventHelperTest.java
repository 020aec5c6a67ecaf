/*
 * Drives BatchedEventHelper against an events table that lives in an in-memory SQLite database,
 * with a config that allows at most two children per batch. Each test adds child events through
 * addToBatchedEvent. It then reads rows back through the same persistence: the stored children,
 * the batch rows found by type, and each batch's children through getChildEvents. The persistence
 * assigns a row id on the first insert and updates by id after that, so an event's id means
 * something only once it has been persisted. Every test gets a new database and a new helper, so
 * no rows carry over between tests.
 */
package com.amazon.avod.events.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.events.DBEventTransformer;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventQueryRequest;
import com.amazon.avod.events.EventQueryRequestBuilder;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.events.db.EventsTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Batches clickstream-like child events into batch events stored in an events table (the schema,
 * row mapping and queries of the events database, on an in-memory SQLite database).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BatchedEventHelperTest {
    /**
     * Session id given to every child event these tests build.
     */
    private static final String SESSION = "session-1";

    /** Batches of at most two children, whose children expire after a minute. */
    private static final class TwoChildBatches implements BatchedEventConfig {
        /**
         * Holds the last value passed to setForceProcess, and is false until then.
         */
        private boolean mForce;

        @Override
        public long getChildExpiryAgeMillis() {
            // One minute in milliseconds; the expiry test puts one child 59 s old and another 61 s
            // old, one on each side of this age.
            return 60_000L;
        }

        @Override
        public String getEventName() {
            return "";
        }

        @Override
        public EventPriority getEventPriority() {
            return EventPriority.Low;
        }

        @Override
        public EventType getEventType() {
            return EventType.CLSM_BATCH;
        }

        @Override
        public long getMaxBatchAgeMillis() {
            // Ten minutes, far longer than any test runs, so in these tests a batch closes on its
            // child count and not on its age.
            return 600_000L;
        }

        @Override
        public int getMaxBatchChildCount() {
            // With a limit of two, three children make one full batch of two and one batch holding
            // one child, as the first test asserts.
            return 2;
        }

        @Override
        public float getMaxBatchDataSizeKb() {
            // Far above the few bytes each test body holds, so size never decides how the children
            // are grouped here.
            return 1024f;
        }

        @Override
        public void setForceProcess(final boolean forceProcess) {
            mForce = forceProcess;
        }

        @Override
        public boolean shouldForceProcess() {
            return mForce;
        }
    }

    /** Stores events in the events table, as the events database does. */
    private static final class SQLiteEventPersistance implements EventPersistance {
        /**
         * SQLiteDatabase.create(null) opens a database in memory, so each instance, and so each
         * test, starts with no rows.
         */
        private final SQLiteDatabase mDatabase = SQLiteDatabase.create(null);
        private final DBEventTransformer mTransformer = new DBEventTransformer();

        SQLiteEventPersistance() {
            // Builds the table from the same column list that the transformer maps rows to and
            // from.
            mDatabase.execSQL(DBSchemaUtils.createTableStatement(EventsTable.TABLE_NAME,
                    EventsTable.getInstance().getColumns()));
        }

        @Override
        public void cleanUpEvents() {
            // With no where clause this deletes every row, batches and children alike.
            mDatabase.delete(EventsTable.TABLE_NAME, null, null);
        }

        @Override
        public boolean deleteEvent(final EventData event) {
            // True only if a row with this id existed; deleting the same event a second time
            // returns false, as the second test asserts.
            return mDatabase.delete(EventsTable.TABLE_NAME, "_id=?", new String[] {Long.toString(event.getId())}) > 0;
        }

        @Override
        public EventData getEvent(final long id) {
            // Looks the event up by id through getEvents, and returns null when no row matches.
            final List<EventData> events = getEvents(EventQueryRequestBuilder.start().addIdMatch(id).build());
            return events.isEmpty() ? null : events.get(0);
        }

        @Override
        public List<EventData> getEvents(final EventQueryRequest request) {
            final List<EventData> events = new ArrayList<>();
            // The request supplies the where clause, its arguments, the sort order and the limit;
            // try-with-resources closes the cursor once every row has been mapped.
            try (Cursor cursor = mDatabase.query(false, EventsTable.TABLE_NAME, null, request.getSelection(),
                    request.getSelectionArgs(), null, null, request.getSortOrder(), request.getLimit())) {
                while (cursor.moveToNext()) {
                    events.add(mTransformer.toEventData(cursor));
                }
            }
            return events;
        }

        @Override
        public boolean persistEvent(final EventData event) {
            final ContentValues values = mTransformer.toContentValues(event);
            // An id of -1 marks an event that has never been stored, so it is inserted and given
            // the new row id; any other id updates the row that already exists.
            if (event.getId() == -1L) {
                final long id = mDatabase.insert(EventsTable.TABLE_NAME, null, values);
                // insert returns -1 on failure, so the event keeps its unassigned id and the
                // method returns false.
                if (id >= 0) {
                    event.setId(id);
                }
                return id >= 0;
            }
            // True only when a row with this id was changed; an id with no row returns false and
            // inserts nothing.
            return mDatabase.update(EventsTable.TABLE_NAME, values, "_id=?", new String[] {Long.toString(event.getId())}) > 0;
        }
    }

    private EventPersistance mPersistence;
    private BatchedEventHelper mHelper;

    @Before
    public void setUp() {
        // A new persistence for each test means a new, empty database, so batch counts never carry
        // over from an earlier test.
        mPersistence = new SQLiteEventPersistance();
        mHelper = new BatchedEventHelper(new TwoChildBatches());
    }

    private static EventData child(final String body) {
        // A CLSM child in which only the body varies; the tests expect addToBatchedEvent to store
        // it and set its row id.
        return new BaseEventData(EventType.CLSM, "", SESSION, EventPriority.MediumLow, null, body);
    }

    private List<EventData> batches() {
        // Matches batch rows only, by the type the config gives to batches; children are stored as
        // CLSM, so they are left out.
        return mPersistence.getEvents(EventQueryRequestBuilder.start().addTypeMatch(EventType.CLSM_BATCH).build());
    }

    @Test
    public void childrenArePersistedMarkedProcessedAndGroupedIntoBatchesOfTheConfiguredSize() {
        final List<EventData> children = new ArrayList<>();
        // Three children against a limit of two: one full batch and one batch that is only partly
        // filled.
        for (int i = 0; i < 3; i++) {
            final EventData child = child("{\"n\":" + i + "}");
            // The row id is set on the passed object itself, and the checks below read it back
            // from these same objects.
            assertTrue(mHelper.addToBatchedEvent(mPersistence, child));
            children.add(child);
        }

        // Each child got a row id and is stored as processed, so processing rounds skip it.
        for (final EventData child : children) {
            assertTrue(child.getId() >= 0);
            final EventData stored = mPersistence.getEvent(child.getId());
            assertTrue(stored.isProcessed());
            assertEquals(child.getBody(), stored.getBody());
        }

        // The first two children fill a batch, which is closed; the third starts an open one.
        final List<EventData> batches = batches();
        // Two batch rows: children 0 and 1 fill the first, and child 2 opens the second.
        assertEquals(2, batches.size());
        final List<String> tags = new ArrayList<>();
        // The tags are collected first, so the checks do not depend on the order in which the
        // query returns the two batches.
        for (final EventData batch : batches) {
            tags.add(batch.getTag());
        }
        assertTrue(tags.contains("CLOSED"));
        assertTrue(tags.contains("OPEN"));

        for (final EventData batch : batches) {
            final List<EventData> batchChildren = mHelper.getChildEvents(mPersistence, batch);
            if ("CLOSED".equals(batch.getTag())) {
                assertEquals(2, batchChildren.size());
                // A batch's children come back in the order they were added, matched here by row
                // id.
                assertEquals(children.get(0).getId(), batchChildren.get(0).getId());
                assertEquals(children.get(1).getId(), batchChildren.get(1).getId());
            } else {
                assertEquals(1, batchChildren.size());
                assertEquals(children.get(2).getId(), batchChildren.get(0).getId());
            }
        }
    }

    @Test
    public void deletingTheChildrenAndTheBatchLeavesNothingStored() {
        // Two children exactly fill one batch, so batches() holds a single row, taken at index 0.
        final EventData first = child("{}");
        final EventData second = child("{}");
        mHelper.addToBatchedEvent(mPersistence, first);
        mHelper.addToBatchedEvent(mPersistence, second);
        final EventData batch = batches().get(0);

        // The children are found through the batch row and deleted before it.
        for (final EventData stored : mHelper.getChildEvents(mPersistence, batch)) {
            assertTrue(mPersistence.deleteEvent(stored));
        }
        assertTrue(mPersistence.deleteEvent(batch));

        // A request with no conditions matches every row, so this proves no row of either type
        // remains.
        assertTrue(mPersistence.getEvents(EventQueryRequestBuilder.start().build()).isEmpty());
        // The row is already gone, so a second delete finds nothing and returns false.
        assertFalse(mPersistence.deleteEvent(batch));
    }

    @Test
    public void aChildExpiresOnceItsAgeReachesTheConfiguredExpiryAge() {
        // Creation times are set relative to now; the one-second margin on each side of the 60 s
        // expiry age keeps the result stable however long the test takes to run.
        final long now = System.currentTimeMillis();
        // UNASSIGNED id and a creation time 59 s in the past, which is younger than the 60 s
        // expiry age.
        final EventData young = new BaseEventData(BaseEventData.UNASSIGNED, EventType.CLSM, "", SESSION,
                EventPriority.MediumLow, now - 59_000L, null, "{}", 0, false);
        final EventData old = new BaseEventData(BaseEventData.UNASSIGNED, EventType.CLSM, "", SESSION,
                EventPriority.MediumLow, now - 61_000L, null, "{}", 0, false);

        assertFalse(mHelper.isChildEventExpired(young));
        assertTrue(mHelper.isChildEventExpired(old));
        // The filter passes exactly what isChildEventExpired does not flag: it keeps the young
        // child and drops the old one.
        assertTrue(mHelper.newUnexpiredFilter().apply(young));
        assertFalse(mHelper.newUnexpiredFilter().apply(old));
    }
}
