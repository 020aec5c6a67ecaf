package com.amazon.avod.acos;

import com.google.common.base.Optional;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Access to secondary (SD card) storage.
 */
public interface SecondaryStorageUtils {
    /**
     * @return the directory for user downloads on the SD card, if there is one.
     */
    @Nonnull
    Optional<File> getExternalPathForUserDownload();

    @Nonnull
    Optional<File> getExternalStoragePath();

    /**
     * @return the SD card path, only if it can be written to.
     */
    @Nonnull
    Optional<File> getExternalStoragePathIfWritable();

    boolean isSDCardSlotPresent();

    /**
     * Told when an SD card has been mounted.
     */
    void onSDCardMounted();
}
