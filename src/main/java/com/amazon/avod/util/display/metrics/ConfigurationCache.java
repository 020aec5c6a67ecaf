package com.amazon.avod.util.display.metrics;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.view.Display;
import android.view.WindowManager;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * A singleton that is responsible for caching some of the hardware values used by
 * the system. We initially cache at the startup of the application but are dynamic to changing a configuration.
 */
public class ConfigurationCache {
    /**
     * Holds the ConfigurationCache singleton.
     */
    @VisibleForTesting
    static class SingletonHolder {
        /**
         * Volatile so an instance swapped in by setInstance or resetInstance is seen by threads
         * that call getInstance afterwards.
         */
        private static volatile ConfigurationCache sInstance = new ConfigurationCache();
    }

    public static @Nonnull ConfigurationCache getInstance() {
        return SingletonHolder.sInstance;
    }

    @OnlyForTesting
    public static void resetInstance() {
        SingletonHolder.sInstance = new ConfigurationCache();
    }

    @OnlyForTesting
    public static void setInstance(final @Nonnull ConfigurationCache configurationCache) {
        Preconditions.checkNotNull(configurationCache, "configurationCache");
        SingletonHolder.sInstance = configurationCache;
    }

    /**
     * Latch to ensure only operations which happen after full initialization can be performed.
     */
    private InitializationLatch mInitLatch = new InitializationLatch(this);

    /**
     * Lock used for changes to mConfigurationCached and to fields meant to be a proxy for part of
     * the cached Configuration member.
     */
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    // All 'cached' values are guarded by the read-write lock assigned to this class

    @GuardedBy("mLock")
    private Configuration mConfigurationCached;
    @GuardedBy("mLock")
    private Orientation mOrientationEnumCached;
    @GuardedBy("mLock")
    private SmallestWidth mSmallestWidthEnumCached;

    /**
     * This field is a combination of {@link #mOrientationEnumCached} and {@link #mSmallestWidthEnumCached}
     * used as a PMET pivot. It is recomputed by {@link #updatePmetPivotCached} whenever either of them changes.
     */
    @GuardedBy("mLock")
    private String mPmetPivotStringCached;

    /** Represents the usable screen size of the output display device of the application as an (x, y) pair. */
    private Point mUsableDisplayInfo;
    /** Represents the full screen size of the output display device of the application as an (x, y) pair. */
    private Point mFullDisplayInfo;
    /**
     * The {@link Resources} used to obtain the initial {@link Configuration}. This field is instantiated during
     * initialization.
     */
    private Resources mResources;

    /**
     * Calculates and stores (in a cache) the {@link Orientation} enum which represents the calculation of
     * the orientation based off the existing {@link Configuration}
     *
     * @param configuration existing {@link Configuration} of the application
     */
    private void updateOrientationEnum(final Configuration configuration) {
        // Any value other than landscape, including portrait, square or undefined, maps to the
        // non-landscape case.
        final boolean isLandscapeOrientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        mOrientationEnumCached = Orientation.getOrientation(isLandscapeOrientation);
    }

    /**
     * Calculates and stores the pmets pivot string from a setter
     */
    private void updatePmetPivotCached() {
        // Reads both enums, so both must already be set. Callers hold the write lock, which keeps
        // readers from seeing the pivot out of step with the enums.
        mPmetPivotStringCached = mOrientationEnumCached.toReportableString()
                + ':'
                + mSmallestWidthEnumCached.toReportableString();
    }

    /**
     * Calculates and stores (in a cache) the {@link SmallestWidth} enum which represents the value for the
     * {@link Configuration#smallestScreenWidthDp} as a discrete value
     *
     * @param configuration existing {@link Configuration} of the application
     */
    private void updateSmallestWidthEnum(final Configuration configuration) {
        // getSmallestWidth requires a positive value, so a configuration reporting 0 for
        // smallestScreenWidthDp is rejected here.
        mSmallestWidthEnumCached = SmallestWidth.getSmallestWidth(configuration.smallestScreenWidthDp);
    }

