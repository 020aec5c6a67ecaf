/*
 * Moves the download, drm, title and title_offer tables to their version-14 column sets in one
 * all-or-nothing pass. applyUpgrade gathers SQL from DBSchemaUtils in a fixed order. First come
 * backup statements for download and title_offer into download_data and title_offer_data. Then
 * come column-drop statements for download, drm and title, then restore statements that bring the
 * title_offer and download data back. recreateTables runs the whole list inside one SQLite
 * transaction, so a failed statement leaves every table as it was before the upgrade began.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.userdownload.internal.database.DownloadsTable;
import com.amazon.avod.userdownload.internal.database.DrmTable;
import com.amazon.avod.userdownload.internal.database.TitleMetadataTable;
import com.amazon.avod.userdownload.internal.database.TitleOffersTable;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Upgrades the tables in the downloads database from version 13 to 14.
 */
public class DownloadsDBUpgradeActionFrom13To14 implements UpgradeAction<SQLiteDatabase> {

    /**
     * Schema version used to look up each table class's columns, constraints and indexes, so every
     * generated statement targets the same version-14 layout.
     */
    private static final int TARGET_VERSION = 14;

    /**
     * Flag handed to both backup calls, so the download and title_offer copies are built with the
     * same setting.
     */
    private static final boolean DELETE_DATA_FROM_ORIGINAL = true;

    /**
     * Empty list given to the backup calls, so no constraints are passed in when the copy
     * statements are built.
     */
    private static final ImmutableList<DBConstraint> NO_CONSTRAINTS = ImmutableList.of();

    /**
     * Runs the statements in list order within one transaction. If any execSQL throws
     * SQLException, it is logged and swallowed, setTransactionSuccessful is skipped, and
     * endTransaction in the finally block rolls back every earlier statement. The caller then sees
     * a normal return and the old layout. Other runtime exceptions propagate, but the finally
     * block still ends and rolls back the transaction.
     */
    private void recreateTables(@Nonnull final SQLiteDatabase instance,
            @Nonnull final ImmutableList<String> statements) {
        try {
            instance.beginTransaction();
            for (final String statement : statements) {
                DLog.logf("DWNLD DB Executing SQL statement: %s", statement);
                instance.execSQL(statement);
            }
            
            // Reached only after every statement ran; without this mark, endTransaction would
            // discard all the work.
            instance.setTransactionSuccessful();
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed upgrade: %s", this);
        } finally {
            instance.endTransaction();
        }
    }

    @Override
    public void applyUpgrade(@Nonnull final SQLiteDatabase instance) {
        Preconditions.checkNotNull(instance, "instance");
        
        final ImmutableList.Builder<String> statementBuilder = ImmutableList.builder();

        // The backup statements are placed before any drop statement, so the download and
        // title_offer data is taken before the drop statements below change the tables.
        statementBuilder.addAll(DBSchemaUtils.createBackupTableStatements("download",
                                        "download_data",
                                        DownloadsTable.getColumnsForVersion(TARGET_VERSION),
                                        NO_CONSTRAINTS,
                                        DELETE_DATA_FROM_ORIGINAL));

        statementBuilder.addAll(DBSchemaUtils.createBackupTableStatements("title_offer",
                                        "title_offer_data",
                                        TitleOffersTable.getColumnsForVersion(TARGET_VERSION),
                                        NO_CONSTRAINTS,
                                        DELETE_DATA_FROM_ORIGINAL));

        statementBuilder.addAll(DBSchemaUtils.dropColumnStatements("download",
                                        DownloadsTable.getColumnsForVersion(TARGET_VERSION),
                                        DownloadsTable.getConstraintsForVersion(TARGET_VERSION),
                                        DownloadsTable.getIndexesForVersion(TARGET_VERSION)));

        statementBuilder.addAll(DBSchemaUtils.dropColumnStatements("drm",
                                        DrmTable.getColumnsForVersion(TARGET_VERSION),
                                        DrmTable.getConstraintsForVersion(TARGET_VERSION),
                                        DrmTable.getIndexesForVersion(TARGET_VERSION)));

        statementBuilder.addAll(DBSchemaUtils.dropColumnStatements("title",
                                        TitleMetadataTable.getColumnsForVersion(TARGET_VERSION),
                                        TitleMetadataTable.getConstraintsForVersion(TARGET_VERSION),
                                        TitleMetadataTable.getIndexesForVersion(TARGET_VERSION)));

        // Restore statements come after all the drops, so they write into the already reshaped
        // tables; title_offer is restored before download.
        statementBuilder.addAll(DBSchemaUtils.createRestoreDataStatements("title_offer",
                                        "title_offer_data",
                                        TitleOffersTable.getColumnsForVersion(TARGET_VERSION)));

        statementBuilder.addAll(DBSchemaUtils.createRestoreDataStatements("download",
                                        "download_data",
                                        DownloadsTable.getColumnsForVersion(TARGET_VERSION)));
        

        // Nothing touches the database until this call, which executes the whole list as a single
        // transaction.
        recreateTables(instance, statementBuilder.build());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": repairing tables";
    }
}
