/*
 * Adds a TEXT error_code column to the drm table and fills it for rows whose type is the
 * missing-license value. The ALTER and the UPDATE share one try block, with no transaction around
 * them. If the ALTER throws, the UPDATE is skipped; if the UPDATE throws, the new column stays in
 * place. Either failure is logged and swallowed.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Adds in a new {@value #NEW_COLUMN} column to the drm table
 * in the downloads database from version 18 to 19.
 */
public class DownloadsDBUpgradeActionFrom18To19 implements UpgradeAction<SQLiteDatabase> {

    private static final String NEW_COLUMN = "error_code";
    private static final String COLUMN_TYPE = "TEXT";

    @Override
    public void applyUpgrade(@Nonnull final SQLiteDatabase instance) {
        Preconditions.checkNotNull(instance, "instance");
        try {
            final String sql = DBSchemaUtils.addColumnStatement("drm",
                    NEW_COLUMN,
                    COLUMN_TYPE);
            DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
            instance.execSQL(sql);

            final ContentValues values = new ContentValues();
            values.put(NEW_COLUMN, DrmErrorCode.OFFLINE_LICENSE_MISSING.getName());

            // Sets error_code to the OFFLINE_LICENSE_MISSING name only where type equals
            // LicenseType.MISSING's database name; every other row keeps NULL.
            instance.update("drm", values,
                    String.format("%s = ?", "type"),
                    new String[] { DrmStoredRights.LicenseType.MISSING.getDBName() });
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed to add new column: %s", NEW_COLUMN);
            return;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": adding column " + NEW_COLUMN;
    }
}
