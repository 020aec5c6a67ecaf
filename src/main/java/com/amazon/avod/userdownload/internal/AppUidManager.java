package com.amazon.avod.userdownload.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.amazon.avod.core.Framework;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.annotate.Positive;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Maintains data for external apps that request downloads.
 */
public class AppUidManager {
    @VisibleForTesting
    static final ImmutableSet<String> AIV_PACKAGE_NAMES = ImmutableSet.of("com.amazon.avod", "com.amazon.avod.thirdpartyclient");
    @VisibleForTesting
    static final String KFT_PACKAGE_NAME = "com.amazon.tahoe";
    @VisibleForTesting
    static final String READYNOW_PACKAGE_NAME = "com.amazon.readynowcore";
    @VisibleForTesting
    static final String EXAMPLE_APP_PACKAGE_NAME = "com.amazon.avod.sdk.example";

    /**
     * Packages that may own downloads besides AIV. initialize pre-resolves their UIDs, and
     * getNameForRemoteCaller fails for any caller whose preferred name is not in this set. Debug
     * builds fail only weakly and still return the name.
     */
    private static ImmutableSet<String> KNOWN_EXTERNAL_DOWNLOAD_OWNERS =
            ImmutableSet.of(READYNOW_PACKAGE_NAME, KFT_PACKAGE_NAME, EXAMPLE_APP_PACKAGE_NAME);

    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * The Application Context.
     */
    private Context mContext;
    private PackageManager mPackageManager;

