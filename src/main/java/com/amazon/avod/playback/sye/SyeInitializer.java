package com.amazon.avod.playback.sye;

import android.content.Context;

import com.valvovik.sye.syeClient.SyeAPI;
import com.valvovik.sye.syeClient.SyeAPIConfig;

/**
 * Used for lazily setting up Sye. This ensures Sye is only setup once in the application.
 */
class SyeInitializer {
    private static boolean mHasInitialized = false;

    static void setup(final Context context, final SyeAPIConfig config) {
        // The class lock makes concurrent first calls run SyeAPI.setup once. Later calls are
        // no-ops, so their context and config are never applied.
        synchronized (SyeInitializer.class) {
            if (!mHasInitialized) {
                SyeAPI.setup(context, config);
                mHasInitialized = true;
            }
        }
    }
}
