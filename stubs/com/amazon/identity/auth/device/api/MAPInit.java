// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.MAPInit (no registry serves it).
package com.amazon.identity.auth.device.api;

import android.content.Context;

/**
 * Opens the sign-in client's stores once per process.
 */
public final class MAPInit {
    /** System property that marks a functional test run. */
    private static final String FUNCTIONAL_TEST_PROPERTY = "com.amazon.identity.functionaltest";
    private static MAPInit sInstance;

    private final Context mContext;
    private volatile boolean mInitialized;

    private MAPInit(final Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized MAPInit getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new MAPInit(context);
        }
        return sInstance;
    }

    public static boolean isRunningInFunctionalTest() {
        return Boolean.getBoolean(FUNCTIONAL_TEST_PROPERTY);
    }

    public synchronized void initialize() {
        if (!mInitialized) {
            LocalAccountStore.get(mContext);
            DeviceDataStore.getInstance(mContext);
            mInitialized = true;
        }
    }

    public boolean isInitialized() {
        return mInitialized;
    }
}
