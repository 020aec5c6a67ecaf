package com.amazon.bolthttp.internal.net;

import android.net.wifi.WifiManager;

import com.amazon.bolthttp.BoltConfig;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Utility class that "acquires" a WifiLock whenever an HTTP call (or batch) starts
 * and "releases" the same WifiLock when a batch ends.
 *
 * If and only if all WifiLocksHeld are released, the network interface will release the WifiLock.
 */
@ThreadSafe
public final class WifiLockHolder {

  private final Object mLock = new Object();

  private final WifiManager mWifiManager;
  private final WifiManager.WifiLock mWifiLock;

  private volatile int mLockCount = 0;

  /**
   * Constructs a WifiLockHolder using the given BoltConfig.
   * @param config the BoltConfig
   */
  public WifiLockHolder(@Nonnull final BoltConfig config) {
    mWifiManager = Preconditions.checkNotNull(config, "config").getWifiManager();
    if (mWifiManager != null) {
      mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "BoltHttp.WifiLockHolder");
      // Not reference counted, so one release drops the lock entirely. mLockCount does the
      // counting instead.
      mWifiLock.setReferenceCounted(false);
    } else {
      mWifiLock = null;
    }
  }

  /**
   * Acquires the WifiLock.
   */
  public void acquireLock() {
    if (mWifiLock != null) {
      synchronized (mLock) {
        // The platform lock is acquired only when the first holder arrives.
        if (mLockCount == 0) {
          mWifiLock.acquire();
        }
        mLockCount++;
      }
    }
  }

  /**
   * Releases the WifiLock.
   */
  public void releaseLock() {
    if (mWifiLock != null) {
      synchronized (mLock) {
        // The count never drops below zero. Release happens whenever the count is zero after this
        // call.
        if (mLockCount > 0) {
          mLockCount--;
        }
        if (mLockCount == 0) {
          mWifiLock.release();
        }
      }
    }
  }
}