    /**
     * A map of known UIDs and the corresponding package name. On startup, all known external packages
     * are added to the map along with the AIV package.  Other entries are added lazily.
     */
    private final ProfiledLock mUidMapLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.ANY);
    @GuardedBy("mUidMapLock")
    private Map<Integer, String> mOwningAppUidMap = new HashMap<>();

    /**
     * The AIV package name. Stored separately to avoid having to fetch it every time we need to
     * check if the package is AIV.
     */
    private String mAIVPackageName;

    /**
     * Chooses one name from the packages sharing a UID. A null or empty array gives null. For
     * example, {"com.other", "com.amazon.tahoe"} yields "com.amazon.tahoe", and {"com.a", "com.b"}
     * yields "com.a".
     */
    @Nullable
    private static String getPreferredPackageName(@Nonnull final String[] packageNames) {
        if (packageNames == null || packageNames.length == 0) {
            return null;
        }

        // The counter is tagged with the first name only, and it is reported before any preference
        // is applied.
        if (packageNames.length > 1) {
            Profiler.reportCounterMetric(new SimpleCounterMetric("AppUidManager-MultipleAppPackageNames", ImmutableList.of("Counter", packageNames[0])));
        }

        // A UID can be shared by several packages; prefer a known download owner or an AIV package,
        // otherwise fall back to the first package name.
        for (final String packageName : packageNames) {
            if (KNOWN_EXTERNAL_DOWNLOAD_OWNERS.contains(packageName) || AIV_PACKAGE_NAMES.contains(packageName)) {
                return packageName;
            }
        }

        return packageNames[0];
    }

    /**
     * The map check, the PackageManager query and the insert all run under mUidMapLock, so
     * concurrent lookups of one uncached UID cannot interleave. A null result is never cached, so
     * an unresolved UID is queried again on every call.
     */
    @Nullable
    private String getPreferredPackageNameForUid(final int uid) {
        mInitializationLatch.checkInitialized();

        String appPackageName;
        final ProfiledLock.Key lockKey = mUidMapLock.lock("getPreferredPackageNameForUid");
        try {
            appPackageName = mOwningAppUidMap.get(uid);
            if (appPackageName == null) {
                final String[] packageNames = mPackageManager.getPackagesForUid(uid);
                appPackageName = getPreferredPackageName(packageNames);

                if (appPackageName != null) {
                    mOwningAppUidMap.put(uid, appPackageName);
                }
            }
        } finally {
            mUidMapLock.unlock(lockKey);
        }

        return appPackageName;
    }

    /**
     * Checks if the app package is one of the AIV package names, without requiring initialization.
     */
    public static boolean isAIVPackageUnchecked(@Nonnull final String appPackageName) {
        return AIV_PACKAGE_NAMES.contains(Preconditions.checkNotNull(appPackageName, "appPackageName"));
    }

    /**
     * Checks if the app package is the example app package name.
     */
    public static boolean isExampleAppPackage(@Nonnull final String appPackageName) {

        Preconditions.checkNotNull(appPackageName, "appPackageName");
        return EXAMPLE_APP_PACKAGE_NAME.equals(appPackageName);

    }

    /**
     * Checks if the app package is Freetime package name
     */
    public static boolean isFreetimePackage(@Nonnull final String appPackageName) {
        return KFT_PACKAGE_NAME.equals(Preconditions.checkNotNull(appPackageName, "appPackageName"));
    }

    /**
     * Checks if the app package is ReadyNow Package name
     */
    public static boolean isReadyNowPackage(@Nonnull final String appPackageName) {
        Preconditions.checkNotNull(appPackageName, "appPackageName");
        return READYNOW_PACKAGE_NAME.equals(appPackageName);
    }

    /**
     * Construct an uninitialized {@link AppUidManager}. When  this instance is used, it should
     * be initialized via a call to {@link #initialize(android.content.Context)}.
     */
    @VisibleForTesting
    public AppUidManager() {
        //Empty
    }

    /**
     * @return the Amazon Video package name.
     */
    public String getAIVPackageName() {
        mInitializationLatch.checkInitialized();
        return mAIVPackageName;
    }

    /**
     * Returns the owning system for the given application package name.
     *
     * @param appPackageName the package name of an Android app.
     *
     * @return The owning system for that application package.
     */
    public OwningApplication getApplicationFromPackage(@Nonnull final String appPackageName) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(appPackageName, "appPackageName");

        // This compares against the running app's own package name, not AIV_PACKAGE_NAMES. So the
        // other AIV package maps to AMAZON_VIDEO only when it is the running package, and
        // otherwise falls through to UNKNOWN.
        if (isAIVPackage(appPackageName)) {
            return OwningApplication.AMAZON_VIDEO;
        }

        if (isReadyNowPackage(appPackageName)) {
            return OwningApplication.READY_NOW;
        }

        if (isFreetimePackage(appPackageName)) {
            return OwningApplication.FREETIME;
        }

        if (isExampleAppPackage(appPackageName)) {
            return OwningApplication.SDK_EXAMPLE;
        }

        return OwningApplication.UNKNOWN;
    }

    /**
     * Returns the caller's package name.  This will be the name used to
     * identify the caller from now on.
     *
     * @return The name of the process' package, for reference.
     */
    @Nonnull
    public String getNameForRemoteCaller() {
        // Outside an incoming IPC this is the process's own UID, which the next check rejects.
        final int uidInt = Binder.getCallingUid();
        Preconditions.checkState(android.os.Process.myUid() != uidInt, "Using this call from inside the app is not allowed");

        final String appPackageName = getPreferredPackageNameForUid(uidInt);

        // An unresolvable UID always throws, in debug and release builds alike.
        if (appPackageName == null) {
            throw new IllegalStateException(
                    String.format("Unable to determine caller for uid %s; please contact the AV team.", uidInt)
            );
        }

        // The metric is reported in every configuration. Only release builds throw; debug builds
        // continue and return the unrecognized name.
        if (!KNOWN_EXTERNAL_DOWNLOAD_OWNERS.contains(appPackageName)) {
            Profiler.reportCounterMetric(new SimpleCounterMetric("AppUidManager-UnrecognizedCaller", ImmutableList.of("Counter", appPackageName)));
            if (Framework.isDebugConfigurationEnabled()) {
                Preconditions2.failWeakly(
                        "Unrecognized caller %s; please see https://help.example/unrecognized-caller for next steps.", appPackageName
                );
            } else {
                throw new IllegalStateException(
                        String.format("Unrecognized caller %s.", appPackageName)
                );
            }
        }

        return appPackageName;
    }

    /**
     * Returns the name for a given UID.
     *
     * @param uid A process UID
     *
     * @return The name of the process' package, for reference.  Otherwise, {@code null}.
     */
    @Nullable
    public String getNameForUid(@Positive final int uid) {
        // Zero and negative UIDs are rejected before any lookup. A positive UID with no package
        // returns null.
        Preconditions2.checkPositive(uid, "uid");

        return getPreferredPackageNameForUid(uid);
    }

    /**
     * Initialize application context. Must be called before this object is accessed.
     *
     * @param context The current application context.
     */
    public void initialize(@Nonnull final Context context) {
        // The latch is started with a 60-second timeout before any field is set. complete() runs
        // only after the map is filled, so checkInitialized callers see a filled map.
        mInitializationLatch.start(60, TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(context, "context");
        mPackageManager = mContext.getPackageManager();
        mAIVPackageName = mContext.getPackageName();

        // add known application packages names, so no lookup is needed.
        mOwningAppUidMap.put(android.os.Process.myUid(), mAIVPackageName);

        // A known owner that is not installed is only logged. Its UID is resolved later on demand
        // if it appears, and until then isReadyNowInstalled reports false for ReadyNow.
        for (final String appPackageName : KNOWN_EXTERNAL_DOWNLOAD_OWNERS) {
            try {
                final ApplicationInfo appInfo = mPackageManager.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA);
                mOwningAppUidMap.put(appInfo.uid, appPackageName);
                DLog.logf("App uid : %s packageName : %s", appInfo.uid, appPackageName);
            } catch (final PackageManager.NameNotFoundException e) {
                DLog.warnf("Cannot find application info for %s", appPackageName);
            }
        }

        mInitializationLatch.complete();
    }

    /**
     * Tests if the app package is amazon video.
     *
     * @param appPackageName The calling app package name.
     *
     * @return {@code true} if the app is Amazon Video, {@code false} otherwise.
     */
    public boolean isAIVPackage(@Nonnull final String appPackageName) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(appPackageName, "appPackageName");
        return mAIVPackageName.equals(appPackageName);
    }

    /**
     * This is true only once ReadyNow's UID is in the map, either from initialize or from a later
     * UID lookup. It is read under the lock because lookups may insert concurrently.
     */
    public boolean isReadyNowInstalled() {
        mInitializationLatch.checkInitialized();
        final ProfiledLock.Key lockKey = mUidMapLock.lock("isReadyNowInstalled");
        try {
            return mOwningAppUidMap.containsValue(READYNOW_PACKAGE_NAME);
        } finally {
            mUidMapLock.unlock(lockKey);
        }
    }
}
