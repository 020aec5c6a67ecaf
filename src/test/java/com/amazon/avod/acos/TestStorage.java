package com.amazon.avod.acos;

import android.content.Context;

import com.amazon.asxr.positano.videoplayer.NoOpSDCardStorageUtils;

import javax.annotation.Nonnull;

/**
 * Starts the storage singleton that databases are opened through, once: it outlives a test class, as the
 * test classes share one sandbox, and it refuses a second start.
 */
public final class TestStorage {
    private static boolean sInitialized;

    private TestStorage() {
    }

    public static synchronized void initialize(@Nonnull final Context context) {
        if (!sInitialized) {
            try {
                StorageHelper.getInstance().initialize(context, PlatformStorageFactory.createNonSharedStorage(context),
                        new NoOpSDCardStorageUtils());
            } catch (final IllegalStateException startedByAnotherTest) {
                // another test class of this run started it already
            }
            sInitialized = true;
        }
    }
}
