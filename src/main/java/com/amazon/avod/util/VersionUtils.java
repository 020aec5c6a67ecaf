/*
 * Reads the platform's Fire OS version string and tests whether it is at or above a required
 * major.minor version. The string comes from android.os.SystemProperties through reflection. When
 * the property is unset, or any reflection step fails, the version falls back to "1.0". Only the
 * first two dot-separated numbers on each side are compared. Malformed input on either side counts
 * as incompatible.
 */
package com.amazon.avod.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;

/** Checks the Fire OS version of the current platform against a given version */
public class VersionUtils {
    /**
     * Version strings in the major.minor form the comparison expects; FIREOS_3_OR_BELOW doubles as
     * the fallback value.
     */
    public static final String FIREOS_6 = "6.0";
    public static final String FIREOS_5 = "5.0";
    public static final String FIREOS_4 = "4.0";
    public static final String FIREOS_3_OR_BELOW = "1.0";

    @Nonnull
    public static String getFireOSVersion() {
        return FireOSVersionHelper.getFireOSVersion();
    }

    /** @return true if no version is given or the current platform is at or above the given version, else false */
    public static boolean isCurrentPlatformCompatible(@Nonnull final Optional<String> maxVersion) {
        // The check passes when the platform is at or above the given version, and an absent
        // Optional always passes.
        Preconditions.checkNotNull(maxVersion, "minVersion");
        if (!maxVersion.isPresent()) {
            return true;
        } else {
            return isDevicePlatformCompatible(FireOSVersionHelper.getFireOSVersion(), maxVersion.get());
        }
    }

    private static boolean isDevicePlatformCompatible(final String currentVersion, final String maxVersion) {
        // Split on a literal dot; tokens past the second are ignored, so "5.6.3" against "5.6"
        // compares equal and passes.
        final String[] currentVersionTokens = currentVersion.split("\\.");
        final String[] maxVersionTokens = maxVersion.split("\\.");
        boolean isCompatible = false;

        // Fewer than two tokens on either side leaves the result false, e.g. a bare "6".
        if (currentVersionTokens.length >= 2 && maxVersionTokens.length >= 2) {
            try {
                final int currentSDKVersion = Integer.parseInt(currentVersionTokens[0]);
                final int currentPointReleaseVersion = Integer.parseInt(currentVersionTokens[1]);

                final int maxSDKVersion = Integer.parseInt(maxVersionTokens[0]);
                final int maxPointReleaseVersion = Integer.parseInt(maxVersionTokens[1]);

                // Example: current "6.0" vs required "5.5" gives 6 > 5, true; "5.2" vs "5.5" has
                // equal majors and 2 < 5, false.
                if (currentSDKVersion > maxSDKVersion) {
                    isCompatible = true;
                } else if (currentSDKVersion == maxSDKVersion) {
                    isCompatible = currentPointReleaseVersion >= maxPointReleaseVersion;
                }
            } catch (final NumberFormatException e) {
                // A non-numeric token is logged and the method returns false.
                DLog.errorf(e.getMessage());
            }
        }

        return isCompatible;
    }

    @VisibleForTesting
    static class FireOSVersionHelper {
        @Nonnull
        public static String getFireOSVersion() {
            try {
                Method getMethod;
                // SystemProperties is hidden from the public SDK, so it is looked up by name at
                // runtime.
                Class<?> class1 = Class.forName("android.os.SystemProperties");
                getMethod = class1.getMethod("get", new Class[] {String.class, String.class});
                // Static method, hence the null receiver; the second argument is returned when the
                // property is unset.
                return (String)getMethod.invoke(null, "ro.build.version.fireos", FIREOS_3_OR_BELOW);
            } catch (final ClassNotFoundException cnfe) {
                DLog.exceptionf(cnfe, "SystemProperties class is not found.");
            } catch (final NoSuchMethodException nsme) {
                DLog.exceptionf(nsme, "SystemProperties class doesn't have #get method.");
            } catch (final IllegalAccessException ia) {
                DLog.exceptionf(ia, "SystemProperties#get is inaccessible.");
            } catch (final IllegalArgumentException iae) {
                DLog.exceptionf(iae, "SystemProperties#get is getting illegal argument.");
            } catch (final InvocationTargetException ite) {
                DLog.exceptionf(ite, "SystemProperties#get is throwing an exception.");
            }
            // Reached only after a reflection failure, which yields the same "1.0" as an unset
            // property.
            return FIREOS_3_OR_BELOW;
        }
    }
}
