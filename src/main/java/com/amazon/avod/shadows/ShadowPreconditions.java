package com.amazon.avod.shadows;

import android.os.Build;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Utility class with assertion methods for verifying that the appropriate version of a
 * shadowed system class is available when needed, based on the Android or FireOS version.
 */
public class ShadowPreconditions {
    /**
     * Checks that the current Android and FireOS versions are below the versions specified in
     * {@link ShadowsSystemClass}, i.e. that the system class is not expected to be available.
     * To use this method, the shadowed class needs to be annotated with {@link ShadowsSystemClass}.
     */
    public static void checkShadowedSystemClassVersion(@Nonnull final Class<?> clazz) {
        Preconditions.checkNotNull(clazz, "clazz");
        // Checked before getAnnotation, which would otherwise return null. A missing annotation
        // throws IllegalArgumentException.
        Preconditions.checkArgument(clazz.isAnnotationPresent(ShadowsSystemClass.class),
                      "checkShadowedSystemClass requires the @ShadowSystemClass annotation on the class (%s)",
                      clazz.getSimpleName());

        final ShadowsSystemClass annotation = clazz.getAnnotation(ShadowsSystemClass.class);
        final int androidVersion = Build.VERSION.SDK_INT;
        final int androidVersionThresholdGreaterThan = annotation.beforeAndroidVersion();
        // Strict less-than: with beforeAndroidVersion 23, a device at SDK 22 passes and one at 23
        // throws IllegalStateException.
        Preconditions.checkState(androidVersion < androidVersionThresholdGreaterThan,
                   "System version of class (%s) should be available when Android SDK version is %s or above (currently %s)"
                           + " but was not found on this device.",
                   clazz.getSimpleName(), androidVersionThresholdGreaterThan, androidVersion);

        float fireOSVersion = getFireOSVersion();
        float fireOSVersionThresholdGreaterThan = annotation.beforeFireOSVersion();
        // Both checks must pass. Either version at or above its threshold throws.
        Preconditions.checkState(fireOSVersion < fireOSVersionThresholdGreaterThan,
                "System version of class (%s) should be available when FireOS SDK version is %s or above (currently %s)"
                        + " but was not found on this device.",
                clazz.getSimpleName(), fireOSVersionThresholdGreaterThan, fireOSVersion);
    }

    /**
     * Checks that the current Android and FireOS versions differ from the excepted versions
     * specified in {@link ShadowsSystemClass}.
     */
    public static void checkShadowedSystemClassVersionExcept(@Nonnull final Class<?> clazz) {
        Preconditions.checkNotNull(clazz, "clazz");
        Preconditions.checkArgument(clazz.isAnnotationPresent(ShadowsSystemClass.class),
                "checkShadowedSystemClass requires the @ShadowSystemClass annotation on the class (%s)",
                clazz.getSimpleName());

        final ShadowsSystemClass annotation = clazz.getAnnotation(ShadowsSystemClass.class);
        final int androidVersion = Build.VERSION.SDK_INT;
        final int exceptAndroidVersion = annotation.exceptAndroidVersion();
        // Only an exact match fails. For example, with exceptAndroidVersion 23, SDK 22 and SDK 24
        // both pass.
        Preconditions.checkState(androidVersion != exceptAndroidVersion,
                "System version of class (%s) should be available when Android SDK version is %s or above (currently %s)"
                        + " but was not found on this device.",
                clazz.getSimpleName(), exceptAndroidVersion, androidVersion);

        float fireOSVersion = getFireOSVersion();
        float fireOSVersionException = annotation.exceptFireOSVersion();
        // This is an exact float comparison, so only a parsed value equal to the excepted FireOS
        // version fails.
        Preconditions.checkState(fireOSVersion != fireOSVersionException,
                "System version of class (%s) should be available when FireOS SDK version is %s or above (currently %s)"
                        + " but was not found on this device.",
                clazz.getSimpleName(), fireOSVersionException, fireOSVersion);
    }

    /**
     * Reads a Java system property. If it is absent, 1 is used, so any FireOS threshold above 1
     * passes. A non-numeric value makes Float.valueOf throw NumberFormatException.
     */
    private static final float getFireOSVersion() {
        final String fireosVersion = System.getProperty("ro.build.version.fireos");
        if (fireosVersion == null) {
            return 1f;
        }
        return Float.valueOf(fireosVersion);
    }
}
