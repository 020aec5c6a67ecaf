package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Facts about the applications on the device.
 */
public final class AppUtils {
    /** The action of the service that the central sign-in package hosts. */
    public static final String ACTION_CENTRAL_SERVICE = "com.amazon.identity.auth.device.CENTRAL_SERVICE";

    private AppUtils() {
    }

    /**
     * @return the package hosting the device's central sign-in service; this application when no
     *         package offers one
     */
    public static String getCentralApk(final Context context) {
        final List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(ACTION_CENTRAL_SERVICE), 0);
        if (services != null && !services.isEmpty() && services.get(0).serviceInfo != null) {
            return services.get(0).serviceInfo.packageName;
        }
        return context.getPackageName();
    }
}
