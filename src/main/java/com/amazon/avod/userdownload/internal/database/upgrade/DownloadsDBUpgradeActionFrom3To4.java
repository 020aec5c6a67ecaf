/*
 * Adds the mpaa_rating and directors TEXT columns to the title table, each NOT NULL with an
 * empty-string default so existing rows read ''. The columns are added one ALTER at a time in map
 * order, outside any transaction.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Adds new columns to the title table
 * in the downloads database from version 3 to 4.
 */
public class DownloadsDBUpgradeActionFrom3To4 implements UpgradeAction<SQLiteDatabase> {

    private static final String COLUMN_TYPE_TEXT = "TEXT not null DEFAULT ''";
    /**
     * ImmutableMap keeps insertion order, so mpaa_rating is added before directors, and toString
     * lists them in that order too.
     */
    private static final Map<String, String> NEW_COLUMNS = new ImmutableMap.Builder<String, String>()
            .put("mpaa_rating", COLUMN_TYPE_TEXT)
            .put("directors", COLUMN_TYPE_TEXT)
            .build();

    @Override
    public void applyUpgrade(@Nonnull final SQLiteDatabase instance) {
        Preconditions.checkNotNull(instance, "instance");
        // Updated on each loop step, so the failure log names the column that was being added when
        // the exception came.
        String columnName = "N/A";

        try {
            for (Map.Entry<String, String> entry : NEW_COLUMNS.entrySet()) {
                columnName = entry.getKey();
                final String sql = DBSchemaUtils.addColumnStatement(
                        "title",
                        columnName,
                        entry.getValue());
                DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
                instance.execSQL(sql);
            }
        } catch (final SQLException e) {
            // The first failure ends the loop: if mpaa_rating fails, directors is never tried; if
            // directors fails, mpaa_rating stays added.
            DLog.exceptionf(e, "DWNLD DB Failed to add new column: %s", columnName);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": adding columns " + Joiner.on(",").join(NEW_COLUMNS.keySet());
    }
}
