package com.amazon.avod.readynow;

/**
 * Told how ReadyNow's clean-up of its cache, asked for to free storage, ended.
 */
public interface StorageCleanupCallback {
    void onCleanupComplete();

    void onCleanupFailed();
}
