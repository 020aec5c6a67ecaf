package com.amazon.avod.metrics.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utilities for reporting metrics.
 */
public class MetricReportingUtils {


    /**
     * Utility function to get the avod.build.name metadata as a string from the AVOD manifest.
     *
     * Must be bundled in the Application element of the manifest.
     */
    @Nullable
    public static String getAvodBuildName(@Nonnull final Context context) {
        // A null context fails here with a NullPointerException rather than being treated as a
        // missing lookup.
        Preconditions.checkNotNull(context, "context");
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

            final String appVersionName = pInfo.versionName;
            // The build name is read only when the package reports a non-empty versionName. A null
            // or empty version gives null even if the metadata is present.
            final boolean isNonEmptyVersion = !Strings.isNullOrEmpty(appVersionName);
            if (isNonEmptyVersion && pInfo.applicationInfo.metaData != null) {
                // Bundle.getString gives null when the key is absent.
                return pInfo.applicationInfo.metaData.getString("avod.build.name");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // swallow since we can't report the exception back to PMET in this context.
            return null;
        }
        // Reached when the version name is empty or the application has no metadata bundle.
        return null;
    }

    /**
     * Looks up the program name from the AndroidManifest metadata.  Returns null if the program name can't
     * be found.
     *
     * This code requires that android:name="dcm.program.name" be added to the &lt;meta-data> portion of the Application tag.
     *
     * @param context An activity context.
     * @return the program name or null if it is not found.
     */
    @Nullable
    public static String getDcmProgramName(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        try {
            final PackageInfo pInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Unlike getAvodBuildName, this lookup does not depend on versionName.
            if (pInfo.applicationInfo.metaData != null) {
                return pInfo.applicationInfo.metaData.getString("dcm.program.name");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the program name can't be found, then just report null.
            return null;
        }
        return null;
    }
}
