package com.amazon.avod.connectivity;

import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Detects when a device has limited connectivity: it is connected to a network, but its
 * network calls keep failing. Failed and succeeded calls are tracked; once enough calls have
 * failed on the same network, a ping thread is started. The ping thread pings a configured url
 * with exponential backoff and marks the network as limited while the pings fail.
 */
@Deprecated
public class LimitedConnectivityDetector {
    /**
     * Guards the failure count and the start and stop of pinging. PingTask has its own lock under
     * the same name.
     */
    private final Object mLock = new Object();

    private final NetworkConnectionManager mNetworkConnectionManager;
    private final LimitedConnectivityConfig mConfig;
    private final OkHttpClient mHttpClient;

    @GuardedBy("mLock")
    /**
     * This variable is only accessed from synchronized blocks
     */
    private int mNumFailedCalls;

    /**
     * These are volatile because some of them are read without mLock, for example by
     * isPingingActive.
     */
    private volatile DetailedNetworkInfo mLastFailedNetworkInfo;
    private volatile String mLastFailedApi;
    private volatile PingTask mPingTask;
    private volatile Thread mPingThread;

    private static class SingletonHolder {
        private static final LimitedConnectivityDetector INSTANCE = new
                LimitedConnectivityDetector();
    }

    private LimitedConnectivityDetector() {
        this(NetworkConnectionManager.getInstance(), LimitedConnectivityConfig.getInstance(), new OkHttpClient());
    }

    @VisibleForTesting
    LimitedConnectivityDetector(@Nonnull final NetworkConnectionManager networkConnectionManager,
                                @Nonnull final LimitedConnectivityConfig config,
                                @Nonnull final OkHttpClient okHttpClient) {
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "manager");
        mConfig = Preconditions.checkNotNull(config, "config");
        mHttpClient = Preconditions.checkNotNull(okHttpClient, "okHttpClient");

