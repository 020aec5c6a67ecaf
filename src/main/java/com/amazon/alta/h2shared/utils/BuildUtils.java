/*
 * Reads the running app's own package info to build a user-agent string and to report whether the
 * app is marked debuggable. A failed lookup is logged and yields null package info.
 */
package com.amazon.alta.h2shared.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public final class BuildUtils {

    private static final String TAG = Utils.getTag(BuildUtils.class);

    private BuildUtils() {

    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to getPackageInfo().", e);
        }
        return packageInfo;
    }

    public static String getUserAgent(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);

        // Produces versionName, then device model and build id, e.g. "2.1 (ModelX Build/ABC123)".
        // The lookup result is used directly, so a failed lookup ends here in a
        // NullPointerException.
        return packageInfo.versionName + " (" + Build.MODEL + " Build/" + Build.ID + ")";
    }

    public static boolean isDebuggable(Context context) {
        PackageInfo packageInfo = getPackageInfo(context.getApplicationContext());
        boolean isDebug = false;

        if (packageInfo != null) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            int flags = applicationInfo == null? 0 : applicationInfo.flags;
            // Missing package or application info counts as not debuggable; otherwise the
            // FLAG_DEBUGGABLE bit of the flags decides.
            isDebug = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        return isDebug;
    }
}
