package com.amazon.avod.sessionmetrics;

import android.content.Context;
import android.os.SystemClock;

import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.IdentityChangeBroadcaster;
import com.amazon.avod.identity.IdentityChangeListener;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the user session that is currently active on the device.
 * Starts and stops the {@link HeartbeatManager} heartbeat as the app changes visibility and
 * reports the session metric when a session is no longer active.
 */
public class CustomerSessionManager implements
                                    ApplicationVisibilityTracker.ApplicationStateListener {
    /**
     * Guards mCustomerSession and its persistence. synchronized is reentrant, so the private
     * helpers that lock again while already called under this lock do not deadlock.
     */
    private final Object mSessionLock = new Object();
    private final InitializationLatch mInitializationLatch
            = new InitializationLatch("CustomerSessionManager");

    private final CustomerSessionConfig mCustomerSessionConfig = new CustomerSessionConfig();
    private final ApplicationVisibilityTracker mApplicationVisibilityTracker
            = ApplicationVisibilityTracker.getInstance();
    private final CustomerSessionMetricsReporter mMetricsReporter
            = new CustomerSessionMetricsReporter();
    private final HeartbeatManager mHeartbeatManager = HeartbeatManager.getInstance();
    private final IdentityChangeBroadcaster mIdentityChangeBroadcaster =
            Identity.getInstance().getIdentityChangeBroadcaster();
    private Context mContext;
    @Nullable
    private CustomerSession mCustomerSession;

    private CustomerSessionManager() {
    }

    /**
     * Check to see if the session is still active and is associated with the active user.
     * A new session is started if none exists or the current one is no longer valid, provided
     * the app is in the foreground.
     *
     * @param isVisible whether the application is currently visible
     */
    private void checkSessionStatusInternal(final boolean isVisible) {
        // Requires initialize to have run, since mContext and the restored session are set there.
        mInitializationLatch.checkInitialized();

        /*
         * We want to ensure that even if there are multiple threads running this method in this
         * process, only one of them should ever be able to create a new session. This lock is
         * synchronizing that behavior.
         *
         * We also rely on SystemClock.elapsedRealtime() to return the most accurate time for each
         * thread. On some threads with dependencies that use context switches, this may be an
         * issue. We are not in a solid position here to be able to eliminate this possibility
         * completely.
         */
        synchronized (mSessionLock) {
            // Read inside the lock so that timestamp order matches the order in which threads
            // update the session.
            final long currentRealtime = SystemClock.elapsedRealtime();

            // If CustomerSession is null, it should indicate that the app was just started.
            if (mCustomerSession == null) {
                // In background nothing is created, and saving the null session clears the stored
                // data.
                startSessionIfInForeground(currentRealtime);
                saveSession();
            } else {
                // Both -1 (API below 24 or setting missing) and 0 count as unavailable here. In
                // that case only a last foreground time later than now marks the session invalid.
                final boolean isBootCountAvailable = mCustomerSession.getSessionBootCount() > 0;
                final boolean isRecentBoot = mCustomerSession.getSessionBootCount()
                        != CustomerSession.getCurrentBootCount(mContext);

                // If the session was created before a reboot, it is invalid (uniquely occurs on Android N+)
                // or if the session was created with boot count unavailable (Android M and lower) AND the
                // active session's last foreground time is in the future relative to realtime, it is likely
                // that the device has rebooted and invalidated the timestamps in SystemClock, so we
                // discard the last session in order to prevent false logging and start a new session.
                // (Note that if an Android M client quickly receives another update followed by a reboot,
                // we have no way of knowing so are forced to continue an invalid session.)
                final boolean hasInvalidCustomerSession = (
                        (isBootCountAvailable && isRecentBoot)
                        || (!isBootCountAvailable
                            && mCustomerSession.getLastForegroundRealtime() > currentRealtime));

                // The timeout is measured from the last foreground time, not the last background
                // one. With the 30 minute default (1,800,000 ms), last foreground 100,000 and now
                // 1,950,000 differ by 1,850,000, so the session is reported; a gap of exactly
                // 1,800,000 still continues.
                final boolean hasSessionExceededTimeoutMins =
                        currentRealtime - mCustomerSession.getLastForegroundRealtime() >
                                TimeUnit.MINUTES.toMillis(
                                        mCustomerSessionConfig.getSessionTimeoutMinutes());

                // A stale session is reported before any new one starts. If the app is in
                // background, no replacement is created and the stored data is cleared.
                if (hasInvalidCustomerSession || hasSessionExceededTimeoutMins) {
                    reportAndRestartSession(currentRealtime);
                } else {
                    // The setters accrue the time since the previous transition into the matching
                    // total before recording this one.
                    if (isVisible) {
                        mCustomerSession.setLastForegroundRealtime(currentRealtime);
                    } else {
                        mCustomerSession.setLastBackgroundRealtime(currentRealtime);
                    }

                    saveSession();
                }
            }
        }
    }

    /** Returns the singleton instance. */
    public static CustomerSessionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Increments the crash count in the active {@link CustomerSession} and saves it to
     * shared preferences.
     * If crash was in the foreground, {@link #checkSessionStatus} can be used after
     * Activity has resumed to start a new session immediately.
     */
    private void incrementSessionCrashCountInternal() {
        // Does not check the latch. With no session this is a no-op.
        synchronized (mSessionLock) {
            if (mCustomerSession != null) {
                final boolean isInForeground =
                        mApplicationVisibilityTracker.getApplicationVisibility()
                                .isAppInForeground();

                mCustomerSession.incrementCrashCount(isInForeground);

                // Set last background time to keep track of total time correctly
                final long currentRealtime = SystemClock.elapsedRealtime();
                // Closes the open interval at crash time, so the persisted totals cover time up to
                // the crash.
                mCustomerSession.setLastBackgroundRealtime(currentRealtime);
                saveSession();
            }
        }
    }

    /**
     * Called whenever user is invalid.  This will report remaining session data for old identity
     * if applicable, and start a new session.
     */
    private void onUserInvalidated() {
        mInitializationLatch.checkInitialized();

        synchronized (mSessionLock) {
            if (mCustomerSession != null) {
                reportAndRestartSession(SystemClock.elapsedRealtime());
            }
        }
    }

    /**
     * Sends the session to be reported and restarts it using the given timestamp
     * if current state is foreground.
     *
     * @param currentRealtime The realtime representing the cut-off for ending the relevant session
     *                        and creating a new session if current state is foreground.
     */
    private void reportAndRestartSession(final long currentRealtime) {
        synchronized (mSessionLock) {
            // Reporting must happen before mCustomerSession is cleared, because it receives the
            // old session. Clearing before the restart leaves no session when the app is in
            // background. The save then either clears storage or persists the new session.
            mMetricsReporter.reportSession(mCustomerSession);
            mCustomerSession = null;
            startSessionIfInForeground(currentRealtime);
            saveSession();
        }
    }

    /**
     * Saves the session to shared preferences.
     */
    private void saveSession() {
        synchronized (mSessionLock) {
            mCustomerSessionConfig.saveSessionToSharedPreferences(mCustomerSession);
        }
    }

    /**
     * Starts a new session if the current state is foreground.
     *
     * @param realtime The cut realtime represents the creation time of the session, and also
     *                 creates a new foreground time.
     */
    private void startSessionIfInForeground(final long realtime) {
        synchronized (mSessionLock) {
            // In background, mCustomerSession is left as the caller set it.
            if (mApplicationVisibilityTracker.getApplicationVisibility().isAppInForeground()) {
                mCustomerSession = new CustomerSession(mContext, realtime);
            }
        }
    }

    /**
     * Check to see if the session is still active.
     * A new session is started here if the app is in the foreground.  To determine whether a new
     * session should be started, see {@link #checkSessionStatusInternal(boolean)}.
     */
    public void checkSessionStatus() {
        final boolean isAppVisible =
                mApplicationVisibilityTracker.getApplicationVisibility().isAppInForeground();
        checkSessionStatusInternal(isAppVisible);
    }

    /**
     * @return UUID of the session that is currently active on this device if there is one,
     *         {@link Optional#absent()} otherwise.
     */
    public @Nonnull Optional<String> getCurrentSessionUuid() {
        // Empty when no session is active, including when the last one ended while the app was in
        // background.
        synchronized (mSessionLock) {
            return mCustomerSession == null ? Optional.<String>absent()
                                            : Optional.of(mCustomerSession.getUuid().toString());
        }
    }

    /**
     * Increments the crash count in the active {@link CustomerSession} and saves it to
     * shared preferences.
     * If crash was in the foreground, {@link #checkSessionStatus} can be used after
     * Activity has resumed to start a new session immediately.
     */
    public void incrementCurrentSessionCrashCount() {
        // Runs while a crash is being handled, so any exception is logged and dropped rather than
        // thrown.
        try {
            incrementSessionCrashCountInternal();
        } catch (final Exception e) {
            DLog.exceptionf(e, "Unable to update CustomerSession during app crash. "
                    + "Session that is reported on next app launch may be off by up to a minute");
        }
    }

    /**
     * Increments the error count in the active {@link CustomerSession} and saves it to shared
     * preferences.
     */
    public void incrementCurrentSessionErrorCount() {
        synchronized (mSessionLock) {
            if (mCustomerSession != null) {
                mCustomerSession.incrementTotalErrorCount();
                saveSession();
            }
        }
    }

    /**
     * Initializes the CustomerSessionManager with the given Context.
     *
     * @param context Context used to read the device boot count for new sessions
     */
    public void initialize(final @Nonnull Context context) {
        // The latch is started before any field is set. It completes only after the stored session
        // is loaded and the listener is registered, so checks see both.
        mInitializationLatch.start(10L, TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(context, "context");
        // Restores the session saved by a previous process. The next status check then validates
        // it against boot count and timeout.
        mCustomerSession = mCustomerSessionConfig.getSessionFromSharedPreferences();
        mIdentityChangeBroadcaster.addListener(
                new CustomerSessionIdentityChangeListener(this));
        mInitializationLatch.complete();
    }

    @Override
    public void onApplicationStateChanged(final ApplicationVisibility from,
            final ApplicationVisibility to) {
        // The heartbeat starts only on the transition into foreground and stops on any change that
        // ends outside it. The session check runs on every change.
        if (to.isAppInForeground() && !from.isAppInForeground()) {
            mHeartbeatManager.startHeatbeat();
        } else if (!to.isAppInForeground()) {
            mHeartbeatManager.stopHeartbeat();
        }
        checkSessionStatusInternal(to.isAppInForeground());
    }

    public void onTerminate() {
        // Skips saving before initialize completes. At that point mCustomerSession may still be
        // null, and saving null would clear the stored session.
        if (mInitializationLatch.isInitialized()) {
            saveSession();
        }
    }

    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    private static class SingletonHolder {
        public static final CustomerSessionManager INSTANCE = new CustomerSessionManager();
    }

    /**
     * Forwards identity invalidation, so the previous user's session is reported and replaced.
     */
    private static class CustomerSessionIdentityChangeListener extends IdentityChangeListener {
        private CustomerSessionManager mCustomerSessionManager;

        CustomerSessionIdentityChangeListener(@Nonnull final CustomerSessionManager customerSessionManager) {
            mCustomerSessionManager = customerSessionManager;
        }

        @Override
        public void onUserInvalidated(@Nonnull final String prevDirectedId) {
            mCustomerSessionManager.onUserInvalidated();
        }
    }
}
