package com.amazon.avod.drm.playready;

import android.content.Context;
import android.content.res.AssetManager;

import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.util.DLog;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Implements software <code>PlayReady</code> initialization.
 */
public class SoftwarePlayReadyInitialization {
    /**
     * Every file listed under this asset folder is copied into the system directory.
     */
    static final String DRM_ASSET_PATH = "PlayReady";
    private static final String DRM_INITIALIZATION_SENTINEL_FILE = "prinit.dat";
    private static final String DRM_KEY_FILE_NAME = "keyfile.dat";
    private static final String DRM_STORE_COMMON_DIRECTORY = "playready";
    private static final String DRM_STORE_NAME = "aivdatastore.hds";
    private static final String DRM_SYSTEM_DIRECTORY = "system";
    private final String mSystemDirectoryPath;
    private final String mLicenseStorePath;

    private SoftwarePlayReadyInitialization(final String systemDirectoryPath, final String licenseStorePath) {
        mSystemDirectoryPath = systemDirectoryPath;
        mLicenseStorePath = licenseStorePath;
    }

    /************
     * Method: copyFile
     * @param  path The DRM system path.
     * @param  filename The filename to copy to the DRM system path.
     * @param  assetManager The AssetManager to copy the resource from.
     * Description: Copies the named PlayReady asset to the DRM system path.
     * ****************************/
    private static void copyFile(final String path, final String filename, final AssetManager assetManager) throws IOException {
        InputStream coOutput = null;
        OutputStream output = null;
        try {
            // Copies the asset file to the PlayReady system directory
            output = new FileOutputStream(new StringBuilder(path).append(File.separator).append(filename).toString());
            coOutput = assetManager.open(DRM_ASSET_PATH + File.separator + filename);
            ByteStreams.copy(coOutput, output);
            DLog.devf("Provisioning the DRM sub-system. Copied file %s", filename);
        } finally {
            // Close streams
            Closeables.closeQuietly(coOutput);
            if (null != output) {
                try {
                    output.flush();
                } finally {
                    // Close errors are swallowed; a flush error still propagates
                    Closeables.close(output, true);
                }
            }
        }
    }

    /**
     * For root R, this yields R/playready/system.
     */
    private static String getDrmSystemPath(final String licenseStorePath) {
        return new StringBuilder(licenseStorePath).append(File.separator).append(DRM_STORE_COMMON_DIRECTORY).append(File.separator)
                .append(DRM_SYSTEM_DIRECTORY).toString();
    }

    /**
     * For root R, this yields R/playready/aivdatastore.hds, beside the system directory rather
     * than inside it.
     */
    private static String getLicensePath(final String licenseStorePath) {
        return new StringBuilder(licenseStorePath).append(File.separator).append(DRM_STORE_COMMON_DIRECTORY).append(File.separator)
                .append(DRM_STORE_NAME).toString();
    }

    /**
     * Initializes software PlayReady for the device.
     *
     * @param context the current context for this application.
     * @param fileSystem the file system where the store will be.
     * @return this initialized {@link SoftwarePlayReadyInitialization} object.
     */
    public static SoftwarePlayReadyInitialization initialize(@Nonnull final Context context,
                                                             @Nonnull final FileSystem fileSystem) throws PlayReadyException {
        final String licenseStorePath = fileSystem.getLicenseStoreRootDir().getAbsolutePath();
        final String drmSystemPath = getDrmSystemPath(licenseStorePath);
        final String localLicenseStorePath = getLicensePath(licenseStorePath);

        DLog.logf("DRM sub-system initializing with system path: %s", drmSystemPath);
        DLog.logf("Initializing license store: %s", localLicenseStorePath);

        // The instance holds only paths, so it is built before provisioning and returned whether
        // or not provisioning ran.
        final SoftwarePlayReadyInitialization instance = new SoftwarePlayReadyInitialization(drmSystemPath, localLicenseStorePath);

        final File initializationSentinelFile = new File(drmSystemPath, DRM_INITIALIZATION_SENTINEL_FILE);
        // The sentinel's presence skips copying and deletion entirely. This method does not write
        // the sentinel itself.
        boolean alreadyInitialized = initializationSentinelFile.exists();
        if (!alreadyInitialized) {
            try {
                // Create base directory if it doesn't exist
                final File parentDir = initializationSentinelFile.getParentFile();
                // A directory that is missing and cannot be created aborts provisioning before
                // anything is copied.
                if (!(parentDir.exists()) && !(parentDir.mkdirs())) {
                    throw new IOException(String.format("Failed to create directory %s at path %s", parentDir.getName(),
                            parentDir.getAbsolutePath()));
                }

                // Copy resources
                final AssetManager assetManager = context.getAssets();
                for (String filename : assetManager.list(DRM_ASSET_PATH)) {
                    copyFile(drmSystemPath, filename, assetManager);
                }

                // Delete any existing key file
                final File keyFile = new File(drmSystemPath, DRM_KEY_FILE_NAME);
                // Deletion runs after the copy. A key file from an earlier run is removed so it
                // does not survive re-provisioning.
                if (keyFile.exists() && !keyFile.delete()) {
                    throw new IOException(String.format("Failed to delete key file at %s", keyFile.getAbsolutePath()));
                }

                // Delete any existing license store file
                final File storeFile = new File(localLicenseStorePath);
                // The old license store is removed, so re-provisioning starts with no stored
                // licenses.
                if (storeFile.exists() && !storeFile.delete()) {
                    throw new IOException(String.format("Failed to delete license file at %s", storeFile.getAbsolutePath()));
                }
            } catch (SecurityException e) {
                // Thrown when we don't have permission to the directories or files.
                final PlayReadyException playReadyException =
                    new PlayReadyException(e.getMessage(), LicenseError.SOFTWARE_PLAYREADY_INITIALIZATION);
                DLog.exceptionf(playReadyException, "Failed to provision PlayReady DRM system.");
                // Both failure paths are rethrown as PlayReadyException tagged
                // SOFTWARE_PLAYREADY_INITIALIZATION. Files copied before the failure are left in
                // place.
                throw playReadyException;
            } catch (IOException e) {
                // Creating the directory, copying an asset or deleting an old file failed.
                final PlayReadyException playReadyException =
                    new PlayReadyException(e.getMessage(), LicenseError.SOFTWARE_PLAYREADY_INITIALIZATION);
                DLog.exceptionf(playReadyException, "Failed to provision PlayReady DRM system.");
                throw playReadyException;
            }
        }
        return instance;
    }

    /**
     * Description: The path for the license store.
     */
    public String getLicenseStorePath() {
        return mLicenseStorePath;
    }

    /**
     * Gets the system directory path.
     */
    public String getSystemDirectoryPath() {
        return mSystemDirectoryPath;
    }
}
