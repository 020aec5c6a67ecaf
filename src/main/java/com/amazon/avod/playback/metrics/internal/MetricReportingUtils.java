package com.amazon.avod.playback.metrics.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility methods for metrics reporting.
 */
public class MetricReportingUtils {

    /**
     * Returns the AVOD Build Name for the application.
     * <p>
     * This method relies on meta data in the package's manifest file to obtain the build name.
     * As an example, if the build name is "test-app", the meta data in the manifest will be:
     * <pre><meta-data android:name="avod.build.name" android:value="test-app" /></pre>
     * <p>
     * If the package's version name is null or empty, or its metadata is inaccessible, no build
     * name will be returned.
     *
     * @param context the context for the application
     * @return AVOD Build Name resolved in the manifest or null
     */
    @Nullable
    public static String getAvodBuildName(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        try {
            // GET_META_DATA is required: without it the platform leaves applicationInfo.metaData
            // null and this method would always return null.
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                                                                                       PackageManager.GET_META_DATA);
            // The build name is only returned when the package has a version name, so a manifest
            // with the meta-data but no versionName still yields null.
            if (Strings.isNullOrEmpty(packageInfo.versionName)) {
                return null;
            }
            // metaData is null when the manifest declares no meta-data entries.
            if (packageInfo.applicationInfo.metaData != null) {
                // Bundle.getString returns null when the key is absent or the stored value is not
                // a string.
                return packageInfo.applicationInfo.metaData.getString("avod.build.name");
            }
        } catch (PackageManager.NameNotFoundException except) {
            // Nothing to do here. Returning null below.
        }
        // Reached when metaData is absent or the package lookup fails.
        return null;
    }

    /**
     * Returns the DCM Program Name for the application.
     * <p>
     * This method relies on meta data in the package's manifest file to obtain the program name.
     * As an example, if the program name is "sample-program", the meta data in the manifest will be:
     * <pre><meta-data android:name="dcm.program.name" android:value="sample-program" /></pre>
     * <p>
     * If the package's metadata is inaccessible, no program name will be returned.
     *
     * @param context the context for the application
     * @return DCM Program Name resolved in the manifest or null
     */
    @Nullable
    public static String getDcmProgramName(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                                                                                       PackageManager.GET_META_DATA);
            // Unlike getAvodBuildName, no version name is required here.
            if (packageInfo.applicationInfo.metaData != null) {
                return packageInfo.applicationInfo.metaData.getString("dcm.program.name");
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // Nothing to do here. Returning null below.
        }
        return null;
    }
}
