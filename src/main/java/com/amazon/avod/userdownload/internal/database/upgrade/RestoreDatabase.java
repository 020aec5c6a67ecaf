package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.userdownload.internal.database.DownloadsTable;
import com.amazon.avod.userdownload.internal.database.SeasonMetadataTable;
import com.amazon.avod.userdownload.internal.database.SeasonOffersTable;
import com.amazon.avod.userdownload.internal.database.TitleMetadataTable;
import com.amazon.avod.userdownload.internal.database.TitleOffersTable;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Provides a function to revert to a previous database version.
 */
@Deprecated
public class RestoreDatabase {

    /**
     * Passed as the last argument to every backup call in restoreVersion.
     */
    private static final boolean DELETE_DATA_FROM_ORIGINAL = true;
    /**
     * Columns, constraints and indexes are all read at this one version, so the refilled tables
     * get the version-16 layout.
     */
    private static final int DOWNGRADE_VERSION = 16;
    /**
     * Backup tables are requested with an empty constraint list, unlike the column drops, which
     * pass the version-16 constraints and indexes.
     */
    private static final ImmutableList<DBConstraint> NO_CONSTRAINTS = ImmutableList.of();
    
    /**
     * Recreates the database tables, using the given list of statements. If an error occurs, aborts without marking the transaction successful.
     * @param database The database that the tables are in.
     * @param statements The statements required to recreate the tables.
     */
    private void recreateTables(@Nonnull final SQLiteDatabase database,
                                @Nonnull final ImmutableList<String> statements) {
        // If any statement throws SQLException, the transaction is never marked successful, so
        // endTransaction rolls back every statement in the list.
        try {
            database.beginTransaction();
            for (final String statement : statements) {
                DLog.logf("DWNLD DB Executing SQL statement: %s", statement);
                database.execSQL(statement);
            }
            // Reached only after every statement has run without throwing.
            database.setTransactionSuccessful();
        }
        catch (final SQLException e) {
            // The exception is logged and not rethrown, so callers get no signal that the restore
            // failed. The log shows this object, not the failing statement.
            DLog.exceptionf(e, "DWNLD DB Failed upgrade: %s", this);
        }
        finally {
            // Runs on success and on failure. It commits only if setTransactionSuccessful was
            // called, and rolls back otherwise.
            database.endTransaction();
        }
    }

    /**
     * Performs the actions to restore to version 16.
     * @param db The database to restore to version 16.
     */
    private void restoreVersion(final SQLiteDatabase db) {
        // Statements run in the order they are added. Every backup and column drop is queued
        // before any refill, and all of them run in one transaction in recreateTables.
        final ImmutableList.Builder<String> restoreVersionSpecificActionBuilder = ImmutableList.builder();
        // back up the data of the download table
        restoreVersionSpecificActionBuilder.addAll(
                DBSchemaUtils.createBackupTableStatements("download", "download_data", DownloadsTable.getColumnsForVersion(DOWNGRADE_VERSION), NO_CONSTRAINTS, DELETE_DATA_FROM_ORIGINAL));
        // back up the data of the title offer table
        restoreVersionSpecificActionBuilder.addAll(
                DBSchemaUtils.createBackupTableStatements("title_offer", "title_offer_data", TitleOffersTable.getColumnsForVersion(DOWNGRADE_VERSION), NO_CONSTRAINTS, DELETE_DATA_FROM_ORIGINAL));
        // drop the newer columns of the title table, then back up its data
        restoreVersionSpecificActionBuilder.addAll(
                DBSchemaUtils.dropColumnStatements("title", TitleMetadataTable.getColumnsForVersion(DOWNGRADE_VERSION), TitleMetadataTable.getConstraintsForVersion(DOWNGRADE_VERSION), TitleMetadataTable.getIndexesForVersion(DOWNGRADE_VERSION)));
        // Queued after the title column drop, so the backup copies only the version-16 title
        // columns.
        restoreVersionSpecificActionBuilder.addAll(
                DBSchemaUtils.createBackupTableStatements("title", "title_data", TitleMetadataTable.getColumnsForVersion(DOWNGRADE_VERSION), NO_CONSTRAINTS, DELETE_DATA_FROM_ORIGINAL));
        // back up the data of the season offer table
        restoreVersionSpecificActionBuilder.addAll(
                DBSchemaUtils.createBackupTableStatements("season_offer", "season_offer_data", SeasonOffersTable.getColumnsForVersion(DOWNGRADE_VERSION), NO_CONSTRAINTS, DELETE_DATA_FROM_ORIGINAL));
        // drop the newer columns of the season table
        restoreVersionSpecificActionBuilder.addAll(
                DBSchemaUtils.dropColumnStatements("season", SeasonMetadataTable.getColumnsForVersion(DOWNGRADE_VERSION), SeasonMetadataTable.getConstraintsForVersion(DOWNGRADE_VERSION), SeasonMetadataTable.getIndexesForVersion(DOWNGRADE_VERSION)));
        // fill in the tables with the data from their "backup" tables
        restoreVersionSpecificActionBuilder.addAll(
                DBSchemaUtils.createRestoreDataStatements("season_offer", "season_offer_data", SeasonOffersTable.getColumnsForVersion(DOWNGRADE_VERSION)));
        // Refills run in the reverse of backup order, season_offer first and download last. The
        // season table is only narrowed, never backed up or refilled.
        restoreVersionSpecificActionBuilder.addAll(
                DBSchemaUtils.createRestoreDataStatements("title", "title_data", TitleMetadataTable.getColumnsForVersion(DOWNGRADE_VERSION)));
        restoreVersionSpecificActionBuilder.addAll(
                DBSchemaUtils.createRestoreDataStatements("title_offer", "title_offer_data", TitleOffersTable.getColumnsForVersion(DOWNGRADE_VERSION)));
        restoreVersionSpecificActionBuilder.addAll(
                DBSchemaUtils.createRestoreDataStatements("download", "download_data", DownloadsTable.getColumnsForVersion(DOWNGRADE_VERSION)));
        // A failure in any statement rolls back the whole downgrade, and the database keeps its
        // prior layout.
        recreateTables(db, restoreVersionSpecificActionBuilder.build());
    }
}
