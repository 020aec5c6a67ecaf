/*
 * Stores DRM license records keyed by ASIN in the SQLite table drm_table and links ASINs to owner
 * IDs in drm_owner_table, reaching both through a database helper supplier built in the
 * constructor. Each operation fetches a readable or writable database from the supplier, runs one
 * query or delete, catches SQLiteException and logs it, then returns an empty collection, null,
 * zero or false instead of throwing. Single-value lookups share getGenericValue, which takes an
 * Extractor to read the typed column. License rows are written with insert-or-replace, and
 * recordOwner adds an owner row only once a license row for that ASIN exists, so licenses must be
 * recorded before their owners. The exclusive-content query finds the ASINs owned by one customer
 * alone and maps them back to identifiers through their drm_id.
 */
package com.amazon.avod.drm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.drm.playready.PlayReadyContentIdentifier;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * An implementation of DRM content registry using Android's SQLiteDatabase database.
 */
@Deprecated
public class AndroidDrmContentRegistry implements DrmContentRegistry {

    /**
     * Projection for full-record reads; createRecordFromCursor looks each column up by name, so
     * the order here is free but all five columns must stay listed.
     */
    private static final String[] CONTENT_TABLE_COLUMNS = { "asin", "drm_id", "type", "expiry", "view_hours" };
    /**
     * Projection for owner lookups; only owner_id is read back from it, while asin is matched in
     * the where clause.
     */
    private static final String[] OWNER_TABLE_COLUMNS = { "asin", "owner_id" };

    /**
     * No database handle is kept in a field; every method calls get() and then opens a readable or
     * writable database for that single call.
     */
    private final DBOpenHelperSupplier mDBOpenHelperSupplier;

    // Private interface for generic database value extraction, see getGenericValue() below
    private interface Extractor<T> {
        /**
         * Reads one typed value from the cursor's current row; the caller has already moved the
         * cursor onto that row and resolved the column index.
         */
        T get(final Cursor currRecord, final int columnIndex);
    }

    @Inject
    public AndroidDrmContentRegistry(final Context context) {
        // Only wires the supplier to the upgrade manager and the database definition; no database
        // is opened until the first query.
        mDBOpenHelperSupplier =
                new DBOpenHelperSupplier(context, new DrmContentDatabaseUpgradeManager(), new DrmContentDatabase());
    }

    /**
     * The cursor must sit on a row and its projection must include all five content columns,
     * because each one is looked up by name; a narrower projection such as the ones in
     * getGenericValue cannot be passed here.
     */
    private DrmContentRecord createRecordFromCursor(final Cursor record) {
        return new DrmContentRecord(record.getString(record.getColumnIndex("asin")),
                record.getString(record.getColumnIndex("drm_id")),
                record.getString(record.getColumnIndex("type")),
                record.getLong(record.getColumnIndex("expiry")),
                record.getLong(record.getColumnIndex("view_hours")));
    }

    @SuppressWarnings("unused")
    private void dumpRegistry() {
        Cursor registry = null;
        try {
            // A null projection selects every column, which createRecordFromCursor needs.
            registry = mDBOpenHelperSupplier.get().getReadableDatabase().query("drm_table", null, null, null, null, null, null);
            if (registry.getCount() == 0) {
                DLog.devf("DRM database is empty");
            } else {
                DLog.devf("DRM DATABASE DUMP");
                // Used only to number records in the log, starting from 0.
                int recordNumber = 0;
                while (registry.moveToNext()) {
                    DLog.devf("Record %s: %s", recordNumber++, createRecordFromCursor(registry));
                }
            }
        } catch (SQLiteException e) {
            DLog.exceptionf(e, "Dumping DRM license database");
        } finally {
            if (registry != null) {
                registry.close();
            }
        }
    }

