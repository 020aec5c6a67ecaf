package com.amazon.avod.media.framework.platform;

import java.io.File;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * The device's storage as the media system sees it: where its files go and how much room is left.
 */
public interface FileSystem {
    /**
     * @return the directory for the media system's general files
     */
    File getFilesDir();

    /**
     * @return the directory shared by all applications that use the media system
     */
    File getGlobalSharedFileDir();

    /**
     * @return the directory under which DRM license stores are kept
     */
    File getLicenseStoreRootDir();

    /**
     * @return the free space, in bytes, of the storage holding {@link #getFilesDir()}
     */
    long getRemainingDiskSpaceInBytes();

    /**
     * @param storageDirectory the directory whose storage to measure, or null for {@link #getFilesDir()}
     * @return the free space, in bytes, of that storage
     */
    long getRemainingDiskSpaceInBytes(File storageDirectory);

    /**
     * Asks for room to store the given number of bytes at the given location.
     *
     * @return whether the room is available
     */
    boolean requestStorage(@Nonnegative long requestedStorageSizeInBytes, @Nonnull File location);
}
