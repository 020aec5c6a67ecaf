package com.amazon.avod.media.framework.libraries;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Determines the candidate directories from which native libraries can be loaded
 */
public final class LibraryPathResolver {
    /**
     * Both directory names are appended under the app data directory, so renaming either one
     * changes where the loader looks first.
     */
    private static final String LIB_DIRECTORY_NAME = "lib";
    private static final String PRIV_LIB_DIRECTORY_NAME = "priv-lib";

    private final String mNativeLibPath;
    private final String mDataLibPath;
    private final String mCanonicalLibPath;
    private final String mPrivLibPath;

    private LibraryPathResolver(@Nullable String nativeLibPath, @Nullable String dataLibPath,
            @Nullable final String canonicalLibPath, @Nullable final String privLibPath) {
        mNativeLibPath = nativeLibPath;
        mDataLibPath = dataLibPath;
        mCanonicalLibPath = canonicalLibPath;
        mPrivLibPath = privLibPath;
    }

    /**
     * Creates an instance of the LibraryPathResolver
     * @return a new instance of LibraryPathResolver
     */
    public static LibraryPathResolver createResolver(@Nonnull final Context context) {
        Preconditions.checkNotNull(context);

        // Every path starts as null, so a failed lookup leaves the paths not yet computed as null.
        // That is why every getter is @Nullable.
        String nativeLibPath = null;
        String dataLibPath = null;
        String canonicalLibPath = null;
        String privLibPath = null;

        try {
            // Use the PackageManager entry for this package, which points to the
            // native lib dir wherever it was installed.
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            nativeLibPath = packageInfo.applicationInfo.nativeLibraryDir;
            dataLibPath = packageInfo.applicationInfo.dataDir + File.separator + LIB_DIRECTORY_NAME;
            privLibPath = packageInfo.applicationInfo.dataDir + File.separator + PRIV_LIB_DIRECTORY_NAME;
            // Resolved last, so that an IOException here still keeps the native, data and private
            // paths. Only the canonical path stays null.
            canonicalLibPath = new File(dataLibPath).getCanonicalPath();
        } catch (final PackageManager.NameNotFoundException nameNotFoundException) {
            DLog.warnf("Failed to get the package native library path: %s", nameNotFoundException);
        } catch (final IOException ioException) {
            DLog.warnf("Failed to get the canonical path to native library: %s", ioException);
        }

        // Always returns a resolver, even when every lookup failed; callers must null-check each
        // path.
        return new LibraryPathResolver(nativeLibPath, dataLibPath, canonicalLibPath, privLibPath);
    }

    /**
     * Returns the canonical path of the data library directory
     */
    @Nullable
    public String getCanonicalLibraryPath() {
        return mCanonicalLibPath;
    }

    /**
     * Returns the path to the data library directory
     */
    @Nullable
    public String getDataLibraryPath() {
        return mDataLibPath;
    }

    /**
     * Returns the path to the native library directory
     */
    @Nullable
    public String getNativeLibraryPath() {
        return mNativeLibPath;
    }

    /**
     * Returns the path to the private library directory
     */
    @Nullable
    public String getPrivateLibraryPath() {
        return mPrivLibPath;
    }
}
