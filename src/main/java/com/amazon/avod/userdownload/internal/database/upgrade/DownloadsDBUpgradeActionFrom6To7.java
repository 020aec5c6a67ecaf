/*
 * Adds an owning_app_package_name column to the download table and fills each row with a package
 * name derived from its owning_app_uid. AppUidManager maps the uid to a package. Uids that are
 * unset, unmapped or not an accepted package fall back to getAIVPackageName. The column is added
 * first, then every row is read with a raw query and updated by _id, outside any transaction.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.annotate.Positive;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.util.CursorUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Adds in a new {@value #NEW_COLUMN} column to the download table
 * in the downloads database from version 6 to 7.
 */
public class DownloadsDBUpgradeActionFrom6To7 implements UpgradeAction<SQLiteDatabase> {

    private static final String NEW_COLUMN = "owning_app_package_name";

    /**
     * NOT NULL with an empty-string default lets the ALTER run on a table with rows; any row the
     * update loop does not reach keeps ''.
     */
    private static final String COLUMN_TYPE = "TEXT not null DEFAULT ''";

    private final AppUidManager mAppUidManager;

    public DownloadsDBUpgradeActionFrom6To7(@Nonnull final AppUidManager appUidManager) {
        mAppUidManager = Preconditions.checkNotNull(appUidManager, "appUidManager");
    }

    @Nonnull
    private String getNameForUid(@Positive final int uid) {
        if (uid <= 0) {
            // Unassigned uid: the owning app is unknown, so fall back to Amazon Video.
            DLog.logf("DWNLD DB upgrade - UID %d - not initialized. Falling back to AV.", uid);
            return mAppUidManager.getAIVPackageName();
        } else {
            final String nameForUid = mAppUidManager.getNameForUid(uid);
            if (nameForUid == null) {
                // The uid doesn't map to a package name. Fall back to Amazon Video.
                DLog.logf("DWNLD DB upgrade - UID %d - doesn't map to valid package. Falling back to AV.", uid);
                return mAppUidManager.getAIVPackageName();
            } else if (!AppUidManager.isReadyNowPackage(nameForUid) &&
                    !mAppUidManager.isAIVPackage(nameForUid)) {
                // Unrecognized package. Fall back to Amazon Video.
                DLog.logf("DWNLD DB upgrade - UID %d - doesn't map to recognized package (%s). Falling back to AV.", uid, nameForUid);
                return mAppUidManager.getAIVPackageName();
            } else {
                DLog.logf("DWNLD DB upgrade - UID %d - mapped to %s.", uid, nameForUid);
                return nameForUid;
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
            // This catch does not return, so the row pass below runs even when adding the column
            // failed.
            DLog.exceptionf(e, "DWNLD DB Failed to add new column: %s", NEW_COLUMN);
        }

        // Selecting every column makes both owning_app_uid and _id available; the cursor is closed
        // in the finally block whatever happens.
        final Cursor downloadsCursor = instance.rawQuery("SELECT * FROM download", null);
        try {
            while (downloadsCursor.moveToNext()) {
                // -1 is the default passed when the uid cannot be read, and getNameForUid treats
                // it as unassigned, giving the AIV name.
                final int ownerUid = CursorUtils.getIntFromCursor(downloadsCursor, "owning_app_uid", -1);

                final String ownerAppPackageName = getNameForUid(ownerUid);
                final String entryIdColumn = CursorUtils.getStringFromCursor(downloadsCursor, "_id");

                // Insert the downloader package name into the DB
                final ContentValues values = new ContentValues();
                values.put(NEW_COLUMN, ownerAppPackageName);
                // Updates the row by _id; a count of zero or less means no row matched and is only
                // logged as a warning.
                final long updateRecordCount = instance.update("download",
                        values,
                        "_id = ?",
                        new String[] { entryIdColumn });
                if (updateRecordCount <= 0) {
                    DLog.warnf("DWNLD DB Failed to upsert initial owning app package name");
                }
            }
        } catch (final SQLException e) {
            // An SQLException ends the whole loop: rows updated before it keep their new names,
            // the rest keep '', and failWeakly reports the failure.
            DLog.exceptionf(e, "DWNLD DB Failed to upsert");
            Preconditions2.failWeakly("DWNLD DB Could not update downloads database with owning app package name on initial upsert");
        } finally {
            downloadsCursor.close();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": adding column " + NEW_COLUMN;
    }
}
