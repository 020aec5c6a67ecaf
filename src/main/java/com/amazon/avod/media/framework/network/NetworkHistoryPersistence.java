/*
 * Stores one NetworkHistory row per network key in an SQLite table and reads it back, using a
 * database helper from DBOpenHelperSupplier. putNetworkHistory turns the record into column values
 * stamped with a last-used time in epoch seconds. It updates the row whose access point id
 * matches, inserts if none matched, then deletes rows last used before MAX_RECORD_AGE ago.
 * getNetworkHistory queries by key and rebuilds a NetworkHistory from the first row found. SQL
 * exceptions are caught and logged, so callers see a null result or a skipped write instead of an
 * exception.
 */
package com.amazon.avod.media.framework.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persists {@link NetworkHistory} information to disk between application launches.
 *
 * Manages a cache of information by leveraging the SQLite capability of Android
 */
class NetworkHistoryPersistence {
    /**
     * 336 hours is 1,209,600 seconds; trimOldEntries subtracts this from the current epoch-second
     * time to get its deletion cutoff.
     */
    private static final TimeSpan MAX_RECORD_AGE = TimeSpan.fromHours(336);
    private final DBOpenHelperSupplier mDBOpenHelperSupplier;

    public NetworkHistoryPersistence(final Context context) {
        // The default helper ties this store to the network history database definition and its
        // upgrade manager.
        this(new DBOpenHelperSupplier(context, new NetworkHistoryDatabaseUpgradeManager(), new NetworkHistoryDatabase()));
    }

    @VisibleForTesting
    NetworkHistoryPersistence(final DBOpenHelperSupplier openHelper) {
        mDBOpenHelperSupplier = openHelper;
    }

