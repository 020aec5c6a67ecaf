/*
 * Lazily creates one DBOpenHelper and caches it, building it from suppliers of the database
 * instance and the upgrade manager. The first constructor wraps fixed values in such suppliers.
 * get uses double-checked locking on a private lock with a volatile field. deleteDatabase deletes
 * through the current helper, or a newly built one, and then clears the cache so the next get
 * builds a fresh helper.
 */
package com.amazon.avod.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.UpgradeManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import javax.annotation.Nonnull;

/**
 * A supplier of {@link DBOpenHelper} instances.
 *
 * <p>The helper is created lazily from the supplied {@link ADatabaseInstance} and {@link UpgradeManager} on first access and
 * memoized until the database is deleted.
 */
public class DBOpenHelperSupplier {
    @Nonnull private final Context mContext;
    @Nonnull private final Supplier<ADatabaseInstance> mADatabaseInstance;
    @Nonnull private final Supplier<UpgradeManager<SQLiteDatabase>> mUpgradeManager;

    private final Object mLock = new Object();
    /**
     * Must be volatile so that a helper published inside the lock is fully visible to the unlocked
     * read in get.
     */
    private volatile DBOpenHelper mDBOpenHelper = null;

    public DBOpenHelperSupplier(
            @Nonnull final Context context,
            @Nonnull final UpgradeManager<SQLiteDatabase> upgradeManager,
            @Nonnull final ADatabaseInstance dbInstance) {
        // The fixed values are checked here because the wrapping suppliers would otherwise return
        // a null only later, when get builds the helper.
        Preconditions.checkNotNull(dbInstance, "aDatabaseInstance");
        Preconditions.checkNotNull(upgradeManager, "upgradeManager");

        mContext = Preconditions.checkNotNull(context, "context");
        mADatabaseInstance = new Supplier<ADatabaseInstance>() {
            @Override @Nonnull public ADatabaseInstance get() {
                return dbInstance;
            }
        };
        mUpgradeManager = new Supplier<UpgradeManager<SQLiteDatabase>>() {
            @Override @Nonnull public UpgradeManager<SQLiteDatabase> get() {
                return upgradeManager;
            }
        };
    }

    /**
     * @param context Application context.
     * @param upgradeManagerSupplier Used for {@link UpgradeManager} supplying
     * @param aDatabaseInstanceSupplier Used for {@link ADatabaseInstance} supplying
     */
    public DBOpenHelperSupplier(
            @Nonnull final Context context,
            @Nonnull final Supplier<UpgradeManager<SQLiteDatabase>> upgradeManagerSupplier,
            @Nonnull final Supplier<ADatabaseInstance> aDatabaseInstanceSupplier) {
        mContext = Preconditions.checkNotNull(context, "context");
        mADatabaseInstance = Preconditions.checkNotNull(aDatabaseInstanceSupplier, "aDatabaseInstance");
        mUpgradeManager = Preconditions.checkNotNull(upgradeManagerSupplier, "upgradeManager");
    }

    private void reset() {
        synchronized(mLock) {
            mDBOpenHelper = null;
        }
    }

    public boolean deleteDatabase() {
        // If no helper is cached, get builds one just to perform the delete; reset then discards
        // it, so a later get opens the database anew.
        final boolean isDeleted = get().deleteDatabase();
        reset();
        return isDeleted;
    }

    public DBOpenHelper get() {
        // Double-checked locking to create the helper lazily.
        DBOpenHelper dbOpenHelper = mDBOpenHelper;
        if (dbOpenHelper == null) {
            synchronized(mLock) {
                // A second check under the lock keeps two threads that both saw null from each
                // building a helper.
                if (mDBOpenHelper != null) {
                    dbOpenHelper = mDBOpenHelper;
                } else {
                    mDBOpenHelper = new DBOpenHelper(
                            mContext,
                            mADatabaseInstance.get(),
                            mUpgradeManager.get());
                    dbOpenHelper = mDBOpenHelper;
                }
            }
        }
        return dbOpenHelper;
    }
}
