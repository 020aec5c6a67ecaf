/*
 * Builds downloads tables in an in-memory SQLite database as they stood at old schema versions,
 * fills them with rows through insertDownload, and runs upgrade steps on them. Each test then
 * checks the resulting column lists against DownloadsTable and TitleMetadataTable for the target
 * version, along with the values each row kept or was given. One test chains five steps through
 * SequentialUpgradeManager from version 1 to 6; the others apply a single step directly. Each test
 * gets a fresh database, opened before it and closed after it.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.SequentialUpgradeManager;
import com.amazon.avod.userdownload.internal.database.DownloadsTable;
import com.amazon.avod.userdownload.internal.database.TitleMetadataTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Downloads databases of older schema versions are brought up to date by the upgrade steps, and
 * the rows already stored survive with the values the steps give them.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsDBUpgradeTest {

    private SQLiteDatabase mDb;

    @Before
    public void openDatabase() {
        // A null path makes an in-memory database, so nothing carries over between tests.
        mDb = SQLiteDatabase.create(null);
    }

    @After
    public void closeDatabase() {
        mDb.close();
    }

    /** Creates the download table as it was at the given version, without its constraints. */
    private void createDownloadTable(final int version) {
        mDb.execSQL(DBSchemaUtils.createTableStatement("download", DownloadsTable.getColumnsForVersion(version),
                ImmutableList.<DBConstraint>of()));
    }

    private void insertDownload(final String asin, final String state, final ImmutableMap<String, Object> extra) {
        // These are the fourteen columns filled for every row, in the same order as the fourteen
        // placeholders and values below.
        final StringBuilder columns = new StringBuilder("offer_asin, user_id, download_type, download_state, media_quality,"
                + " audio_format, audio_track_ids, queue_priority, queue_time, storage_path_type, storage_path,"
                + " file_size_kb, percent_downloaded, is_ready_to_watch");
        final StringBuilder marks = new StringBuilder("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");
        // All values are fixed except the ASIN, its storage path and percent_downloaded, which is
        // 100 for state "Downloaded" and 10 otherwise; for example, B005 in state Downloading gets
        // 10.
        final List<Object> values = new java.util.ArrayList<Object>(Arrays.<Object>asList(asin, "user1", "Purchase", state,
                "HD", "STEREO", "", 1, 1000L, "INTERNAL", "/downloads/" + asin, 2048, state.equals("Downloaded") ? 100 : 10, 0));
        // Each extra entry adds a column name, a placeholder and a value in the same order, so
        // with the seven version 8 entries the insert has 21 columns.
        for (final ImmutableMap.Entry<String, Object> entry : extra.entrySet()) {
            columns.append(", ").append(entry.getKey());
            marks.append(", ?");
            values.add(entry.getValue());
        }
        mDb.execSQL("INSERT INTO download (" + columns + ") VALUES (" + marks + ")", values.toArray());
    }

    private List<String> columnsOf(final String table) {
        // Column names are read from the cursor's metadata, so they come back in table order even
        // when the table holds no rows.
        try (Cursor cursor = mDb.rawQuery("SELECT * FROM " + table, null)) {
            return Arrays.asList(cursor.getColumnNames());
        }
    }

    @Test
    public void versionOneDownloadsGetTheColumnsOfVersionSixWithTheirDefaults() {
        createDownloadTable(1);
        mDb.execSQL(DBSchemaUtils.createTableStatement("title", TitleMetadataTable.getColumnsForVersion(1),
                ImmutableList.<DBConstraint>of()));
        insertDownload("B001", "Downloaded", ImmutableMap.<String, Object>of());

        final SequentialUpgradeManager<SQLiteDatabase> manager = new SequentialUpgradeManager<>();
        // Each step is registered under the version it starts from, and upgrade(mDb, 1, 6) is
        // expected to run steps 1 through 5 in turn.
        manager.register(1, new DownloadsDBUpgradeActionFrom1To2());
        manager.register(2, new DownloadsDBUpgradeActionFrom2To3());
        manager.register(3, new DownloadsDBUpgradeActionFrom3To4());
        manager.register(4, new DownloadsDBUpgradeActionFrom4To5());
        manager.register(5, new DownloadsDBUpgradeActionFrom5To6());
        manager.upgrade(mDb, 1, 6);

        // Comparing the full ordered lists checks both that every new column exists and that each
        // added column sits where the version's definition puts it.
        assertEquals(DownloadsTable.getColumnsForVersion(6).keySet().asList(), columnsOf("download"));
        assertEquals(TitleMetadataTable.getColumnsForVersion(6).keySet().asList(), columnsOf("title"));
        try (Cursor cursor = mDb.rawQuery("SELECT offer_asin, owning_app_uid, visibility, queued_duration_ms,"
                + " execution_timestamp_ms FROM download", null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("B001", cursor.getString(0));
            // The row inserted before the upgrade now has the defaults the steps give it: uid 0,
            // visibility ALWAYS, queued duration 0 and no execution timestamp.
            assertEquals(0, cursor.getInt(1));
            assertEquals("ALWAYS", cursor.getString(2));
            assertEquals(0, cursor.getLong(3));
            assertEquals(true, cursor.isNull(4));
        }
    }

    @Test
    public void droppingTheUidRebuildsTheTableAndKeepsTheRows() {
        createDownloadTable(8);
        final ImmutableMap<String, Object> version8Values = ImmutableMap.<String, Object>builder()
                .put("owning_app_uid", 10123)
                .put("owning_app_package_name", "com.example.app")
                .put("visibility", "ALWAYS")
                .put("execution_active_duration_ms", 5)
                .put("execution_inactive_duration_ms", 6)
                .put("execution_disabled_duration_ms", 7)
                .put("queued_duration_ms", 8)
                .build();
        insertDownload("B002", "Queued", version8Values);
        insertDownload("B003", "Downloaded", version8Values);

        // Applied alone, this step takes the version 8 table straight to version 9.
        new DownloadsDBUpgradeActionFrom8To9().applyUpgrade(mDb);

        final List<String> columns = columnsOf("download");
        // The uid column is gone, yet both rows remain and keep their other values, as B002's
        // package name and its queued duration of 8 show.
        assertFalse(columns.contains("owning_app_uid"));
        assertEquals(DownloadsTable.getColumnsForVersion(9).keySet().asList(), columns);
        try (Cursor cursor = mDb.rawQuery("SELECT offer_asin, owning_app_package_name, queued_duration_ms FROM download"
                + " ORDER BY offer_asin", null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("B002", cursor.getString(0));
            assertEquals("com.example.app", cursor.getString(1));
            assertEquals(8, cursor.getInt(2));
        }
    }

    @Test
    public void downloadsCompleteBeforeVersionTwelveCountAsNotified() {
        createDownloadTable(11);
        final ImmutableMap<String, Object> version11Values = ImmutableMap.<String, Object>builder()
                .put("owning_app_package_name", "com.example.app")
                .put("visibility", "ALWAYS")
                .put("execution_active_duration_ms", 0)
                .put("execution_inactive_duration_ms", 0)
                .put("execution_disabled_duration_ms", 0)
                .put("queued_duration_ms", 0)
                .build();
        insertDownload("B004", "Downloaded", version11Values);
        insertDownload("B005", "Downloading", version11Values);

        // After this step, the completion flag is derived from each row's state.
        new DownloadsDBUpgradeActionFrom11To12().applyUpgrade(mDb);

        try (Cursor cursor = mDb.rawQuery("SELECT offer_asin, has_notified_completion FROM download ORDER BY offer_asin",
                null)) {
            cursor.moveToFirst();
            // B004 was Downloaded, so it counts as already notified (1); B005, still Downloading,
            // gets 0.
            assertEquals(1, cursor.getInt(1));
            cursor.moveToNext();
            assertEquals(0, cursor.getInt(1));
        }
    }
}