        mNumFailedCalls = 0;
        mLastFailedNetworkInfo = null;
        mLastFailedApi = null;
    }

    public static LimitedConnectivityDetector getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Callers hold mLock.
     */
    private void resetFailedCalls() {
        mNumFailedCalls = 0;
        mLastFailedNetworkInfo = null;
        mLastFailedApi = null;
    }

    /**
     * Starts a separate thread to ping the configured url to check connectivity
     */
    private void startPingThread(final DetailedNetworkInfo networkInfo) {
        // At most one active task is kept. A task whose pinging has stopped is replaced rather
        // than restarted. Callers hold mLock.
        if (mPingTask == null || !mPingTask.isPingingActive()) {
            mPingTask = new PingTask(networkInfo);
            mPingThread = new ProfiledThread(mPingTask, "PingThread");
            mPingThread.start();
        }
    }

    /**
     * Stops the ping thread
     */
    private void stopPingThread() {
        // Stop any ping that's in the middle of execution or waiting
        if (mPingTask != null && mPingTask.isPingingActive()) {
            DLog.logf("Stop ping thread due to successful call or network change.");
            mPingTask.stopPinging();
            // The interrupt wakes the thread from its backoff sleep. Its handler then calls
            // stopPinging again, which only clears the limited state again.
            mPingThread.interrupt();
            mPingTask = null;
            mPingThread = null;
        } else {
            // Even if we are not pinging, still null out the task to prevent a stale reference.
            mPingTask = null;
        }
    }

    /**
     * Reads without mLock, so the result can be stale by the time it is used.
     */
    boolean isPingingActive() {
        return mPingTask != null && mPingTask.isPingingActive();
    }

    /**
     * When a call fails, reviews the state of our network
     */
    public void onNetworkCallFailed(@Nonnull final URL url) {
        Preconditions.checkNotNull(url, "url");

        // When detection is disabled, failures are not counted at all.
        if (mConfig.isLimitedDetectionEnabled()) {
            synchronized (mLock) {
                // No point in a ping thread since we don't have network connectivity at all

                final DetailedNetworkInfo currentNetworkInfo = mNetworkConnectionManager
                        .getNetworkInfo();
                // Returning before any update means failures without network access never count
                // toward pinging.
                if (currentNetworkInfo.hasNoNetworkAccess()) {
                    return;
                }
                // If we are switching networks, we should reset. This also stops the ping.
                if (!currentNetworkInfo.equalsIgnoreState(mLastFailedNetworkInfo)) {
                    resetFailedCalls();
                    stopPingThread();
                }

                mLastFailedNetworkInfo = currentNetworkInfo;

                // Only the path is kept. A later success on the same path, ignoring case, resets
                // the count.
                mLastFailedApi = url.getPath();

                mNumFailedCalls++;

                // Enough calls have failed on the current network, start pinging the network.
                if (mNumFailedCalls >= mConfig.getNumFailedCallsToStartPing()) {
                    startPingThread(currentNetworkInfo);
                }
            }
        }
    }

    /**
     * When a call succeeds, we know we are not at an state of limited connectivity
     */
    public void onNetworkCallSucceeded(@Nonnull final URL url) {
        Preconditions.checkNotNull(url, "url");

        // This runs whether or not detection is enabled, so any success stops a running ping.
        synchronized (mLock) {
            // Any successful call stops the ping, but the failure counts are only reset
            // when the last failed api succeeds.
            stopPingThread();

            // equalsIgnoreCase(null) is false, so with no recorded failure nothing is reset.
            if (url.getPath().equalsIgnoreCase(mLastFailedApi)) {
                resetFailedCalls();
            }
        }
    }

    /**
     * Manages the delay and retry pings to the configured url.
     *
     * The backoff thread is initialized for a unique network state, which is not at a no connection
     * state.
     *
     * If a new network state is detected, or the thread becomes interrupted, backoff ceases
     * immediately.
     *
     * Before each ping, the thread sleeps at exponentially increased intervals.
     *
     * When a ping request succeeds, state is updated and the thread ends.
     */
    private class PingTask implements Runnable {

        /**
         * Serialises stopPinging with the limited mark after a failed ping. Once stopped, this
         * task never marks the network limited again.
         */
        private final Object mLock = new Object();
        private final DetailedNetworkInfo mNetworkInfo;
        private final ExponentialBackoff mExponentialBackoff;

        // When pinging is enabled, the pinging thread will continue execution. Otherwise,
        // execution has ended for the thread.
        private volatile boolean mShouldPing = true;

        /**
         *
         * @param networkInfo An instance of DetailedNetworkInfo that has a NetworkState with
         *                    hasNoNetworkAccess() return false.
         */
        private PingTask(final DetailedNetworkInfo networkInfo) {
            mNetworkInfo = Preconditions.checkNotNull(networkInfo, "networkInfo");
            // onNetworkCallFailed returns early without access, so this should not trigger from
            // that path.
            if (mNetworkInfo.hasNoNetworkAccess()) {
               throw new IllegalStateException("networkInfo has no network access");
            }
            mExponentialBackoff = mConfig.getExponentialBackoff();
        }

        /**
         * @return true if pinging is active
         */
        boolean isPingingActive() {
            return mShouldPing;
        }

        /**
         * Pings the configured url and checks the response for the expected content
         */
        private boolean attemptPing() {
            Response response = null;
            try {
                // The client is derived from the shared one on every ping, so changed timeout
                // settings apply to the next ping.
                final OkHttpClient client = mHttpClient.newBuilder()
                        .connectTimeout(mConfig.getConnectionTimeoutMillis(), TimeUnit.MILLISECONDS)
                        .readTimeout(mConfig.getReadTimeoutMillis(), TimeUnit.MILLISECONDS)
                        .build();
                final Request.Builder requestBuilder = new Request.Builder();
                final URL url = mConfig.getPingUrl();
                if (url == null) {
                    return true; // A missing ping url counts as a successful ping.
                }
                requestBuilder.url(url);
                response = client
                        .newCall(requestBuilder.build())
                        .execute();

                // Both conditions are required: a successful status and a body that contains the
                // expected text. The whole body is read to check this.
                return response.isSuccessful() &&
                        response.body().string().contains(mConfig.getPingResponse());
            } catch (IOException ioe) {
                // Any I/O failure, including a timeout, counts as a failed ping.
                return false;
            } finally {
                if (response != null) {
                    // The response is closed on every path, including early returns and
                    // exceptions.
                    response.close();
                }
            }
        }

        /**
         * Executes a ping repeatedly on an exponential backoff
         */
        @Override
        public void run() {
            DLog.logf("Running ping thread for: %s", mNetworkInfo);
            while (mShouldPing) {
                try {
                    // The sleep comes before the first ping, so even the first ping waits the
                    // minimum delay.
                    mExponentialBackoff.backoff();
                } catch (InterruptedException ie) {
                    DLog.logf("Received InterruptedException, stop pinging.");
                    stopPinging();
                    // Continuing re-checks mShouldPing, which is now false, so the loop ends.
                    continue;
                }

                // If the current network is not the same as the networkInfo that started this
                // ping thread, stop pinging.
                if (!mNetworkInfo.equalsIgnoreState(mNetworkConnectionManager.getNetworkInfo())) {
                    DLog.logf("Detected network change, stop pinging.");
                    stopPinging();
                    continue;
                }

                if (attemptPing()) {
                    DLog.logf("Ping was successful, stop pinging.");

                    // stopPinging also clears the limited state for this network.
                    stopPinging();
                    return;
                }

                synchronized (mLock) {
                    if (!mShouldPing) {
                        DLog.logf("Ping failed, but pinging has been stopped.");
                        return;
                    }

                    // Only marks the network as limited if it has not changed.
                    mNetworkConnectionManager.setLimitedStateIfSameNetwork(true, mNetworkInfo);
                }
            }
        }

        void stopPinging() {
            synchronized (mLock) {
                mShouldPing = false;
                mNetworkConnectionManager.setLimitedStateIfSameNetwork(false, mNetworkInfo);
            }
        }
    }
}
