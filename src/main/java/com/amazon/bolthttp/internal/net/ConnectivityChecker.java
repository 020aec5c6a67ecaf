package com.amazon.bolthttp.internal.net;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.bolthttp.BoltConfig;
import com.amazon.bolthttp.ConnectivityTimeoutException;
import com.amazon.bolthttp.internal.Logger;
import com.amazon.bolthttp.internal.util.TimeUtils;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Utility class that checks network connectivity.
 */
@ThreadSafe
public final class ConnectivityChecker {

  /**
   * Minimum amount of time, in milliseconds, before refreshing the current state of the network.
   */
  private static final long MIN_REFRESH_MILLIS = 100;

  /**
   * Maximum amount of time, in milliseconds, before refreshing the current state of the network.
   */
  private static final long MAX_REFRESH_MILLIS = 500;

  /**
   * The amount of time, in milliseconds, to increment checking the network by.
   */
  private static final long INCREMENT_INTERVAL_MILLIS = 100;

  private final Object mLock = new Object();

  // Fixed, provided by the user
  private final ConnectivityManager mConnectivityManager;

  // Internal mutable state, requires synchronization and cross-thread visibility
  private volatile NetworkInfo.State mCurrentState = NetworkInfo.State.UNKNOWN;
  private volatile int mNumFailedChecks = 0;
  private volatile long mNextCheckTimestamp = 0;

  private final Logger mLogger;

  @SuppressWarnings("deprecation")
  public ConnectivityChecker(@Nonnull final BoltConfig config, @Nonnull final Logger logger) {
    mConnectivityManager = Preconditions.checkNotNull(config, "config").getConnectivityManager();
    mLogger = Preconditions.checkNotNull(logger, "logger");
  }

  /**
   * Checks if a refresh of the current state of the network is needed.
   * @param currentTimeMillis the current time in milliseconds
   * @return the amount of time, in milliseconds, until the next refresh is needed
   */
  private long checkIfRefreshNeeded(final long currentTimeMillis) {
    synchronized (mLock) {
      // The refresh is shared by all callers. Within the current interval, threads reuse
      // mCurrentState without querying ConnectivityManager.
      if (mNextCheckTimestamp <= currentTimeMillis) {
        // Time to refresh the state
        refreshNetworkState();
        if (mCurrentState == NetworkInfo.State.CONNECTED) {
          // Reset!
          mNumFailedChecks = 0;
        } else {
          // Still struggling, increment our check interval (up to our limit)
          mNumFailedChecks++;
        }
        // Backoff interval is min(failures * 100 + 100, 500) ms. For example, after failed checks
        // 1, 2 and 3 the next check comes in 200, 300 and 400 ms, and from 4 onward in 500 ms.
        // Once connected, it resets to 100 ms.
        mNextCheckTimestamp = Math.min(mNumFailedChecks * INCREMENT_INTERVAL_MILLIS
            + MIN_REFRESH_MILLIS, MAX_REFRESH_MILLIS) + currentTimeMillis;
      }
      // Clamped at zero so the caller never sleeps for a negative time.
      return Math.max(mNextCheckTimestamp - currentTimeMillis, 0);
    }
  }

  private void refreshNetworkState() {
    @SuppressWarnings("deprecation")
    final NetworkInfo active = mConnectivityManager.getActiveNetworkInfo();
    // With no active network the state is UNKNOWN, which counts as not connected.
    final NetworkInfo.State currentState = active != null ?
        active.getState() :
        NetworkInfo.State.UNKNOWN;
    if (currentState != mCurrentState) {
      mLogger.log(Logger.Type.INFO, "ConnectivityChecker: Network state changed: %s --> %s", mCurrentState, currentState);
    }
    mCurrentState = currentState;
  }

  /**
   * Waits until connectivity exists or we timeout.
   * @param connectivityTimeoutMillis the time, in milliseconds, to wait for connectivity before timing out
   * @throws InterruptedException if this thread is interrupted while waiting for connectivity
   * @throws ConnectivityTimeoutException if we were unable to reconnect before timing out
   */
  public void waitUntilConnected(@Nonnegative final long connectivityTimeoutMillis) throws InterruptedException,
      ConnectivityTimeoutException {
    // Without a manager this returns at once and never throws.
    if (mConnectivityManager != null) { // may be null, in which case connectivity is not checked
      final long startTimeMillis = TimeUtils.getTimeMillis();
      long waitTime = 0;
      long currentTimeMillis = startTimeMillis;
      do {
        // The timeout is checked before each sleep. The first pass has waitTime 0 and no elapsed
        // time, so at least one refresh happens even with a zero timeout. A wait may overrun the
        // timeout by up to one sleep of 500 ms.
        if (startTimeMillis + connectivityTimeoutMillis < currentTimeMillis) {
          throw new ConnectivityTimeoutException(String.format("Connectivity timeout occurred after %sms",
              connectivityTimeoutMillis));
        }
        TimeUtils.sleep(waitTime);
        currentTimeMillis = TimeUtils.getTimeMillis();
        waitTime = checkIfRefreshNeeded(currentTimeMillis);
      } while (mCurrentState != NetworkInfo.State.CONNECTED);
    }
  }
}
