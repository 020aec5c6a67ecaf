/*
 * Adds a nullable TEXT relative_storage_path column to the download table and fills it for rows
 * whose stored files can still be found. applyUpgrade runs the ALTER first and stops if it fails.
 * Otherwise tryPopulateColumn gets TableEntry objects from readDownloadsTable, built from _id,
 * storage_path and storage_path_type. It writes back only the last path segment when
 * DownloadLocationConfig resolves that segment to an existing file. When isAmazonDevice returns
 * true, only rows whose path contains this app's package name are touched. Skipped rows keep NULL
 * in the new column.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.userdownload.DownloadLocationConfig;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.util.CursorUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds in a new {@value #NEW_COLUMN} column to the download table in the downloads database from version 17
 * to 18.
 */
public class DownloadsDBUpgradeActionFrom17To18 implements UpgradeAction<SQLiteDatabase> {

    private static final String NEW_COLUMN = "relative_storage_path";
    private static final String COLUMN_TYPE = "TEXT";

    /**
     * Supplies the package name that filters rows when isAmazonDevice is true.
     */
    private final Context mContext;
    private final DeviceProperties mDeviceProperties;
    /**
     * Resolves a relative name plus a UserDownloadLocation to an absolute File, or to nothing when
     * that location is not available.
     */
    private final DownloadLocationConfig mDownloadLocationConfig;

    public DownloadsDBUpgradeActionFrom17To18(@Nonnull final Context context,
            @Nonnull final DeviceProperties deviceProperties,
            @Nonnull final DownloadLocationConfig downloadLocationConfig) {
        mContext = Preconditions.checkNotNull(context, "context");
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        mDownloadLocationConfig = Preconditions.checkNotNull(downloadLocationConfig, "downloadLocationConfig");
    }

    /**
     * Returns one TableEntry per download row with a non-empty _id, storage_path and
     * storage_path_type; rows that fromCursor rejects are dropped. When shouldCheckStoragePath is
     * true, the query adds a LIKE filter on the package name; otherwise every row is read.
     */
    private ImmutableSet<TableEntry> readDownloadsTable(@Nonnull final SQLiteDatabase instance) {
        final String selection = shouldCheckStoragePath() ? "storage_path LIKE ?" : null;
        // The pattern wraps the package name in % wildcards, so a package "com.example.app" gives
        // "%com.example.app%", matching any path that contains it.
        final String[] selectionArgs = shouldCheckStoragePath() ? new String[] { "%" + mContext.getPackageName() + "%" } : null;

        final ImmutableSet.Builder<TableEntry> entries = ImmutableSet.builder();
        final Cursor cursor = instance.query("download",
                                             new String[] { "_id",
                                                     "storage_path",
                                                     "storage_path_type",
                                             },
                                             selection,
                                             selectionArgs,
                                             null,
                                             null,
                                             null);
        while (cursor.moveToNext()) {
            final TableEntry entry = TableEntry.fromCursor(cursor);
            if (entry != null) {
                entries.add(entry);
            }
        }
        // The cursor is fully read and closed here, so the whole set exists in memory before any
        // row is updated.
        cursor.close();
        return entries.build();
    }

    /**
     * Both the query filter and the per-row check call this, so they switch on and off together.
     */
    private boolean shouldCheckStoragePath() {
        return mDeviceProperties.isAmazonDevice();
    }

    private void tryPopulateColumn(@Nonnull final SQLiteDatabase instance) {
        for (final TableEntry entry : readDownloadsTable(instance)) {
            // Repeats the package test as an exact, case-sensitive substring match, since SQLite
            // LIKE ignores ASCII case and treats an underscore in the pattern as a wildcard.
            final boolean isReadyToMigrate = !shouldCheckStoragePath()
                    || entry.mStoragePath.getAbsolutePath().contains(mContext.getPackageName());
            if (!isReadyToMigrate) {
                continue;
            }

            // A null parent makes the File just the child name, so "/sdcard/x/downloads/abc123"
            // yields the relative path "abc123".
            final File relativeStoragePath = new File((String) null, entry.mStoragePath.getName());
            final File absoluteStoragePath = mDownloadLocationConfig.getAbsoluteStoragePathIfAvailable(
                    entry.mLocation,
                    relativeStoragePath).orNull();
            // Rows whose location is unavailable, or whose file no longer exists, are skipped and
            // keep NULL in the new column.
            if (absoluteStoragePath == null || !absoluteStoragePath.exists()) {
                continue;
            }

            // Insert the relative storage path into the DB
            final ContentValues values = new ContentValues();
            values.put(NEW_COLUMN, relativeStoragePath.getPath());
            final String idString = entry.mEntryId;
            // Updates only the row with this _id; a failure is logged and the loop moves on, so
            // one bad row does not stop the rest.
            try {
                instance.updateWithOnConflict(
                        "download",
                        values,
                        "_id = ?",
                        new String[] { idString },
                        SQLiteDatabase.CONFLICT_REPLACE);
            } catch (final SQLException e) {
                DLog.exceptionf(
                        e,
                        "DWNLD DB Failed to populate new column (%s) with data: %s",
                        NEW_COLUMN,
                        relativeStoragePath);
            }
        }
    }

    @Override
    public void applyUpgrade(@Nonnull final SQLiteDatabase instance) {
        Preconditions.checkNotNull(instance, "instance");
        try {
            final String sql = DBSchemaUtils.addColumnStatement(
                    "download",
                    NEW_COLUMN,
                    COLUMN_TYPE);
            DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
            instance.execSQL(sql);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed to add new column: %s", NEW_COLUMN);
            // Returning here means tryPopulateColumn never runs when the column could not be
            // added.
            return;
        }

        tryPopulateColumn(instance);
    }

    /**
     * One download row's _id, storage path and location type, as read by readDownloadsTable.
     */
    private static class TableEntry {
        private final String mEntryId;
        private final File mStoragePath;
        private final UserDownloadLocation mLocation;

        private TableEntry(@Nonnull final String entryId,
                @Nonnull final File storagePath,
                @Nonnull final UserDownloadLocation location) {
            mEntryId = entryId;
            mStoragePath = storagePath;
            mLocation = location;
        }

        /**
         * Returns null when any of the three columns is null or empty, so callers must skip null
         * results; the location comes from UserDownloadLocation.fromPersistenceName applied to the
         * stored type string.
         */
        @Nullable
        static TableEntry fromCursor(@Nonnull final Cursor cursor) {
            final String idColumn = CursorUtils.getStringFromCursor(cursor,
                                                                    "_id");
            final String pathColumn = CursorUtils.getStringFromCursor(cursor,
                                                                      "storage_path");
            final String locationColumn = CursorUtils.getStringFromCursor(cursor,
                                                                          "storage_path_type");
            if (Strings.isNullOrEmpty(idColumn)
                    || Strings.isNullOrEmpty(pathColumn)
                    || Strings.isNullOrEmpty(locationColumn)) {
                return null;
            }

            return new TableEntry(idColumn,
                                  new File(pathColumn),
                                  UserDownloadLocation.fromPersistenceName(locationColumn));
        }
    }
}
