package com.amazon.avod.acos;

import android.content.Context;

import com.amazon.avod.acos.internal.GenericPlatformStorage;
import com.amazon.avod.acos.internal.PlatformStorage;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Creates the {@link PlatformStorage} the application runs on.
 */
public final class PlatformStorageFactory {
    /**
     * Asks the platform for storage on behalf of a shared storage.
     */
    public interface RequestStorageProxy {
        /**
         * @return true if the bytes may be used at the given location.
         */
        boolean requestStorage(@Nonnegative long bytesRequested, @Nonnull StorageHelper.StorageLocation storageLocation);
    }

    private PlatformStorageFactory() {
    }

    /**
     * @return storage in the application's private directories, which shares no files.
     */
    @Nonnull
    public static PlatformStorage createNonSharedStorage(@Nonnull final Context context) {
        return GenericPlatformStorage.createPlatformStorage(context);
    }
}
