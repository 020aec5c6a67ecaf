package com.amazon.avod.db;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.identity.User;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines an Android database instance. Derived classes are required to
 * register their {@link DBTable} objects through {@link #addTable(DBTable)}.
 */
public abstract class ADatabaseInstance {

    private final String mDbName;

    private final int mDbVersion;

    private final Scope mScope;

    // present only for databases with the USER_SHARED scope
    private final Optional<User> mUser;

    private static final String DATABASE_DIRECTORY = "databases";

    /**
     * getDBTables returns this list itself rather than a copy, so callers see every table added,
     * in the order addTable was called.
     */
    protected ArrayList<DBTable> dbTables = new ArrayList<>();

    /**
     * Constructs a new ADatabaseInstance.
     *
     * @param dbName The name of the database.
     * @param dbVersion The version of the database.
     * @param scope Where the database should be located
     */
    protected ADatabaseInstance(@Nullable final String dbName, @Nonnegative final int dbVersion,
                                @Nonnull final Scope scope) {
        // A negative version fails with IllegalArgumentException. The name may be null here.
        Preconditions.checkArgument(dbVersion >= 0, "dbVersion < 0 (%s)", dbVersion);
        mDbName = dbName;
        mDbVersion = dbVersion;
        mScope = Preconditions.checkNotNull(scope, "scope");
        // This constructor never carries a user, and USER_SHARED paths need the user's Android id,
        // so that scope fails with IllegalStateException.
        Preconditions.checkState(mScope != Scope.USER_SHARED,
                "Scope %s requires explicit User to be specified", mScope);
        mUser = Optional.absent();
    }

    /**
     * Constructs a new ADatabaseInstance.
     *
     * @param dbName The name of the database.
     * @param dbVersion The version of the database.
     * @param scope Where the database should be located
     * @param user The owner of this database, used to locate its shared directory.
     *
     * @deprecated Use {@link #ADatabaseInstance(String, int, Scope)}
     */
    @Deprecated
    protected ADatabaseInstance(@Nullable final String dbName, @Nonnegative final int dbVersion,
                                @Nonnull final Scope scope, @Nonnull final User user) {
        Preconditions.checkArgument(dbVersion >= 0, "dbVersion < 0 (%s)", dbVersion);
        mDbName = dbName;
        mDbVersion = dbVersion;
        mScope = Preconditions.checkNotNull(scope, "scope");
        // The user is null-checked before the scope, so a null user fails with
        // NullPointerException whatever the scope.
        mUser = Optional.of(Preconditions.checkNotNull(user, "user"));
        Preconditions.checkState(mScope == Scope.USER_SHARED,
                "Can not specify user for scope %s", mScope);
        Preconditions.checkState(mUser.isPresent(), "Must specify an explicit user for scope: %s", mScope);
    }

    /**
     * Adds a table to the Database Instance
     *
     * @param table The Table to add
     */
    protected void addTable(final DBTable table) {
        dbTables.add(table);
    }

    /**
     * Get the name of the database.
     *
     * @return The name of the database
     */
    public String getDBName() {
        return mDbName;
    }

    /**
     * Get the list of tables in this database.
     *
     * @return The list of tables
     */
    public List<DBTable> getDBTables() {
        return dbTables;
    }

    /**
     * Get the version number of this database.
     *
     * @return The version of this database
     */
    public int getDBVersion() {
        return mDbVersion;
    }

    /**
     * Get the file path of the database. An empty or absolute database name is
     * returned as is; otherwise the path is built from the directory of the scope.
     * @return the database file path
     */
    public String getFilePath(final StorageHelper storage) {
        final String filePath;
        // The empty check runs first so charAt(0) is never called on an empty name. An empty name,
        // or one starting with the separator such as "/data/app.db", is returned unchanged
        // whatever the scope.
        if (mDbName == null || "".equals(mDbName) || mDbName.charAt(0) == File.separatorChar) {
            filePath = mDbName;
        } else {
            switch (mScope) {
                case USER_PRIVATE:
                    filePath = getFullDatabasePath(storage.getGeneralFileDir());
                    break;
                case USER_SHARED:
                    // get() is reached only for USER_SHARED, which only the user-taking
                    // constructor accepts, so the user is present.
                    filePath = getFullDatabasePath(storage.getSharedFileDir(mUser.get().getAndroidId()));
                    break;
                case GLOBAL:
                    filePath = getFullDatabasePath(storage.getGlobalSharedDir());
                    break;
                // A Scope constant without a case here fails on the first call instead of
                // producing no path.
                default: throw new IllegalStateException("New database scope added without file path definition: " + mScope.name());
            }
        }

        return filePath;
    }

    /**
     * Return the fully qualified path of the database by adding the database directory and
     * database name to a specific file directory.
     * @param fileDir the directory to prepend to the database path.
     * @return full database path which prepend the given directory to the database name.
     */
    public String getFullDatabasePath(final File fileDir) {
        // With fileDir "/files" and name "app.db", the result is "/files/databases/app.db".
        final File dbDirectory = new File(fileDir, DATABASE_DIRECTORY);
        final String absolutePath = new File(dbDirectory, mDbName).getAbsolutePath();
        DLog.devf("Database %s with scope %s is located at %s", mDbName, mScope, absolutePath);
        return absolutePath;
    }

    boolean requiresSharedFilePermissions() {
        return mScope.requiresSharedFilePermissions();
    }

    /**
     * Each scope records whether its database needs shared file permissions: only USER_PRIVATE
     * does not.
     */
    public enum Scope {
        /** Database is private to a single user */
        USER_PRIVATE(false),

        /** Database belongs to a single user, stored in a shared directory */
        @Deprecated
        USER_SHARED(true),

        /** Database is stored in the global shared directory of the device */
        GLOBAL(true);

        private final boolean mRequiresSharedFilePermissions;
        private Scope(final boolean requiresSharedFilePermissions) {
            mRequiresSharedFilePermissions = requiresSharedFilePermissions;
        }

        public boolean requiresSharedFilePermissions() {
            return mRequiresSharedFilePermissions;
        }
    }
}
