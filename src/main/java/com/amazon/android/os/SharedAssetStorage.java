package com.amazon.android.os;

import android.content.Context;

import com.amazon.avod.shadows.ShadowsSystemClass;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;

/**
 * Shadow wrapper for {@link SharedAssetStorage}.
 */
@ShadowsSystemClass
public class SharedAssetStorage {
    /**
     * Report an error from an illegal calling context.
     *
     * @throws UnsupportedOperationException indicating that the current running context is not
     *         supported by this implementation.
     */
    private static boolean aivImplementationUnsupported() {
        // Always throws, so no value ever comes back. The boolean return type only lets the stubs
        // below write "return aivImplementationUnsupported()".
        throw new UnsupportedOperationException("Expected to use system version of class");
    }

    /**
     * Shadow method to expose the permission forcing behavior in shipping implementation of {@link SharedAssetStorage}
     * <p>
     * <strong>Do not call this directly as it will not run on device</strong>
     */
    @SuppressFBWarnings(value = "DMI_UNSUPPORTED_METHOD", justification = "This is a stub for a platform library method, " +
        "code will not be executed at runtime.")
    public static boolean forceFixPermissions(final Context context) {
        // On device the system version of this class is expected to be used. Reaching this body
        // means that did not happen, and the call fails at once.
        return aivImplementationUnsupported();
    }

    /**
     * Shadow method to obtain the {@link File} where secure storage is located for the package associated with {@code context}.
     * <p>
     * <strong>Do not call this directly as it will not run on device</strong>
     */
    @SuppressFBWarnings(value = "DMI_UNSUPPORTED_METHOD", justification = "This is a stub for a platform library method, " +
        "code will not be executed at runtime.")
    public static File getSecuredStorageDirectory(final Context context) {
        aivImplementationUnsupported();
        // Unreachable, because the call above always throws. The return exists only to satisfy the
        // compiler.
        return null;
    }

    /**
     * Shadow method to expose the GID setting behavior in shipping implementation of {@link SharedAssetStorage}
     * <p>
     * <strong>Do not call this directly as it will not run on device</strong>
     */
    @SuppressFBWarnings(value = "DMI_UNSUPPORTED_METHOD", justification = "This is a stub for a platform library method, " +
        "code will not be executed at runtime.")
    public static boolean setGidForDirectory(final String s, final boolean b) {
        // Only the signature counts here, so callers can compile against the platform method. The
        // parameter names carry no meaning.
        return aivImplementationUnsupported();
    }

    /**
     * Shadow method to expose the file or directory sharing behavior in shipping implementation of {@link SharedAssetStorage}
     * <p>
     * <strong>Do not call this directly as it will not run on device</strong>
     */
    @SuppressFBWarnings(value = "DMI_UNSUPPORTED_METHOD", justification = "This is a stub for a platform library method, " +
        "code will not be executed at runtime.")
    public static boolean shareFileOrDirectory(final String s, final boolean b, final boolean b1, final boolean b2) {
        return aivImplementationUnsupported();
    }
}