    /**
     * Null inputs throw NullPointerException here, before any database is opened; the license type
     * is stored by its DB name and expiry in seconds, matching what removeExpiredEntries compares
     * against.
     */
    private static ContentValues getContentValuesForDrmTable(
            final String asin, final String drmAssetId, final DrmContentRights drmRights) {
        Preconditions.checkNotNull(asin, "asin");
        Preconditions.checkNotNull(drmAssetId, "drmAssetId");
        Preconditions.checkNotNull(drmRights, "drmRights");

        final ContentValues contentValues = new ContentValues();
        contentValues.put("asin", asin);
        contentValues.put("drm_id", drmAssetId);
        contentValues.put("type", drmRights.getLicenseType().getDBName());
        contentValues.put("expiry", drmRights.getExpiryTimeInSeconds());
        contentValues.put("view_hours", drmRights.getViewingHours());
        return contentValues;
    }

    /**
     * Builds one drm_owner_table row; null arguments fail fast with NullPointerException.
     */
    private ContentValues getContentValuesForOwnerTable(
            final String asin, final String ownerId) {
        Preconditions.checkNotNull(asin, "asin");
        Preconditions.checkNotNull(ownerId, "ownerId");
        final ContentValues contentValues = new ContentValues();
        contentValues.put("asin", asin);
        contentValues.put("owner_id", ownerId);
        return contentValues;
    }

    // Builds "asin IN (...)" with every ASIN escaped as an SQL string literal
    private static String createAsinInClause(final List<String> asins) {
        final List<String> escapedAsins = new LinkedList<>();
        for (final String asin : asins) {
            escapedAsins.add(DatabaseUtils.sqlEscapeString(asin));
        }
        return String.format("%s IN (%s)", "asin", TextUtils.join(", ", escapedAsins));
    }

    /**
     * Returns the extractor's value only when exactly one row matches; zero rows, more than one
     * row, or an SQLiteException all yield defaultValue. keyValue is bound as a query argument,
     * but keyColumn and valueColumn are pasted into SQL and must be column names.
     */
    private <T> T getGenericValue(
            final String keyColumn, final String keyValue, final String valueColumn, final T defaultValue, final Extractor<T> valueExtractor) {
        Cursor results = null;
        T foundValue = defaultValue;
        try {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getReadableDatabase();
            results = database.query("drm_table",
                    new String[] { valueColumn },
                    keyColumn + "=?",
                    new String[] { keyValue },
                    null, null, null);
            // Resolved once, before any row is read, from the single-column projection.
            final int columnIndex = results.getColumnIndex(valueColumn);

            final int numberOfResults = results.getCount();
            if (numberOfResults == 1) {
                // A new cursor sits before the first row, so it must be moved before the extractor
                // can read.
                results.moveToNext();
                foundValue = valueExtractor.get(results, columnIndex);
            } else if (numberOfResults != 0) {
                DLog.errorf("DRM database query for \"%s=%s\" returned %s results (expected 0 or 1)",
                        keyColumn, keyValue, numberOfResults);
            }
        } catch (SQLiteException e) {
            DLog.exceptionf(e, "Could not open readable database");
        } finally {
            if (results != null) {
                results.close();
            }
        }
        return foundValue;
    }

