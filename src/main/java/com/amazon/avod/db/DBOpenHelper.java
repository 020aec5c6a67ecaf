/*
 * Opens a SQLite database described by an ADatabaseInstance, creating its tables and indexes on
 * first creation and passing version upgrades to an UpgradeManager. Every connection is configured
 * with write-ahead logging and foreign keys, and its files are shared through the StorageHelper.
 * Both getReadableDatabase and getWritableDatabase lock the helper and go through getDatabase.
 * That method creates the parent directory, retries the open once after a permission repair, and
 * discards a connection whose open ran onUpgrade. The static deleteDatabase removes the database
 * file along with its journal, WAL, shm and "-mj" sibling files.
 */
package com.amazon.avod.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteAccessPermException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.internal.AmazonSharingProxy;
import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.upgrade.UpgradeManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.ReflectionUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

/**
 * SQLiteOpenHelper calls onConfigure on every connection before onCreate or onUpgrade, and calls
 * onOpen last, so sharing and configuration are applied again at each of these steps.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    /**
     * The {@link SQLiteOpenHelper#setWriteAheadLoggingEnabled(boolean)} method is supported by devices API Level 16 and above.
     */
    private static final boolean CAN_ENABLE_WAL_ON_HELPER = Build.VERSION.SDK_INT > 15;

    /**
     * Wraps SQLiteOpenHelper.setWriteAheadLoggingEnabled(boolean) so it is called by reflection;
     * enableWriteAheadLoggingIfAvailable invokes it only when the API level is 16 or higher.
     */
    private static final ReflectionUtils.MethodWrapperFactory<Void> ENABLE_WAL = new ReflectionUtils.MethodWrapperFactory<Void>(!CAN_ENABLE_WAL_ON_HELPER,
            SQLiteOpenHelper.class, "setWriteAheadLoggingEnabled", Boolean.TYPE);

    @Nonnull
    private final ADatabaseInstance mDbInstance;

    @Nonnull
    private final StorageHelper mStorageHelper;

    @Nonnull
    private final UpgradeManager<SQLiteDatabase> mUpgradeManager;

    @Nonnull
    private final AmazonSharingProxy mAmazonSharer;

    /**
     * If set, the upcoming (or most recent, depending on the referencing thread's delay in obtaining a database connection)
     * {@link SQLiteDatabase} instance fetch will include an upgrade operation. Must be volatile to guarantee JMM visibility.
     */
    private volatile boolean mIsVersionChange = false;

    DBOpenHelper(@Nonnull final Context context, @Nonnull final ADatabaseInstance dbInstance,
            @Nonnull final UpgradeManager<SQLiteDatabase> upgradeManager) {
        this(context, dbInstance, upgradeManager, StorageHelper.getInstance(), AmazonSharingProxy.getInstance());
    }

    /**
     * Primary constructor for creating a new {@link DBOpenHelper} instance. Also provided for test purposes.
     *
     * @param context Android context This should be an <b>application</b> context.
     * @param dbInstance The database instance to open.
     * @param upgradeManager The upgrade manager to use for this helper.
     */
    @VisibleForTesting
    protected DBOpenHelper(@Nonnull final Context context, @Nonnull final ADatabaseInstance dbInstance,
            @Nonnull final UpgradeManager<SQLiteDatabase> upgradeManager, @Nonnull final StorageHelper storageHelper,
            @Nonnull final AmazonSharingProxy amazonSharingProxy) {
        // The path is resolved through the given storage helper rather than the field, because
        // fields cannot be assigned before super; the instance's version is the target that
        // decides whether onCreate or onUpgrade runs, and the null factory selects the default
        // cursor factory.
        super(context, dbInstance.getFilePath(storageHelper), null, dbInstance.getDBVersion());
        mDbInstance = Preconditions.checkNotNull(dbInstance, "instance");
        mUpgradeManager = Preconditions.checkNotNull(upgradeManager, "upgradeManager");

        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
        mAmazonSharer = Preconditions.checkNotNull(amazonSharingProxy, "amazonSharingProxy");

        // Runs in the constructor so that write-ahead logging is set on the helper before it opens
        // any connection.
        enableWriteAheadLoggingIfAvailable();
    }

    /**
     * Closes the connection and ignores a null argument.
     */
    public static void close(final SQLiteDatabase database) {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Sets connection-specific options on the provided database connection.
     *
     * @param database The database connection to configure.
     */
    private void configureDatabase(@Nonnull final SQLiteDatabase database) {
        // enableWriteAheadLogging returns false on a read-only connection, so the error is logged
        // only when a writable connection fails to switch.
        final boolean isEnableWAL = database.enableWriteAheadLogging();
        if (!database.isReadOnly() && !isEnableWAL) {
            DLog.errorf("Write ahead logging could not be enabled for a writable database connection: %s", mDbInstance.getDBName());
        }
        enableForeignKeys(database);
    }

    /**
     * Check if database directory exists and if not, create it.  Then share the DB directory.
     */
    private void createDbDirectoryIfNeeded(@Nullable final String dbFileName) {
        if (dbFileName != null) {
            final File dir = new File(dbFileName).getParentFile();
            // The directory is shared only if it already exists or mkdirs succeeded; if creation
            // fails, nothing is logged here, and the open that follows is left to fail.
            if (dir.exists() ? true : dir.mkdirs()) {
                mStorageHelper.shareFile(dir);
            }
        }
    }

    private void createIndexes(final SQLiteDatabase database) {
        for (final DBTable table : mDbInstance.getDBTables()) {
            createIndexes(database, table);
        }
    }

    /**
     * The try wraps the whole loop, so a failing CREATE INDEX skips the remaining indexes of this
     * table only, while the other tables still get theirs.
     */
    private void createIndexes(final SQLiteDatabase database, final DBTable table) {
        DLog.logf("Creating indexes for table \"%s\"", table.getTableName());

        try {
            for (final Map.Entry<String, String> index : table.getIndexes().entrySet()) {
                final String sql = DBSchemaUtils.createIndexStatement(table.getTableName(), index.getKey(), index.getValue());
                DLog.devf("Executing SQL statement: %s", sql);
                database.execSQL(sql);
            }
        } catch (final SQLException e) {
            DLog.exceptionf(e, "Creating indexes");
        }
    }

    /**
     * A failed CREATE TABLE is logged and swallowed, so onCreate goes on to the next table and to
     * index creation.
     */
    private void createTable(final SQLiteDatabase database, final DBTable table) {
        DLog.logf("Creating table \"%s\" in database \"%s\"", table.getTableName(), mDbInstance.getDBName());

        try {
            final String sql = DBSchemaUtils.createTableStatement(table.getTableName(), table.getColumns(), table.getConstraints());
            DLog.devf("Executing SQL statement: %s", sql);
            database.execSQL(sql);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "Creating table");
        }
    }

    private void createTables(final SQLiteDatabase database) {
        for (final DBTable table : mDbInstance.getDBTables()) {
            createTable(database, table);
        }
    }

    /**
     * The result is true if at least one delete succeeded, because each result is OR-ed in; for
     * example, when only the main file and "-wal" exist, the result is true. A null file returns
     * false.
     */
    public static boolean deleteDatabase(@Nullable final File file) {
        boolean isDbDeleted = false;
        if (file != null) {
            isDbDeleted |= file.delete();

            // Delete the journal file
            isDbDeleted |= new File(file.getPath() + "-journal").delete();

            // Delete the WAL files
            isDbDeleted |= new File(file.getPath() + "-shm").delete();
            isDbDeleted |= new File(file.getPath() + "-wal").delete();

            // Delete other random junk files that could be left behind
            final File parentDir = file.getParentFile();
            if (parentDir != null) {
                // Matches every sibling whose name starts with the database file name plus "-mj",
                // such as leftover master-journal files.
                final String baseFilePrefix = file.getName() + "-mj";
                final File[] matchingFiles = parentDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(@Nonnull final File pathname) {
                        return pathname.getName().startsWith(baseFilePrefix);
                    }
                });

                // listFiles returns null when the parent is not a readable directory, so no extra
                // files are deleted in that case.
                if (matchingFiles != null) {
                    for (final File f : matchingFiles) {
                        isDbDeleted |= f.delete();
                    }
                }
            }

        }
        return isDbDeleted;
    }

    private void enableForeignKeys(@Nonnull final SQLiteDatabase database) {
        if (!database.isReadOnly()) {
            database.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /*
     * If possible, enables write ahead logging for the database.
     */
    private void enableWriteAheadLoggingIfAvailable() {
        if (CAN_ENABLE_WAL_ON_HELPER) {
            ENABLE_WAL.createForInstance(DBOpenHelper.this).call(true);
        }
    }

    /**
     * The provider supplies either the readable or the writable open from the superclass, so the
     * directory, permission-retry and upgrade-reset logic is shared by both.
     */
    @Nonnull
    private SQLiteDatabase getDatabase(@Nonnull final Provider<SQLiteDatabase> databaseProvider) {
        // SQLite does not create missing parent directories, so the directory must exist before
        // the provider opens the file.
        createDbDirectoryIfNeeded(getDatabaseName());
        SQLiteDatabase database;
        try {
            database = databaseProvider.get();
        } catch (SQLiteCantOpenDatabaseException | SQLiteAccessPermException e) {
            boolean hasFixedPermission = mAmazonSharer.forceFixPermissions("Db:" + mDbInstance.getClass().getSimpleName());
            if (!hasFixedPermission) {
                throw e;
            }

            database = databaseProvider.get();
        }

        // onUpgrade sets this flag while the provider's open is running. The connection that ran
        // the upgrade is closed, and a fresh one is fetched, so the caller gets a connection
        // opened after the upgrade.
        if (mIsVersionChange) {
            DLog.logf("Detected version change for %s, resetting DB connection", mDbInstance.getDBName());

            database.close();
            // The flag is cleared before the second fetch so that the check below can detect a
            // second upgrade; if one occurs, it throws IllegalStateException.
            mIsVersionChange = false;
            final SQLiteDatabase upgradedDatabase = databaseProvider.get();
            Preconditions.checkState(!mIsVersionChange, "Database upgrade occurred on two subsequent fetch attempts for %s",
                    mDbInstance.getDBName());

            Profiler.incrementCounter("AIVMCCORE-2849:DatabaseUpgradeConnectionReset-Occurrence");
            // The superclass may hand back the same cached object; that case is counted and
            // logged, but the object is still returned.
            if (database == upgradedDatabase) {
                Profiler.incrementCounter("AIVMCCORE-2849:DatabaseUpgradeConnectionReset-Failed");
                DLog.warnf("Attempted to acquire a fresh database connection following an upgrade but obtained the same instance: %s",
                        mDbInstance.getDBName());
            }

            // At this point, we should have the upgraded database.
            database = upgradedDatabase;
        }

        return database;
    }

    private void share(final SQLiteDatabase database) {
        // Only instances that require shared file permissions are shared; each file among the
        // base, journal, WAL and shm files is shared only if it currently exists.
        if (mDbInstance.requiresSharedFilePermissions()) {
            // files match those referenced in the Android SQLiteDatabase code
            final String dbPath = database.getPath();
            final String[] fileExtensions = {
                    "",  // The base file
                    "-journal",
                    "-wal",
                    "-shm",
            };
            for (final String ext : fileExtensions) {
                final File dbFile = new File(dbPath + ext);
                if (dbFile.exists()) {
                    mStorageHelper.shareFile(dbFile);
                }
            }
        }
    }

    /**
     * Do all of the plumbing for upgrading the database: flags the version change so the next connection fetch is reset,
     * then passes the versions to the UpgradeManager to do the correct work.
     *
     * @param db            Database to upgrade
     * @param lowestVersion Version to upgrade from
     * @param highestVersion Version to upgrade to
     */
    private void upgradeDB(final SQLiteDatabase db, final int lowestVersion, final int highestVersion) {
        // The flag is set before delegating, so getDatabase sees it when the open that triggered
        // this upgrade returns.
        mIsVersionChange = true;
        mUpgradeManager.upgrade(db, lowestVersion, highestVersion);
    }

    /**
     * Deletes rows from every table using that table's cleanup where-clause. A SQLiteException is
     * logged and ends the cleanup early; the connection is closed and the trace is ended in either
     * case.
     */
    public void cleanupDB() {
        SQLiteDatabase db = null;
        final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:CleanupDB", this.getClass().getSimpleName());

        try {
            // We're only expecting to clear out some state, so only use the writable DB connection.
            db = getWritableDatabase();

            for (final DBTable table : mDbInstance.getDBTables()) {
                db.delete(table.getTableName(), table.getCleanUpWhereClause(), null);
                DLog.devf("Cleaned up DB table: %s", table.getTableName());
            }

        } catch (final SQLiteException e) {
            DLog.exceptionf(e, "Couldn't clean up database");
            return;
        } finally {
            if (db != null) {
                db.close();
            }
            Profiler.endTrace(trace);
        }
    }

    /**
     * Opens the writable connection only to learn the file path, which can itself create or
     * upgrade the database, then closes it so the files can be deleted.
     */
    boolean deleteDatabase() {
        final SQLiteDatabase writableDatabase = getWritableDatabase();
        final String dbPath = writableDatabase.getPath();
        writableDatabase.close();
        return deleteDatabase(new File(dbPath));
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Locking the helper serializes fetches, so the version-change flag and the
        // close-and-reopen in getDatabase are never interleaved between threads.
        synchronized (this) {
            return getDatabase(new Provider<SQLiteDatabase>() {
                @Override
                public SQLiteDatabase get() {
                    // DBOpenHelper.super is used to reach SQLiteOpenHelper's implementation;
                    // calling the override here would recurse into getDatabase.
                    return DBOpenHelper.super.getReadableDatabase();
                }
            });
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        synchronized (this) {
            return getDatabase(new Provider<SQLiteDatabase>() {
                @Override
                public SQLiteDatabase get() {
                    return DBOpenHelper.super.getWritableDatabase();
                }
            });
        }
    }

    @Override
    public void onConfigure(final SQLiteDatabase db) {
        share(db);
        configureDatabase(db);
        DLog.devf("Configured database \"%s\"", mDbInstance.getDBName());
    }

    /**
     * Tables are created before indexes because each index refers to its table's columns.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        createTables(db);
        createIndexes(db);

        share(db);
        configureDatabase(db);

        DLog.logf("Created database \"%s\"", mDbInstance.getDBName());
    }

    @Override
    @Deprecated
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        DLog.logf("Downgrading database is not supported. The application will now crash. Please cleardata in order to resume normal functioning");
        // The inherited onDowngrade throws a SQLiteException, so opening a database whose file
        // version is newer than the target version fails.
        super.onDowngrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
        // The superclass call runs first, then the files are shared again, since journal or WAL
        // files may have been created after onConfigure.
        super.onOpen(db);
        share(db);
        configureDatabase(db);
        DLog.devf("Opened database \"%s\"", mDbInstance.getDBName());
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        DLog.logf("Upgrading database \"%s\" from version %d to %d", mDbInstance.getDBName(), oldVersion, newVersion);

        upgradeDB(db, oldVersion, newVersion);
    }

}
