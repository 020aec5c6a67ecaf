package com.amazon.avod.qahooks;

import android.content.Context;
import android.content.pm.PackageManager;

import com.amazon.avod.core.Framework;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * Tracks the mode the app is running in.
 * This is used to communicate the app mode so we can enable and disable test hooks as needed.
 */
public class QaSettings {

    private static final String TEST_APK_SUFFIX = ".test";

    private QaSettings() {}

    /**
     * @return the {@link QaSettings} singleton.
     */
    public static QaSettings getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return the current {@link AppMode} of the application.
     */
    @Nonnull
    public AppMode getAppMode() {
        return mAppMode;
    }

    /**
     * Starts as UNKNOWN; inferAppMode acts only while the mode is still UNKNOWN.
     */
    @Nonnull
    private AppMode mAppMode = AppMode.UNKNOWN;

    /**
     * Marks the application mode is running in.
     *
     * @param appMode the application mode.
     */
    public void setAppMode(final AppMode appMode) {
        // Overwrites any mode unconditionally, unlike inferAppMode, which leaves a known mode in
        // place.
        mAppMode = appMode;
    }

    /**
     * Attempts to automatically infer the {@link AppMode} which the app is running in.
     * <p/>
     * If the mode is already known, it is left unchanged.
     *
     *
     * @param context the Android {@link Context}.
     *
     */
    public void inferAppMode(final Context context) {
        if (!AppMode.UNKNOWN.equals(mAppMode)) {
            DLog.logf("App mode is already set and known.");
            return;
        }
        // For a package named a.b this checks a.b.test.
        final String testPackageName = context.getPackageName() + TEST_APK_SUFFIX;

        // A debug configuration takes precedence over the signature check.
        if (Framework.isDebugConfigurationEnabled()) {
            setAppMode(AppMode.DEBUG);
        } else if (PackageManager.SIGNATURE_MATCH == context.getPackageManager().checkSignatures(context.getPackageName(), testPackageName)) {
            // Signed with the same key as the test apk.
            setAppMode(AppMode.QA);
        } else {
            // Also reached when the test package is not installed, since checkSignatures then does
            // not return SIGNATURE_MATCH.
            setAppMode(AppMode.PROD);
        }
    }

    /**
     * The {@link AppMode} tells which mode the app is running in.
     */
    public enum AppMode {
        /**
         * Only QA and DEBUG support QA functions; an undetermined mode is treated like PROD.
         */
        UNKNOWN(false),
        PROD(false),
        QA(true),
        DEBUG(true);

        private final boolean mSupportsQa;

        /**
         * @param supportsQa whether or not QA functions are enabled in this mode.
         */
        AppMode(final boolean supportsQa) {
            mSupportsQa = supportsQa;
        }

        /**
         * @return true if QA functions are enabled, false otherwise.
         */
        public boolean supportsQa() {
            return mSupportsQa;
        }
    }


    /**
     * Singleton holder, initialized lazily.
     */
    private static class SingletonHolder {
        /**
         * The singleton instance.
         */
        private static final QaSettings INSTANCE = new QaSettings();
    }
}
