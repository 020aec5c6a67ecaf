package com.amazon.avod.sessionmetrics;

import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * This class is designed to be used as a singleton and as such will have its
 * instance obtained through {@link #getInstance()}.
 *
 * This class manages the heartbeats used by the Customer Session metrics.
 * Each heartbeat asks the {@link CustomerSessionManager} to check the status
 * of the current Customer Session.
 *
 * The heartbeat runs at a fixed interval as represented by the constant
 * HEARTBEAT_INTERVAL_MILLIS.
 */
public class HeartbeatManager {
    /**
     * 58 seconds between status checks. The first check runs at once when the heartbeat starts.
     */
    private static final long HEARTBEAT_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(58);
    private Timer mHeartbeatTimer;
    private boolean mIsHeartbeatRunning;

    private HeartbeatManager() {
        mIsHeartbeatRunning = false;
    }

    /**
     * Gets an instance of the Heartbeat Manager.
     *
     * @return Initialized instance of the Heartbeat Manager
     */
    public static HeartbeatManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Stops the heartbeat on app crash or app process termination
     */
    public void onTerminate() {
        // Failures are only logged so that stopping the timer cannot interrupt a crash or shutdown
        // path.
        try {
            stopHeartbeat();
        } catch (final Exception e) {
            DLog.exceptionf(e, "Unable to cancel timer during app shutdown or crash");
        }
    }

    /**
     * Start the heartbeat process.
     * The heartbeat should only be started once, since the timer then runs a
     * heartbeat immediately and every HEARTBEAT_INTERVAL_MILLIS milliseconds after.
     */
    public void startHeatbeat() {
        Preconditions2.checkStateWeakly(!mIsHeartbeatRunning, "Should not start heartbeat if it's already running");

        // A cancelled Timer cannot be rescheduled, so a new one is always created. Without this
        // cancel, two timers would each keep calling checkSessionStatus.
        if (mHeartbeatTimer != null) {
            mHeartbeatTimer.cancel();
        }

        mHeartbeatTimer = new Timer("SessionMetricsHeartbeatTimer");
        // Fixed-rate: if a run is delayed, the runs after it fire sooner to keep the overall rate.
        mHeartbeatTimer.scheduleAtFixedRate(new HeartbeatTimerTask(),
                                            0,
                                            HEARTBEAT_INTERVAL_MILLIS);

        mIsHeartbeatRunning = true;
    }

    /**
     * Stops the current running heartbeat process
     */
    public void stopHeartbeat() {
        // The cancelled Timer stays in the field. Cancelling it again later has no effect.
        if (mHeartbeatTimer != null) {
            mHeartbeatTimer.cancel();
        }
        mIsHeartbeatRunning = false;
    }

    private static final class SingletonHolder {
        /**
         * Created on the first getInstance call. Class initialization guarantees a single
         * instance.
         */
        private static final HeartbeatManager INSTANCE = new HeartbeatManager();
    }

    /**
     * The logic to be executed during heartbeats
     */
    private static class HeartbeatTimerTask extends TimerTask {
        private final CustomerSessionManager mCustomerSessionManager = CustomerSessionManager.getInstance();

        @Override
        public void run() {
            mCustomerSessionManager.checkSessionStatus();
        }
    }
}
