/*
 * Builds CPU wake locks and high-performance Wi-Fi locks from Android system services, and falls
 * back to a shared lock that does nothing when a service is missing. The adapters post every
 * acquire and release to the UI handler, so lock state changes after the call returns, in the
 * order the tasks were posted. Each posted task checks isHeld first, so repeated acquires hold the
 * lock only once, and a release when nothing is held does nothing.
 */
package com.amazon.avod.media.framework.platform.power;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;

import com.amazon.avod.media.framework.platform.Handlers;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;

import javax.inject.Inject;

/**
 * Creates power management locks backed by Android power management APIs.
 */
public class AndroidLockFactory implements PowerManagementLockFactory {

    /**
     * Shared by both adapter types, so every lock change runs on this one thread.
     */
    private final Handler mUIHandler = Handlers.getUIHandler();
    private final PowerManager mPowerManager;
    private final WifiManager mWifiManager;

    @Inject
    public AndroidLockFactory(final Context context) {
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public PowerManagementLock newCpuWakeLock(final String name) {
        // getSystemService can return null, which leads to the no-op lock below.
        if (mPowerManager != null) {
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
            return new AndroidWakeLockAdapter(mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name), name);
        }

        DLog.errorf("Couldn't get reference to PowerManager - returning no-op lock");
        return NOOP_POWER_LOCK;
    }

    @Override
    public PowerManagementLock newWifiLock(final String name) {
        if (mWifiManager != null) {
            // For example, the name "Playback" becomes "Playback_HighPerfMode". It serves as both
            // the system lock tag and the name in the logs.
            final String actualName = name + "_HighPerfMode"; // marks the lock as a high-performance one
            return new AndroidWifiLockAdapter(mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, actualName), actualName);
        }

        DLog.errorf("Couldn't get reference to WifiManager - returning no-op lock");
        return NOOP_POWER_LOCK;
    }

    @VisibleForTesting
    static final PowerManagementLock NOOP_POWER_LOCK = new PowerManagementLock() {

        @Override
        public void acquire() { }

        @Override
        public void release() { }
    };

    private class AndroidWakeLockAdapter implements PowerManagementLock {

        private final PowerManager.WakeLock mWakeLock;
        private final String mName;

        public AndroidWakeLockAdapter(final PowerManager.WakeLock wakeLock, final String name) {
            mWakeLock = wakeLock;
            mName = name;
        }

        @Override
        public void acquire() {
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Makes the isHeld check and the acquire a single step with respect to other
                    // code that locks on the same object.
                    synchronized (mWakeLock) {
                        // Android wake locks are reference counted by default, so without this
                        // check two acquires would need two releases.
                        if (!mWakeLock.isHeld()) {
                            DLog.logf("Acquiring wake lock %s (%s)", mName, mWakeLock);
                            mWakeLock.acquire();
                        }
                    }
                }
            });
        }

        @Override
        public void release() {
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    synchronized (mWakeLock) {
                        // Releases only a held lock, because Android throws when an under-locked
                        // wake lock is released.
                        if (mWakeLock.isHeld()) {
                            DLog.logf("Releasing wake lock %s (%s)", mName, mWakeLock);
                            mWakeLock.release();
                        }
                    }
                }
            });
        }
    }

    private class AndroidWifiLockAdapter implements PowerManagementLock {

        private final WifiManager.WifiLock mWifiLock;
        private final String mName;

        public AndroidWifiLockAdapter(final WifiManager.WifiLock wifiLock, final String name) {
            mWifiLock = wifiLock;
            mName = name;
        }

        @Override
        public void acquire() {
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    synchronized (mWifiLock) {
                        // Same single-hold rule as the wake lock adapter.
                        if (!mWifiLock.isHeld()) {
                            DLog.logf("Acquiring wifi lock %s (%s)", mName, mWifiLock);
                            mWifiLock.acquire();
                        }
                    }
                }
            });
        }

        @Override
        public void release() {
            mUIHandler.post(new Runnable() {

                @Override
                public void run() {
                    synchronized (mWifiLock) {
                        // Skips release when not held, which keeps an extra release from reaching
                        // the system lock.
                        if (mWifiLock.isHeld()) {
                            DLog.logf("Releasing wifi lock %s (%s)", mName, mWifiLock);
                            mWifiLock.release();
                        }
                    }
                }
            });
        }
    }
}
