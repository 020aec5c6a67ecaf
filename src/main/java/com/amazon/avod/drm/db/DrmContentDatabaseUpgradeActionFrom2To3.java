package com.amazon.avod.drm.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;

/**
 * {@code UpgradeAction} implementation handling database upgrades from version 2 -> 3; inserting the
 * DRM Owner table, and migrating existing content into the new table.
 *
 * @deprecated  Should be deleted at the earliest opportunity as it uses a deprecated concept.
 */
@Deprecated
class DrmContentDatabaseUpgradeActionFrom2To3 implements UpgradeAction<SQLiteDatabase> {

    @Override
    public void applyUpgrade(final SQLiteDatabase database) {
        // orNull() turns a missing primary user into null, which the owner ID expression below
        // handles.
        final User devicePrimaryUser = MediaSystemSharedDependencies.getInstance().getIdentity().getHouseholdInfo().getDevicePrimaryUser()
                .orNull();

        // The owner ID is bound as an argument rather than formatted into the statement.
        final String ownerId = String.valueOf(devicePrimaryUser != null ? devicePrimaryUser.getAccountId() : null);
        // Copies every asin from drm_table, each with the same bound owner ID. With no primary
        // user, String.valueOf gives the text "null", so copied rows still satisfy owner_id NOT
        // NULL.
        final String insertQuery = String.format("INSERT INTO %s (asin,owner_id) SELECT asin, ? FROM %s ",
                DrmOwnerTable.TABLE_NAME,
                DrmContentTable.TABLE_NAME);

        try {
            DLog.logf("upgrading DRM database from 2 -> 3");
            // Creating the table and copying rows share one transaction, so neither is kept
            // without the other.
            database.beginTransaction();
            database.execSQL(DBSchemaUtils.createTableStatement(DrmOwnerTable.TABLE_NAME, DrmOwnerTable.COLUMNS));
            database.execSQL(insertQuery, new Object[] {ownerId});
            database.setTransactionSuccessful();
            DLog.logf("upgrading DRM database from 2 -> 3: succeded");
        } catch (final SQLException exception) {
            // The SQLException is logged and not rethrown, so the caller sees a normal return.
            // Because setTransactionSuccessful() was not reached, endTransaction() rolls back both
            // statements.
            DLog.exceptionf(exception, "Adding new table: " + DrmOwnerTable.TABLE_NAME);
        } finally {
            // If beginTransaction() itself failed, no transaction is open, and calling
            // endTransaction() would throw.
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": adding table " + DrmOwnerTable.TABLE_NAME;
    }
}
