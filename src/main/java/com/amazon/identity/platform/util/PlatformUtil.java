package com.amazon.identity.platform.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

/**
 * Which profile of the sign-in library runs here, read from the application and the device.
 * Feature flags are boolean meta-data of the application.
 */
public final class PlatformUtil {
    /** Meta-data that selects the data-store-factory profile. */
    public static final String DATA_STORE_FACTORY_PROFILE = "com.amazon.identity.platform.DataStoreFactoryProfile";
    private static final int PER_USER_UID_RANGE = 100000;

    private PlatformUtil() {
    }

    /**
     * @return the boolean meta-data of the application under that name; false when absent
     */
    public static boolean isEnabled(final Context context, final String flag) {
        final Bundle metaData = metaData(context);
        return metaData != null && metaData.getBoolean(flag, false);
    }

    /**
     * @return true for debuggable builds, which alone may override device data
     */
    public static boolean isOverridePermitted(final Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDataStoreFactoryProfile(final Context context) {
        return isEnabled(context, DATA_STORE_FACTORY_PROFILE);
    }

    /**
     * @return true when running for a secondary Android user, not the device owner
     */
    public static boolean isAlternateProfile(final Context context) {
        return Process.myUid() / PER_USER_UID_RANGE != 0;
    }

    private static Bundle metaData(final Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
