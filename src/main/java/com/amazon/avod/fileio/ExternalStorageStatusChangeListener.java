package com.amazon.avod.fileio;

/**
 * Told when external storage (an SD card) becomes available or goes away.
 */
public interface ExternalStorageStatusChangeListener {
    void onExternalStorageMounted();

    void onExternalStorageUnmounted();
}