    /**
     * A null or empty key is rejected with IllegalArgumentException before the database is
     * touched; the int default is boxed to fit the generic helper.
     */
    private int getIntegerValue(
            final String keyColumn, final String keyValue, final String valueColumn, final int defaultValue) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(keyValue), "Bad %s argument: \"%s\"", keyColumn, keyValue);
        return getGenericValue(keyColumn, keyValue, valueColumn, defaultValue, new Extractor<Integer>() {
            @Override public Integer get(final Cursor currRecord, final int columnIndex) {
                return currRecord.getInt(columnIndex);
            }
        });
    }

    /**
     * Runs one IN query for all given ASINs and builds an identifier from each matching row's asin
     * and drm_id. ASINs without a drm_table row are simply absent, and without ORDER BY the output
     * order is not tied to the input order. An empty list returns an empty result without opening
     * the database. Identifiers read before an SQLiteException are still returned.
     */
    private ImmutableList<PlayReadyContentIdentifier> getPlayreadyContentIdentifierList(final ImmutableList<String> asins) {
        Cursor results = null;
        final ImmutableList.Builder<PlayReadyContentIdentifier> contentIdentifierListBuilder = ImmutableList.builder();

        if (!asins.isEmpty()) {
            try {
                final SQLiteDatabase database = mDBOpenHelperSupplier.get().getWritableDatabase();
                // The ASINs are escaped into the clause itself, so no selection arguments are
                // passed to the query.
                final String whereClause = createAsinInClause(asins);
                results = database.query(
                        "drm_table",
                        new String[] {"drm_id", "asin" },
                        whereClause,
                        null,
                        null,
                        null,
                        null);
                while (results.moveToNext()) {
                    final String kid = results.getString(results.getColumnIndex("drm_id"));
                    final String currAsin = results.getString(results.getColumnIndex("asin"));
                    final PlayReadyContentIdentifier contentIdentifier = PlayReadyContentIdentifier.createUsingTitleIdAndDrmAssetId(currAsin, kid);
                    contentIdentifierListBuilder.add(contentIdentifier);
                }
            } catch (SQLiteException e) {
                DLog.exceptionf(e, "Could not open writable database");
            } finally {
                if (results != null) {
                    results.close();
                }
            }
        }
        return contentIdentifierListBuilder.build();
    }

    /**
     * Same guard as getIntegerValue: a null or empty key throws IllegalArgumentException,
     * otherwise the value is read as a string through getGenericValue.
     */
    private String getStringValue(
            final String keyColumn, final String keyValue, final String valueColumn, final String defaultValue) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(keyValue), "Bad %s argument: \"%s\"", keyColumn, keyValue);
        return getGenericValue(keyColumn, keyValue, valueColumn, defaultValue, new Extractor<String>() {
            @Override public String get(final Cursor currRecord, final int columnIndex) { return currRecord.getString(columnIndex); }
        });
    }

    /**
     * With CONFLICT_REPLACE, a row that breaks one of the table's uniqueness constraints replaces
     * the existing row instead of failing the insert. Failures are logged only; callers get no
     * result back.
     */
    private void insertValues(@Nonnull final String table, @Nonnull final ContentValues contentValues) {
        final long result;
        try {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getWritableDatabase();
            // insertWithOnConflict returns the new row id, or -1 on error, so a negative result
            // marks the failure.
            result = database.insertWithOnConflict(table, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            // See SQLiteDatabase.insert()
            if (result < 0) {
                DLog.errorf("Failed to add/update entry for Table %s in DRM database", table);
            }
        } catch (SQLiteException e) {
            DLog.exceptionf(e, "Creating a DRM license record table: %s", table);
        }
    }

    /**
     * Both values are bound as query arguments. More than one matching row still counts as
     * existing, while an SQLiteException makes this return false.
     */
    private boolean ownerRecordExists(
            @Nonnull final String asin, @Nonnull final String ownerId) {
        Cursor results = null;

        try {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getReadableDatabase();
            results = database.query("drm_owner_table",
                    OWNER_TABLE_COLUMNS,
                    "asin=? AND owner_id=?",
                    new String[] { asin, ownerId },
                    null, null, null);

            final int numberOfResults = results.getCount();
            if (numberOfResults == 1) {
                // Exactly one row is the expected case for an (asin, owner) pair.
                return true;
            } else if (numberOfResults != 0) {
                // There should be at most one record for each (asin, owner) pair.
                DLog.errorf("This should not happen, DRM database query returned %s results (expected 0 or 1)",
                        numberOfResults);
                return true;
            }
        } catch (SQLiteException e) {
            DLog.exceptionf(e, "Reading the DRM license record for: %s", asin);
        } finally {
            if (results != null) {
                results.close();
            }
        }
        return false;
    }

    /**
     * Returns true when there is nothing to delete, because getLicenseRecord found no row, and
     * true again when exactly one row is deleted. It returns false when the delete removes zero or
     * several rows or throws. getLicenseRecord rejects a null or empty ASIN with
     * IllegalArgumentException.
     */
    private boolean removeLicense(@Nonnull final String asin) {
        if (getLicenseRecord(asin) != null) {
            try {
                final SQLiteDatabase database = mDBOpenHelperSupplier.get().getWritableDatabase();
                final int result = database.delete("drm_table", "asin=?", new String[] { asin });
                if (result == 1) {
                    DLog.logf("Removed entry for %s from DRM database (DrmContentTable)", asin);
                } else if (result == 0) {
                    DLog.devf("No record found for %s in DRM database (DrmContentTable)", asin);
                } else {
                    // There should be at most one record for each ASIN, so delete() should
                    // return one of the values above.
                    DLog.errorf(
                            "Dropping record for %s from DRM database (DrmContentTable): SQLiteDatabase.delete() returned %s", asin, result);
                }
                return result == 1;
            } catch (SQLiteException e) {
                DLog.exceptionf(e, "Removing the DRM license record for: %s", asin);
            }
        } else {
            return true;
        }
        return false;
    }

    private boolean removeOwner(@Nonnull final String ownerId, @Nonnull final String asin) {
        // Same shape as removeLicense: a missing pair counts as success, and only a delete count
        // of exactly one returns true.
        if (ownerRecordExists(asin, ownerId)) {
            try {
                final SQLiteDatabase database = mDBOpenHelperSupplier.get().getWritableDatabase();
                final int result =
                        database.delete("drm_owner_table", "asin=? AND owner_id=?",
                                new String[] { asin, ownerId });
                if (result == 1) {
                    DLog.logf("Removed entry for asin: %s, from DRM database (DrmOwnerTable)", asin);
                } else if (result == 0) {
                    DLog.logf("No record found for asin: %s, in DRM database (DrmOwnerTable)", asin);
                } else {
                    // There should be at most one record for each (asin, owner) pair, so delete()
                    // should return one of the values above.
                    DLog.errorf(
                            "Dropping record for asin: %s from DRM database (DrmOwnerTable): SQLiteDatabase.delete() returned %s", asin, result);
                }
                return result == 1;
            } catch (SQLiteException e) {
                DLog.exceptionf(e, "Removing a DRM owner record for asin: %s", asin);
            }
        } else {
            return true;
        }
        return false;
    }
    @Override
    public Set<String> getAllOwners() {
        Set<String> registeredOwners = new HashSet<>();
        Cursor registry = null;
        try {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getReadableDatabase();
            registry = database.query("drm_owner_table", new String[] { "owner_id" }, null, null, null, null, null);
            if (registry.getCount() == 0) {
                DLog.logf("Owner Table is empty.");
            } else {
                while (registry.moveToNext()) {
                    registeredOwners.add(registry.getString(registry.getColumnIndex("owner_id")));
                }
            }
        } catch (SQLiteException e) {
            DLog.exceptionf(e, "Could not open readable database");
        } finally {
            if (registry != null) {
                registry.close();
            }
        }
        return registeredOwners;
    }

    @Override
    public Set<String> getAllOwnersForAsin(@Nonnull final String asin) {
        Set<String> registeredOwnersForAsin = new HashSet<>();
        Cursor registry = null;
        try {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getReadableDatabase();
            registry =
                    database.query("drm_owner_table", OWNER_TABLE_COLUMNS, "asin=?", new String[] { asin }, null, null, null);
            if (registry.getCount() == 0) {
                DLog.logf("No owners found for asin %s.", asin);
            } else {
                while (registry.moveToNext()) {
                    registeredOwnersForAsin.add(registry.getString(registry.getColumnIndex("owner_id")));
                }
            }
        } catch (SQLiteException e) {
            DLog.exceptionf(e, "Could not open readable database");
        } finally {
            if (registry != null) {
                registry.close();
            }
        }
        return registeredOwnersForAsin;
    }

    @Override
    public List<DrmContentRecord> getAllRecords() {
        final List<DrmContentRecord> result = new LinkedList<DrmContentRecord>();
        Cursor registry = null;
        try {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getReadableDatabase();
            registry = database.query("drm_table", CONTENT_TABLE_COLUMNS, null, null, null, null, null);
            if (registry.getCount() == 0) {
                DLog.devf("Content registry is empty");
            } else {
                while (registry.moveToNext()) {
                    result.add(createRecordFromCursor(registry));
                }
            }
        } catch (SQLiteException e) {
            DLog.exceptionf(e, "Reading all DRM license records");
        } finally {
            if (registry != null) {
                registry.close();
            }
        }
        return result;
    }

    @Override
    public ImmutableList<PlayReadyContentIdentifier> getContentExclusivelyLicensedBy(@Nonnull final String customerId) {
        // SELECT asin FROM drm_owner_table WHERE asin NOT IN (SELECT asin FROM drm_owner_table WHERE owner_id != XXXXX)
        Preconditions.checkNotNull(customerId, "CustomerId");
        Cursor results = null;

        // String.format inserts only fixed table and column names; customerId is bound through the
        // single ? placeholder.
        final String rawQueryString = String.format("SELECT %s FROM %s WHERE %s NOT IN (SELECT %s FROM %s WHERE %s != ?)",
                "asin", "drm_owner_table", "asin", "asin", "drm_owner_table", "owner_id");
        final ImmutableList.Builder<String> exclusivelyLicensedAsinsBuilder = ImmutableList.builder();

        try {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getWritableDatabase();
            results = database.rawQuery(rawQueryString, new String[] { customerId });
            while (results.moveToNext()) {
                final String currAsin = results.getString(results.getColumnIndex("asin"));
                exclusivelyLicensedAsinsBuilder.add(currAsin);
            }
        } catch (SQLiteException e) {
            DLog.exceptionf(e, "Could not open writable database");
        } finally {
            if (results != null) {
                results.close();
            }
        }
        // The second query runs even after an SQLiteException here, on whatever ASINs were read,
        // which may be none.
        return getPlayreadyContentIdentifierList(exclusivelyLicensedAsinsBuilder.build());
    }

    @Override
    public String getDrmAssetIdentifier(final String asin) {
        final String keyIdentifier = getStringValue("asin", asin, "drm_id", null);
        if (keyIdentifier != null) {
            DLog.devf("Found DrmAssetId for ASIN %s in database", asin);
        }
        return keyIdentifier;
    }

    @Override
    public DrmContentRecord getLicenseRecord(final String asin) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(asin), "Bad ASIN argument");
        Cursor results = null;

        try {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getReadableDatabase();
            results = database.query("drm_table", CONTENT_TABLE_COLUMNS, "asin=?", new String[] { asin }, null, null, null);

            final int numberOfResults = results.getCount();
            if (numberOfResults == 1) {
                // Moves from before-first onto the single row so createRecordFromCursor can read
                // it.
                results.moveToNext();
                return createRecordFromCursor(results);
            } else {
                if (numberOfResults == 0) {
                    DLog.devf("No record found for %s in DRM database", asin);
                } else {
                    // There should be at most one record for each ASIN, so SQLiteDatabase.query()
                    // should return at most one record from this.
                    DLog.errorf("DRM database query returned %s results (expected 0 or 1)", numberOfResults);
                }
            }
        } catch (SQLiteException e) {
            DLog.exceptionf(e, "Reading the DRM license record for: %s", asin);
        } finally {
            if (results != null) {
                results.close();
            }
        }
        return null;
    }

    @Override
    public DrmContentRights getLicenseRights(final String asin) {
        final DrmContentRecord licenseRecord = getLicenseRecord(asin);
        return (licenseRecord == null) ? null : licenseRecord.getRights();
    }

    @Override
    public long getRecordCount() {
        long result = 0;
        try {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getReadableDatabase();
            result = DatabaseUtils.queryNumEntries(database, "drm_table");
        } catch (SQLiteException e) {
            DLog.exceptionf(e, "Reading the DRM license record count");
        }
        return result;
    }

    @Override
    public Set<String> getRegisteredASINs() {
        Set<String> registeredASINs = new HashSet<>();
        Cursor registry = null;
        try {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getReadableDatabase();

            registry = database.query("drm_table", new String[] { "asin" }, null, null, null, null, null);
            if (registry.getCount() == 0) {
                DLog.logf("Content registry is empty.");
            } else {
                while (registry.moveToNext()) {
                    registeredASINs.add(registry.getString(registry.getColumnIndex("asin")));
                }
            }
        } catch (SQLiteException e) {
            DLog.exceptionf(e, "Could not open readable database");
        } finally {
            if (registry != null) {
                registry.close();
            }
        }
        return registeredASINs;
    }

    @Override
    public void recordLicense(final String asin, final String drmAssetId, final DrmContentRights drmRights) {
        DLog.logf("Adding a new entry for ASIN %s with KID %s: %s", asin, drmAssetId, drmRights);
        insertValues("drm_table", getContentValuesForDrmTable(asin, drmAssetId, drmRights));
    }

    @Override
    public void recordOwner(final String asin, final String parentAsinOwner) {
        DLog.logf("Adding a new owner entry for ASIN %s ", asin);
        if (!ownerRecordExists(asin, parentAsinOwner)) {
            if (getLicenseRecord(asin) != null) {
                insertValues("drm_owner_table", getContentValuesForOwnerTable(asin, parentAsinOwner));
            }
        }
    }

    @Override
    public void removeAllEntries() {
        DLog.logf("Removing all license records from the DRM content registry");
        try {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getWritableDatabase();
            // The where clause "1" makes SQLiteDatabase.delete remove every row and still return
            // the count, which the logs below report. The two deletes run without a transaction,
            // so a failure in the second leaves drm_table already emptied.
            final int deletedLicenseCount = database.delete("drm_table", "1", null);
            final int deletedOwnerCount = database.delete("drm_owner_table", "1", null);
            if (deletedLicenseCount != 0) {
                DLog.logf("Removed %s license record[s] from DRM content registry", deletedLicenseCount);
            }
            if (deletedOwnerCount != 0) {
                DLog.logf("Removed %s owner record[s] from DRM content registry", deletedOwnerCount);
            }
        } catch (SQLiteException e) {
            DLog.exceptionf(e, "Could not open writable database");
        }
    }

    @Override
    public void removeExpiredEntries() {
        DLog.logf("Removing expired license records from the DRM content registry");
        // Converted to seconds so it matches the expiry unit written by
        // getContentValuesForDrmTable.
        final long currentTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        final String whereClause = String.format("%s != '%s' AND %s < %s", "type", DrmStoredRights.LicenseType.ETERNAL.toString(), "expiry",
                String.valueOf(currentTimeInSeconds));

        try {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getWritableDatabase();
            final int numberOfExpiredRecordsDeleted = database.delete("drm_table", whereClause, null);

            if (numberOfExpiredRecordsDeleted != 0) {
                DLog.logf("Removed %s expired license record[s] from the DRM content registry", numberOfExpiredRecordsDeleted);
            }
        } catch (SQLiteException e) {
            DLog.exceptionf(e, "Could not open writable database");
        }
    }

    @Override
    public void removeLicenseRecords(@Nonnull final ImmutableList<String> asinsToBeDeleted) {
        Preconditions.checkNotNull(asinsToBeDeleted, "asinsToBeDeleted");
        if (!asinsToBeDeleted.isEmpty()) {
            DLog.logf("Removing license records for asins %s from DrmContentTable", asinsToBeDeleted);
            try {
                final SQLiteDatabase database = mDBOpenHelperSupplier.get().getWritableDatabase();
                final String whereClause = createAsinInClause(asinsToBeDeleted);
                database.delete("drm_table", whereClause, null);
            } catch (SQLiteException e) {
                DLog.exceptionf(e, "Could not open writable database");
            }
        }
    }

    @Override
    public void removeOwnerEntries(@Nonnull final String ownerId) {
        Preconditions.checkNotNull(ownerId, "ownerId");

        final String whereClause = String.format("%s = ?", "owner_id");
        try {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getWritableDatabase();
            final int numberOfOwnerRecordsDeleted = database.delete("drm_owner_table", whereClause, new String[] { ownerId });
            DLog.logf("Removed %s record[s] from DrmOwnerTable", numberOfOwnerRecordsDeleted);
        } catch (SQLiteException e) {
            DLog.exceptionf(e, "Could not open writable database");
        }
    }


}
