package com.amazon.avod.media.framework.platform.power;

/**
 * Creates the locks that keep the device's CPU or Wi-Fi awake during playback and downloads.
 */
public interface PowerManagementLockFactory {
    /**
     * @param name the name of the lock, for logging
     * @return a lock that keeps the CPU running while held
     */
    PowerManagementLock newCpuWakeLock(String name);

    /**
     * @param name the name of the lock, for logging
     * @return a lock that keeps Wi-Fi on, at high performance, while held
     */
    PowerManagementLock newWifiLock(String name);
}
