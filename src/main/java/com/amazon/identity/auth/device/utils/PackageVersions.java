/*
 * Looks up the installed version code of a named package through the PackageManager, giving null
 * when the package is not installed.
 */
package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageVersions {
	private static final String TAG = PackageVersions.class.getName();

    private PackageVersions() {
    }

	public static Integer getVersionCode(final Context context, final String packageName) {
	    try {
			final PackageManager packageManager = context.getPackageManager();
			// Flag 0 asks for no extra package details, since only versionCode is read.
			final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			String.format("%s cannot be found because it is not installed", packageName);
			DcpLog.logTag(TAG);
			// Null, not 0, marks a missing package, so callers must check it before unboxing.
			return null;
		} 
    }
}
