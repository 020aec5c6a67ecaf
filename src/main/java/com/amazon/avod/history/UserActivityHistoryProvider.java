package com.amazon.avod.history;

import android.content.Context;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.db.DBUserActivityHistory;
import com.amazon.avod.db.upgrade.DBUserActivityHistoryUpgradeManager;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Suppliers;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Provider of the {@link UserActivityHistory} and {@link UserActivityHistoryReader}.
 * Callers get the instance of this class and call getReader or getWriter to obtain the DAO instance.
 */
public class UserActivityHistoryProvider {
    /**
     * The holder class is loaded on the first getInstance() call. volatile makes a replacement by
     * resetInstance() visible to other threads.
     */
    private static final class SingletonHolder {
        private static volatile UserActivityHistoryProvider sInstance = new UserActivityHistoryProvider();
    }

    /**
     * Set only in initialize(). Both getters check the latch before returning either field.
     */
    private UserActivityHistory mUserActivityHistory;
    private UserActivityHistoryReader mUserActivityHistoryReader;
    private final InitializationLatch mInitializationLatch;

    private UserActivityHistoryProvider() {
        mInitializationLatch = new InitializationLatch(this);
    }

    /**
     * Gets the singleton instance of this class.
     *
     * @return Guaranteed to be non-{@code null}.
     */
    @Nonnull
    public static UserActivityHistoryProvider getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Reset the instance for testing.
     */
    @OnlyForTesting
    public static void resetInstance() {
        // Later calls to getInstance() see the new, uninitialized instance. Objects already
        // obtained from the old one keep working against it.
        SingletonHolder.sInstance = new UserActivityHistoryProvider();
    }

    /**
     * @return The reader to use to read the {@link UserActivityHistory} database.
     */
    @Nonnull
    public UserActivityHistoryReader getReader() {
        mInitializationLatch.checkInitialized();
        return mUserActivityHistoryReader;
    }

    /**
     * @return The writer to use to write to the {@link UserActivityHistory} database.
     */
    @Nonnull
    public UserActivityHistory getWriter() {
        mInitializationLatch.checkInitialized();
        return mUserActivityHistory;
    }

    /**
     * This is the first step a user has to perform if they wish to interact with a User's {@link UserActivityHistory}
     *
     * @param context The context used to open the database.
     */
    public void initialize(@Nonnull final Context context) {
        // The latch is started, with a 60 second limit, before the reader and writer are built.
        mInitializationLatch.start(60, TimeUnit.SECONDS);

        // Reader and writer share one helper supplier, and so the same underlying database.
        final DBOpenHelperSupplier dbOpenHelperSupplier = new DBOpenHelperSupplier(
                context,
                Suppliers.memoize(DBUserActivityHistoryUpgradeManager::new),
                Suppliers.memoize(DBUserActivityHistory::new));

        // One lock for both reader and writer, so their database access never overlaps.
        final Object databaseLock = new Object();

        mUserActivityHistoryReader = new UserActivityHistoryReader(dbOpenHelperSupplier, databaseLock);
        mUserActivityHistory = new UserActivityHistory(dbOpenHelperSupplier, databaseLock);

        // Completed only after both fields are assigned, so a caller let through by the latch sees
        // both.
        mInitializationLatch.complete();
    }

    /**
     * Waits for initialization.  Guaranteed to return.
     */
    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }
}
