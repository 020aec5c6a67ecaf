package com.amazon.avod.acos.internal;

import com.amazon.avod.acos.StorageHelper;

import java.io.File;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The directories the platform gives the application, and its sharing of files with other
 * applications.
 */
public interface PlatformStorage {
    File getGeneralFileDir();

    /**
     * @return the parent of the general files directory.
     */
    File getGeneralFileRootDir();

    File getGlobalFileDir();

    File getInternalDownloadDir();

    File getSharedFileDir(int storageIndex);

    /**
     * @return the root of the shared storage, or null if there is none.
     */
    @Nullable
    File getSharedStorageRootDir();

    boolean isSharedStoragePresent();

    void shareFile(@Nonnull File file);

    /**
     * @return true if the bytes may be used at the given location.
     */
    boolean requestStorage(@Nonnegative long bytesRequested, @Nonnull StorageHelper.StorageLocation storageLocation);

    /**
     * Runs the runnable if the application's data was found cleared when this storage was created.
     */
    void runIfClearedDataOnAppStartup(Runnable runnable);
}
