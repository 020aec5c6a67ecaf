package com.amazon.avod.sdk.internal;

import android.content.pm.PackageManager;
import android.util.Log;

/** Provides a method for checking if an AIV package is installed on the device. */
public class AivPackageDetector
{
    // Always check for the main package first, then the 3rd party client variant
    private static final String[] PACKAGE_NAMING_VARIANTS = {
            "com.amazon.avod",
            "com.amazon.avod.thirdpartyclient",
    };

    private final PackageManager mPackageManager;

    public AivPackageDetector(PackageManager packageManager)
    {
        mPackageManager = packageManager;
    }

    /**
     * Checks if an AIV package is installed on the device.
     *
     * @return true if either
     *      "com.amazon.avod" or "com.amazon.avod.thirdpartyclient" were found. false otherwise.
     */
    public boolean checkForAIVInstallation()
    {
        String aivPackage = getAIVPackageName();
        if (aivPackage == null)
        {
            Log.e("AmazonInstantVideoSDK", "AIV App could not be found");
        }
        return aivPackage != null;
    }

    /**
     * Finds the correct AIV package name.
     *
     * @return The package name of the first known package that corresponds to an AIV package, or null if none is
     *      installed.
     */
    public String getAIVPackageName()
    {
        // The array order decides the result: when both packages are installed, the main package
        // name is returned.
        for (String packageName : PACKAGE_NAMING_VARIANTS)
        {
            try
            {
                // Only the thrown NameNotFoundException marks a package as absent; the returned
                // info is not used.
                mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return packageName;
            }
            catch (final PackageManager.NameNotFoundException nameNotFound)
            {
                // intentionally empty, move to next item in list
            }
        }
        // Reached only when no listed package is installed, so callers must handle null.
        return null;
    }
}
