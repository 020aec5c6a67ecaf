/*
 * Implements SecondaryStorageUtils for a device with no SD card support. Each path lookup returns
 * an absent Optional, the slot is reported missing, and mount notifications change nothing.
 */
package com.amazon.asxr.positano.videoplayer;

import com.amazon.avod.acos.SecondaryStorageUtils;
import com.google.common.base.Optional;

import java.io.File;

import javax.annotation.Nonnull;

public class NoOpSDCardStorageUtils implements SecondaryStorageUtils {

    @Nonnull
    @Override
    public Optional<File> getExternalPathForUserDownload() {
        return Optional.absent();
    }

    @Override
    @Nonnull
    public Optional<File> getExternalStoragePath() {
        return Optional.absent();
    }

    @Nonnull
    @Override
    public Optional<File> getExternalStoragePathIfWritable() {
        return Optional.absent();
    }

    @Override
    public boolean isSDCardSlotPresent() {
        return false;
    }

    /**
     * Nothing is refreshed here, since none of the lookups above ever reports an external path.
     */
    @Override
    public void onSDCardMounted() {
        // no-op
    }
}
