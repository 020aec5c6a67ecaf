package com.amazon.avod.util;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains utility methods related to the Application's version
 */
public class AppVersionHelper {

    /**
     * Fallback reported when the package's versionName is null or the package info cannot be read.
     */
    public static final String DEFAULT_APP_VERSION = "1.01.000";
    /**
     * Returned by getLastAppVersionFromPreference when nothing is stored, so it stays distinct
     * from DEFAULT_APP_VERSION.
     */
    public static final String NO_APP_VERSION = "";

    /**
     * The same key is used for reading and writing; renaming it makes previously stored versions
     * unreadable.
     */
    private static final String APP_VERSION_KEY = "AIV_APP_VERSION";

    private final Context mContext;
    private final ConfigRegistry mConfigRegistry;

    /**
     * Creates a new instance of AppVersionHelper
     *
     * @param context Application context
     */
    public AppVersionHelper(@Nonnull final Context context) {
        this(context, ConfigRegistry.getInstance());
    }

    /**
     * Creates a new instance of AppVersionHelper.
     * @param context Application context
     * @param configRegistry ConfigRegistry
     */
    @VisibleForTesting
    private AppVersionHelper(@Nonnull final Context context, @Nonnull final ConfigRegistry configRegistry) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(configRegistry, "configRegistry");
        mContext = Preconditions.checkNotNull(context);
        mConfigRegistry = Preconditions.checkNotNull(configRegistry);
    }

    /**
     * Retrieve the package name of the installer package for an arbitrary application
     * @param context Application context
     * @return App store application calling the passed in context
     */
    @Nullable
    public static String getInstallerPackageName(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        PackageManager packageManager = context.getPackageManager();
        // May be null when the system reports no installer for this package.
        return packageManager.getInstallerPackageName(context.getPackageName());
    }

    /**
     * Get the version of the current APK
     * @return Version string
     */
    @Nonnull
    public String getCurrentAppVersion() {
        String version;

        try {
            // versionName can be null, so the constant default keeps the result non-null and
            // firstNonNull never throws.
            version = MoreObjects.firstNonNull(
                    mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName,
                    DEFAULT_APP_VERSION);
        } catch (final PackageManager.NameNotFoundException packageNotFound) {
            DLog.warnf("Couldn't read package info");
            version = DEFAULT_APP_VERSION;
        }

        return version;
    }

    /**
     * Get the package name of the installer package for this APK
     * @return App store application calling the passed in context
     */
    @Nullable
    public String getCurrentInstallerPackageName() {
        return getInstallerPackageName(mContext);
    }

    /**
     * Get the recorded app version in the configuration manager
     * @return Version string, NO_APP_VERSION if no value exists
     */
    @Nonnull
    public String getLastAppVersionFromPreference() {
        final SharedPreferences sharedPreferences =
                mConfigRegistry.getConfigEditor(ConfigType.INTERNAL).getSharedPreferences();

        // Reads from the INTERNAL config store, the same store writeCurrentAppVersionToPreference
        // writes to.
        return sharedPreferences.getString(APP_VERSION_KEY, NO_APP_VERSION);
    }

    /**
     * Writes the app version to the configuration manager
     * @param appVersion The app version to write
     */
    public void writeCurrentAppVersionToPreference(@Nonnull final String appVersion) {
        final SharedPreferences prefs =
                mConfigRegistry.getConfigEditor(ConfigType.INTERNAL).getSharedPreferences();

        final SharedPreferences.Editor editor = prefs.edit();
        // apply() commits to disk asynchronously, but the in-memory value is visible at once to a
        // following getLastAppVersionFromPreference in this process.
        editor.putString(APP_VERSION_KEY, appVersion).apply();
    }
}
