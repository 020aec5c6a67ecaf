/*
 * Adds the processed column to the events table during a database upgrade, then indexes it. Each
 * step runs one SQL statement built by DBSchemaUtils and logs it before running it. An
 * SQLException in either step is logged instead of thrown, so applyUpgrade returns normally.
 */
package com.amazon.avod.events.db.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.events.db.EventsTable;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Migration of the events database from version 5 to 6: adds the {@value EventsTable#PROCESSED}
 * column (and its index), which marks child events already added to a batch. Existing events are
 * unprocessed.
 */
public class DBEventUpgradeActionFrom5To6 implements UpgradeAction<SQLiteDatabase> {
    /**
     * Type and default of the added column, passed as text into the generated add-column
     * statement.
     */
    private static final String COLUMN_TYPE = "INTEGER";
    private static final String COLUMN_DEFAULT = "0";

    @Override
    public void applyUpgrade(@Nonnull final SQLiteDatabase instance) {
        Preconditions.checkNotNull(instance, "instance");

        try {
            final String sql = DBSchemaUtils.addColumnStatement(
                    EventsTable.TABLE_NAME, EventsTable.PROCESSED, COLUMN_TYPE, COLUMN_DEFAULT);
            DLog.logf("Event DB Executing SQL statement: %s", sql);
            instance.execSQL(sql);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "Event DB Failed to add new column: %s", EventsTable.PROCESSED);
            // Returning here skips the index step, which needs the column that was just not added.
            return;
        }

        try {
            final String sql = DBSchemaUtils.createIndexStatement(EventsTable.TABLE_NAME,
                    EventsTable.PROCESSED, String.format("(%s)", EventsTable.PROCESSED));
            DLog.logf("Event DB Executing SQL statement: %s", sql);
            instance.execSQL(sql);
        } catch (final SQLException e) {
            // A failed index is only logged; the column already exists and the upgrade still
            // completes.
            DLog.exceptionf(e, "Event DB Failed to add index: %s", EventsTable.PROCESSED);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": adding column " + EventsTable.PROCESSED;
    }
}