    /**
     * Builds the values used by both the update and the insert, so both paths write the same
     * columns, including the refreshed timestamp.
     */
    private static ContentValues getContentValues(final NetworkHistory networkHistory) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(NetworkHistoryTable.ColumnNames.ACCESS_POINT_ID, networkHistory.getNetworkName());
        contentValues.put(NetworkHistoryTable.ColumnNames.BANDWIDTH, networkHistory.getAverageBandwidthBps());
        contentValues.put(NetworkHistoryTable.ColumnNames.HEURISTIC_BANDWIDTH, networkHistory.getHeuristicAverageBandwidthBps());
        contentValues.put(NetworkHistoryTable.ColumnNames.HEURISTIC_BANDWIDTH_STDEV, networkHistory.getHeuristicStdevBandwidthBps());
        final ByteBuffer heuristics = networkHistory.getHeuristicsState();
        // Without heuristics state the column is left out of the values, so an update keeps the
        // blob the row already holds and an insert leaves it null.
        if (heuristics != null) {
            // Copies capacity() bytes from the buffer's current position into an array, since
            // ContentValues stores blobs as byte arrays; the read advances the caller's buffer
            // position.
            final byte[] heuristicData = new byte[heuristics.capacity()];
            heuristics.get(heuristicData);
            contentValues.put(NetworkHistoryTable.ColumnNames.HEURISTICS_STATE, heuristicData);
        }
        // Epoch seconds rather than milliseconds, the same unit trimOldEntries uses for its
        // cutoff.
        contentValues.put(NetworkHistoryTable.ColumnNames.LAST_USED_TIME, System.currentTimeMillis() / 1000);
        return contentValues;
    }

    /**
     * Trims entries older than MAX_RECORD_AGE (2 weeks) from the network statistics database.
     */
    private void trimOldEntries() {
        try {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
            // Example: with the clock at 2,000,000 seconds the cutoff is 790,400, and every row
            // last used before that second is deleted; a row stamped exactly 790,400 survives.
            final int numberOfDeletedItems =
                    db.delete(NetworkHistoryTable.TABLE_NAME, NetworkHistoryTable.ColumnNames.LAST_USED_TIME + "<?", new String[]{
                            Long.toString(System.currentTimeMillis() / 1000 - MAX_RECORD_AGE.getTotalSeconds())});
            if (numberOfDeletedItems > 0) {
                DLog.logf("Trimmed %d old network statistics from the database", numberOfDeletedItems);
            }
        } catch (final SQLiteException e) {
            DLog.warnf("Could not open writable database. %s", e);
        } catch (final SQLException e) {
            DLog.warnf("Exception thrown while trimming old network history. %s", e);
        }
    }

    /**
     * Looks up the {@link NetworkHistory} for a given network name in our
     * network statistics database.
     *
     * @param networkName Name of the network to get NetworkHistory for
     * @return A NetworkHistory object describing the properties of the requested network.
     *         It will return null if there exists no records for the requested network.
     */
    @Nullable
    public NetworkHistory getNetworkHistory(final String networkName) {
        NetworkHistory networkHistory = null;
        Cursor cursor = null;

        try {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getReadableDatabase();

            cursor = db.query(NetworkHistoryTable.TABLE_NAME,
                    new String[]{
                            NetworkHistoryTable.ColumnNames.BANDWIDTH,
                            NetworkHistoryTable.ColumnNames.HEURISTICS_STATE,
                            NetworkHistoryTable.ColumnNames.HEURISTIC_BANDWIDTH,
                            NetworkHistoryTable.ColumnNames.HEURISTIC_BANDWIDTH_STDEV},
                    NetworkHistoryTable.ColumnNames.ACCESS_POINT_ID + "=?", new String[]{networkName}, null, null, null);

            // ACCESS_POINT_ID is unique in the table, so at most one row matches and only the
            // first is read; an empty result leaves networkHistory null.
            if (cursor != null && cursor.moveToNext()) {
                final int bandwidth = cursor.getInt(cursor.getColumnIndex(NetworkHistoryTable.ColumnNames.BANDWIDTH));
                // getBlob gives null for a row saved without heuristics state, which becomes a
                // null ByteBuffer below.
                final byte[] heuristicData = cursor.getBlob(cursor.getColumnIndex(NetworkHistoryTable.ColumnNames.HEURISTICS_STATE));
                final long heuristicBandwidth = cursor.getLong(cursor.getColumnIndex(NetworkHistoryTable.ColumnNames.HEURISTIC_BANDWIDTH));
                final long heuristicBandwidthStdev = cursor.getLong(cursor.getColumnIndex(NetworkHistoryTable.ColumnNames.HEURISTIC_BANDWIDTH_STDEV));
                // If we have a column value, put it in a ByteBuffer
                ByteBuffer heuristicState = null;
                if (heuristicData != null) {
                    heuristicState = ByteBuffer.wrap(heuristicData);
                }
                // The last-used time is neither selected nor refreshed here, so reading a history
                // does not keep it from being trimmed; only saves extend its lifetime.
                networkHistory = new NetworkHistory(networkName, bandwidth, heuristicState, heuristicBandwidth, heuristicBandwidthStdev);
            }
        } catch (final SQLiteException e) {
            DLog.warnf("Could not open writable database. %s", e);
        } catch (final SQLException e) {
            DLog.warnf("Exception thrown while getting network history. %s", e);
        } finally {
            // Closed in finally so the cursor is released on the success path and on both
            // caught-exception paths.
            if (cursor != null) {
                cursor.close();
            }
        }
        if (networkHistory == null) {
            DLog.logf("It looks like we have an active network, but we could not load statistics for it.");
        }
        return networkHistory;
    }

    /**
     * Saves {@link NetworkHistory} information for the corresponding NetworkHistory.getNetworkName() access point.
     *
     * @param networkHistory NetworkHistory information to be persisted
     */
    public void putNetworkHistory(@Nonnull final NetworkHistory networkHistory) {
        // A null record throws NullPointerException to the caller instead of being logged like the
        // database errors below.
        Preconditions.checkNotNull(networkHistory);
        try {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
            final ContentValues contentValues = getContentValues(networkHistory);

            // Try to update the table
            final int numberOfUpdatedItems = db.update(NetworkHistoryTable.TABLE_NAME, contentValues, NetworkHistoryTable.ColumnNames.ACCESS_POINT_ID
                                               + "=?", new String[]{networkHistory.getNetworkName()});
            // If the update call affected 0 records, insert a new record.
            if (numberOfUpdatedItems <= 0 && db.insert(NetworkHistoryTable.TABLE_NAME, null, contentValues) < 0) {
                // Reached only when the update touched no row and the insert then returned a
                // negative row id.
                DLog.errorf("Failed to add entry to network statistics database.");
            }
        } catch (final SQLiteException e) {
            DLog.warnf("Could not open writable database. %s", e);
        } catch (final SQLException e) {
            DLog.warnf("Exception thrown while saving network history. %s", e);
        }

        // Runs after every save attempt, even a failed one; a row just saved carries the current
        // time, so it is not among those trimmed.
        trimOldEntries();
    }
}
