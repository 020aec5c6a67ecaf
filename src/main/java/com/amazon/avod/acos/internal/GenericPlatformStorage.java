/*
 * Provides PlatformStorage entirely inside the app's private files directory, without shared
 * storage. Shared-directory queries fall back to the files directory or null, sharing is ignored,
 * and storage requests are refused. The factory constructs the instance, which checks a clear-data
 * sentinel in the files directory. It then makes sure the files, global and downloads folders
 * exist, throwing if any cannot be created. runIfClearedDataOnAppStartup exposes the sentinel
 * result to callers.
 */
package com.amazon.avod.acos.internal;

import android.content.Context;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Implementation of platform storage that we can use anywhere, but does not support shared files.
 */
public class GenericPlatformStorage implements PlatformStorage {
    /**
     * Global files directory name
     */
    private static final String GLOBAL_DIR = "global";
    
    /**
     * Downloads directory name
     */
    private static final String DOWNLOADS_DIRECTORY = "downloads";
    
    /**
     * The sentinel we use for clear data
     */
    private static final String SENTINEL_FILE = "clearDataSentinel";
    
    private final Context mContext;
    private final File mGeneralFileDir;
    private final File mGlobalFileDir;
    /**
     * True only when this construction found the sentinel missing and recreated it.
     */
    private final boolean mWasClearDataInvoked;

    private GenericPlatformStorage (@Nonnull final Context context) {
        mContext = context;
        mGeneralFileDir = mContext.getFilesDir();
        mGlobalFileDir = new File (mGeneralFileDir.getAbsolutePath() + File.separator + GLOBAL_DIR);
        // Evaluated during construction, so the flag reflects the state found before
        // createPlatformStorage creates any folders.
        mWasClearDataInvoked = checkForSentinelFile();
    }

    /**
     * Same rule as the shared variant: true only when the sentinel was missing and createNewFile
     * succeeded. An existing sentinel or a failed creation gives false, with the failure logged.
     */
    private boolean checkForSentinelFile() {
        final File sentinelFile = getSentinelFile();
        boolean wasClearDataInvoked = false;
        if (!sentinelFile.exists()) {
            try {
                if (!sentinelFile.createNewFile()) {
                    throw new IOException("Could not create file");
                }

                // A missing sentinel that could be recreated means the data was cleared.
                wasClearDataInvoked = true;
            } catch (IOException e) {
                DLog.errorf("Could not create file %s. It is unsafe to clear shared storage without this sentinel.", sentinelFile.toString());
            }
        }


        return wasClearDataInvoked;
    }

    /**
     * Factory method to create a platform storage. This storage will not allow for shared
     * files.
     * @param context A context.
     * @return Generic platform storage instance.
     */
    public static PlatformStorage createPlatformStorage (final Context context) {
        Preconditions.checkNotNull(context, "context");

        final GenericPlatformStorage genericPlatformStorage = new GenericPlatformStorage(context);

        // Each call throws RuntimeException when a folder is missing and cannot be created, so the
        // factory fails instead of returning storage with absent folders.
        ensureFolderState(genericPlatformStorage.getGeneralFileDir());
        ensureFolderState(genericPlatformStorage.getGlobalFileDir());
        ensureFolderState(genericPlatformStorage.getInternalDownloadDir());

        return genericPlatformStorage;
    }

    /**
     * Missing parent directories are created as well, because mkdirs is used.
     */
    private static File ensureFolderState (@Nonnull final File fileDir) {
        Preconditions.checkNotNull(fileDir, "fileDir");

        if (!fileDir.exists()) {
            boolean folderCreated = fileDir.mkdirs();
            if (!folderCreated) {
                throw new RuntimeException(String.format("Failed to create folder %s", fileDir.getName()));
            }
        }

        return fileDir;
    }

    private File getSentinelFile() {
        return new File(getGeneralFileDir().getAbsolutePath() + File.separator + SENTINEL_FILE);
    }

    @Override
    public File getGeneralFileDir() {
        return mGeneralFileDir;
    }

    @Override
    public File getGeneralFileRootDir() {
        return getGeneralFileDir().getParentFile();
    }

    @Override
    public File getGlobalFileDir() {
        return mGlobalFileDir;
    }

    @Override
    public File getInternalDownloadDir() {
        // A new File is built on each call, always resolving to <files>/downloads.
        return new File(getGeneralFileDir(), DOWNLOADS_DIRECTORY);
    }

    @Override
    public File getSharedFileDir(final int storageIndex) {
        // storageIndex is ignored; every index resolves to the same files directory.
        return getGeneralFileDir();
    }

    @Override
    public File getSharedStorageRootDir() {
        // No shared root exists here, so callers receive null.
        return null;
    }

    @Override
    public boolean isSharedStoragePresent() {
        return false;
    }

    @Override
    public void shareFile(@Nonnull final File file) {
        //do nothing. We don't support shared files using this implementation.
    }

    @Override
    public boolean requestStorage(final @Nonnegative long bytesRequested,
                                  @Nonnull final StorageHelper.StorageLocation storageLocation) {
        // No space can be reserved by this storage, so every request is refused.
        return false;
    }

    @Override
    public void runIfClearedDataOnAppStartup(final Runnable runnable) {
        // The flag never changes, so the runnable runs on every call while it is true.
        if (mWasClearDataInvoked) {
            runnable.run();
        }
    }
}
