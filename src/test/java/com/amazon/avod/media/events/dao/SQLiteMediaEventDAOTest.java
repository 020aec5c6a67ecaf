/*
 * Runs SQLiteMediaEventDAO against a real SQLite database under Robolectric. Each test opens the
 * media-events database through DBOpenHelperSupplier and empties it. It then inserts
 * MediaEventRecords and checks three behaviours: which events are picked for sending, how a
 * missing app instance id is backfilled, and removal limited to one app instance.
 */
package com.amazon.avod.media.events.dao;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.amazon.avod.acos.TestStorage;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Media events kept in their database until they are sent, with their app instance filled in later. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteMediaEventDAOTest {
    private SQLiteMediaEventDAO mDao;

    @Before
    public void openDatabase() {
        final Context context = RuntimeEnvironment.getApplication();
        TestStorage.initialize(context);
        mDao = new SQLiteMediaEventDAO(new DBOpenHelperSupplier(context,
                new MediaEventTable.MediaEventUpgradeManager(), MediaEventsDatabase.getInstance()));
        // The database comes from MediaEventsDatabase.getInstance(), so clearing it here is what
        // makes the exact counts below hold.
        mDao.clear();
    }

    @Test
    public void onlyEventsWithAnAppInstanceAreSentOldestFirstUntilBackfilled() {
        // Records are inserted out of sequence order. The one with sequence 2 has a null app
        // instance id, which keeps it out of the sending queries until it is backfilled.
        mDao.insert(new MediaEventRecord(3, "app-1", 300, "Playback", "{\"c\":3}"));
        mDao.insert(new MediaEventRecord(1, "app-1", 100, "Playback", "{\"a\":1}"));
        mDao.insert(new MediaEventRecord(2, null, 200, "Audio", "{\"b\":2}"));

        // The limit is 10, yet only 2 rows come back: the null-id row is left out. Rows are
        // ordered by sequence, 1 then 3, even though 3 was inserted first.
        List<MediaEventRecord> oldest = mDao.getOldestEvents(10);
        assertEquals(2, oldest.size());
        assertEquals(1, oldest.get(0).getSequence());
        assertEquals("{\"a\":1}", oldest.get(0).getPayload());
        assertEquals(3, oldest.get(1).getSequence());
        // With false the count leaves out the null-id row, giving 2. With true it includes that
        // row, giving 3.
        assertEquals(2, mDao.fastGetDBSize(10, false));
        assertEquals(3, mDao.fastGetDBSize(10, true));
        assertEquals(3, mDao.getLatestId());

        // Only rows whose app instance id is null are updated, here just sequence 2, and the
        // updated rows are returned.
        final List<MediaEventRecord> backfilled = mDao.backfillAppInstanceId("app-2");
        assertEquals(1, backfilled.size());
        assertEquals("app-2", backfilled.get(0).getAppInstanceId());

        // Now that sequence 2 has an id, it sorts between 1 and 3, and the limit of 2 cuts off
        // sequence 3.
        oldest = mDao.getOldestEvents(2);
        assertEquals(ImmutableList.of(1L, 2L), ImmutableList.of(oldest.get(0).getSequence(), oldest.get(1).getSequence()));
        assertEquals("app-2", oldest.get(1).getAppInstanceId());
        assertEquals("Audio", oldest.get(1).getType());
    }

    @Test
    public void sentEventsAreRemovedOnlyForTheirAppInstance() {
        mDao.insert(new MediaEventRecord(1, "app-1", 100, "Playback", "{}"));
        mDao.insert(new MediaEventRecord(2, "app-1", 200, "Playback", "{}"));
        mDao.insert(new MediaEventRecord(3, "app-2", 300, "Playback", "{}"));

        // All three sequences are passed in, but only the 2 rows owned by "app-1" are deleted.
        // Sequence 3 belongs to "app-2" and stays.
        assertEquals(2, mDao.remove("app-1", ImmutableList.of(1L, 2L, 3L)));

        final List<MediaEventRecord> left = mDao.getNonNullAppInstanceId();
        assertEquals(1, left.size());
        assertEquals(3, left.get(0).getSequence());
        // clear() returns the number of rows it deleted, here the single remaining one.
        assertEquals(1, mDao.clear());
    }
}
