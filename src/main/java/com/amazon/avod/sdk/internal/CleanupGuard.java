package com.amazon.avod.sdk.internal;

import android.util.Log;

/**
 * Remembers that something was set up that must be cleaned up later, and by which call. Opened when the thing
 * is set up, closed when it is cleaned up.
 */
public class CleanupGuard {
    /** The cleanup call that is owed, or null while the guard is closed. */
    private String mCleanupMethodName;

    /**
     * Marks that {@code cleanupMethodName} must be called later. Opening a guard that is already open logs that
     * the earlier cleanup was never made.
     */
    public synchronized void open(final String cleanupMethodName) {
        if (mCleanupMethodName != null) {
            Log.w("AmazonInstantVideoSDK", String.format(
                    "%s was not called before setting up again", mCleanupMethodName));
        }
        mCleanupMethodName = ArgUtils.verifyNotNull(cleanupMethodName, "cleanupMethodName");
    }

    /**
     * @return true while a cleanup is owed.
     */
    public synchronized boolean isOpen() {
        return mCleanupMethodName != null;
    }

    /**
     * Marks the cleanup as made.
     */
    public synchronized void close() {
        mCleanupMethodName = null;
    }
}