    /**
     * Instantiates the cache with the provided {@link Configuration}.
     *
     * @param configuration existing {@link Configuration} of the application
     */
    public void createCache(@Nonnull final Configuration configuration) {
        // Every cached field is replaced under one write lock, so readers never see a mix of old
        // and new values.
        Preconditions.checkNotNull(configuration, "configuration");
        mLock.writeLock().lock();
        try {
            // Keep a copy so later changes to the given configuration don't alter the cache
            mConfigurationCached = new Configuration(configuration);
            updateOrientationEnum(configuration);
            updateSmallestWidthEnum(configuration);
            // Must run after both enum updates because it concatenates their current values.
            updatePmetPivotCached();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Gets the maximum number of device independent pixels from the current {@link Configuration} of the
     * cache when the user holds the device in the landscape orientation. Note, this method does not include the
     * {@link Window} surface consumed by OS elements such as the navigation bars and status bar, if present.
     *
     * @return the maximum number of device independent pixels from the current {@link Configuration}
     */
    public int getLandscapeScreenWidthDp() {
        // Until initialize completes, this and every other getter throws IllegalStateException.
        mInitLatch.checkInitialized();

        mLock.readLock().lock();
        try {
            // Landscape width is the longer side whatever the current orientation. For example,
            // 411 x 731 dp gives 731.
            return Math.max(mConfigurationCached.screenWidthDp, mConfigurationCached.screenHeightDp);
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Gets the maximum number of pixels from the display size when the user holds the
     * device in the landscape orientation. On API 17 and above this is the full display size, otherwise the
     * usable display size.<br/><br/>
     *
     * <b>Note:</b> the value returned by this method does not change regardless of the current device {@link Orientation}
     *
     * @return the number of pixels
     */
    public int getLandscapeScreenWidthPx() {
        mInitLatch.checkInitialized();

        // getRealSize is called only from API 17, so below that mFullDisplayInfo keeps its initial
        // value and the usable size is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Math.max(mFullDisplayInfo.x, mFullDisplayInfo.y);
        }

        return Math.max(mUsableDisplayInfo.x, mUsableDisplayInfo.y);
    }

    /**
     * @return {@link #mOrientationEnumCached}
     */
    public @Nonnull Orientation getOrientationEnum() {
        mInitLatch.checkInitialized();

        mLock.readLock().lock();
        try {
            return mOrientationEnumCached;
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Gets a combination of an {@link Orientation} and {@link SmallestWidth} as a string.
     *
     * @return {@link #mPmetPivotStringCached}
     */
    public @Nonnull String getPmetPivotString() {
        mInitLatch.checkInitialized();

        mLock.readLock().lock();
        try {
            return mPmetPivotStringCached;
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Gets the number of device independent pixels from the current {@link Configuration} of the
     * cache when the user holds the device in the portrait orientation. Note, this method does not include the
     * {@link Window} surface consumed by OS elements such as the navigation bars and status bar, if present.
     *
     * @return the minimum of the screen width and height in device independent pixels
     */
    public int getPortraitScreenWidthDp() {
        mInitLatch.checkInitialized();

        mLock.readLock().lock();
        try {
            return Math.min(mConfigurationCached.screenWidthDp, mConfigurationCached.screenHeightDp);
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Gets the number of pixels from the display size when the user holds the
     * device in the portrait orientation. On API 17 and above this is the full display size, otherwise the
     * usable display size.<br/><br/>
     *
     * <b>Note:</b> the value returned by this method does not change regardless of the current {@link Orientation}
     *
     * @return the number of pixels
     */
    public int getPortraitScreenWidthPx() {
        mInitLatch.checkInitialized();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Math.min(mFullDisplayInfo.x, mFullDisplayInfo.y);
        }

        return Math.min(mUsableDisplayInfo.x, mUsableDisplayInfo.y);
    }

    /**
     * @return {@link #mSmallestWidthEnumCached}
     */
    public @Nonnull SmallestWidth getSmallestWidthDpEnum() {
        mInitLatch.checkInitialized();

        mLock.readLock().lock();
        try {
            return mSmallestWidthEnumCached;
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Gets the number of pixels of height available for use by the application based on the current
     * {@link Orientation} of the device. Note, this method does not include the {@link Window} surface consumed by OS
     * elements, like the navigation bars and status bar, if present.<br/><br/>
     *
     * <b>Note:</b> the value returned by this method changes if the {@link Orientation} changes.
     *
     * @return the number of pixels
     */
    public int getUsableScreenHeightPx() {
        mInitLatch.checkInitialized();

        mLock.readLock().lock();
        try {
            // In landscape the height is the shorter side. Usable (1080, 1920) gives 1080 in
            // landscape and 1920 in portrait. The sizes are captured once in initialize, so only a
            // change of orientation is followed. isLandscapeOrientation takes the read lock again,
            // which is allowed because the lock is reentrant.
            return isLandscapeOrientation() ?
                    Math.min(mUsableDisplayInfo.x, mUsableDisplayInfo.y) :
                    Math.max(mUsableDisplayInfo.x, mUsableDisplayInfo.y);
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Gets the number of pixels of width available for use by the application based on the current
     * {@link Orientation} of the device. Note, this method does not include the {@link Window} surface consumed by OS
     * elements, like the navigation bars and status bar, if present.<br/><br/>
     *
     * <b>Note:</b> the value returned by this method changes if the {@link Orientation} changes.
     *
     * @return the number of pixels
     */
    public int getUsableScreenWidthPx() {
        mInitLatch.checkInitialized();

        mLock.readLock().lock();
        try {
            // Mirror of getUsableScreenHeightPx: usable (1080, 1920) gives 1920 in landscape and
            // 1080 in portrait.
            return isLandscapeOrientation() ?
                    Math.max(mUsableDisplayInfo.x, mUsableDisplayInfo.y) :
                    Math.min(mUsableDisplayInfo.x, mUsableDisplayInfo.y);
        } finally {
            mLock.readLock().unlock();
        }
    }

    public void initialize(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        // The empty points are filled in place by the Display calls inside initialize.
        initialize(context, new Point(), new Point(), mInitLatch);
    }

    /**
     * Initializes intrinsic components of this class.
     * <b>Warning:</b> This method should only be called once by the system.
     *
     * @param context to obtain a reference to the display manager
     * @param usableDisplayInfo used to obtain the usable display size, not including system decorations such as
     *     permanent navigation bars, status bar, and/or display cutouts.
     * @param fullDisplayInfo used to obtain the entire screen size including decorations
     * @param initLatch responsible for disabling use of the {@link ConfigurationCache} until the method has completed.
     */
    @VisibleForTesting
    public void initialize(@Nonnull final Context context,
                           @Nonnull final Point usableDisplayInfo,
                           @Nonnull final Point fullDisplayInfo,
                           @Nonnull final InitializationLatch initLatch) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(usableDisplayInfo, "usableDisplayInfo");
        Preconditions.checkNotNull(fullDisplayInfo, "fullDisplayInfo");

        mInitLatch = initLatch;
        // The latch is given a 30-second window, 15 times 2, before the display sizes and cache
        // are filled.
        mInitLatch.start(15 * 2, TimeUnit.SECONDS);
        mUsableDisplayInfo = usableDisplayInfo;
        mFullDisplayInfo = fullDisplayInfo;
        /* Initialize resources (should only happen once) */
        mResources = context.getResources();

        /* Initialize the screen display info (should only happen once) */
        final Display displayInfo = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getRealSize and getSize write into the given Point objects, so the caller's points
            // become the cached sizes. Below API 17 the full size stays as passed in, which is (0,
            // 0) from the one-argument initialize.
            displayInfo.getRealSize(mFullDisplayInfo);
        }

        displayInfo.getSize(mUsableDisplayInfo);

        // Takes its own copy of the current resources Configuration, so this must come before
        // complete.
        createCache(mResources.getConfiguration());

        // Reached only if everything above succeeds. An exception earlier leaves the latch started
        // but never completed.
        mInitLatch.complete();
    }

    /**
     * @return true if the current orientation according to the application's cache is
     *     {@link Configuration#ORIENTATION_LANDSCAPE}
     */
    public boolean isLandscapeOrientation() {
        mInitLatch.checkInitialized();

        mLock.readLock().lock();
        try {
            return mConfigurationCached.orientation == Configuration.ORIENTATION_LANDSCAPE;
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Updates internal cache with respect to changes in the {@link Configuration}.
     *
     * @param configuration existing {@link Configuration} of the application
     */
    public void updateCache(@Nonnull final Configuration configuration) {
        Preconditions.checkNotNull(configuration, "configuration");
        // Calling updateCache before createCache or initialize fails here with
        // NullPointerException.
        Preconditions.checkNotNull(mConfigurationCached, "mConfigurationCached");

        mLock.writeLock().lock();
        try {
            // An unchanged configuration leaves every cached value, including the pivot string,
            // untouched.
            if (configuration.equals(mConfigurationCached)) {
                return;
            }

            // Only the enum whose source field changed is recomputed. The pivot is rebuilt after
            // each update, so it reflects both enums when both change.
            if (mConfigurationCached.orientation != configuration.orientation) {
                updateOrientationEnum(configuration);
                updatePmetPivotCached();
            }
            if (mConfigurationCached.smallestScreenWidthDp != configuration.smallestScreenWidthDp) {
                updateSmallestWidthEnum(configuration);
                updatePmetPivotCached();
            }
            // Must come after the comparisons above, which read the old cached values. The copy
            // keeps later changes to the caller's object out of the cache.
            mConfigurationCached = new Configuration(configuration);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Forwards a blocking call to the {@link InitializationLatch#waitOnInitializationUninterruptibly()} in the event
     * clients need to know that the initialization has completed.
     */
    public void waitOnInitializationUninterruptibly() {
        mInitLatch.waitOnInitializationUninterruptibly();
    }
}
