package com.amazon.avod.sync;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.os.Bundle;
import android.os.SystemClock;

import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.connectivity.ConnectionEventListener;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.framework.R;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.sync.authenticator.SyncAccount;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.QALog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Orchestrates the scheduling of periodic sync events. While the app is foregrounded, the
 * periodic sync frequency comes from {@link SyncServiceConfig#getSyncServiceTimerSeconds()}.
 * While the app is backgrounded, it comes from
 * {@link SyncServiceConfig#getSyncServiceBackgroundTimerSeconds()}.
 */
public class SyncScheduler extends ConnectionEventListener {
    /** Default UNSET indicates that no foreground entry has been recorded */
    private static final long UNSET = -1L;

    /** Orders sync components based on their priority. Sync components with higher priority
     * will be prioritized during sync. */
    private static final Comparator<SyncComponent> PRIORITY_ORDERING = new PriorityOrdering();

    private final SyncServiceConfig mSyncServiceConfig;
    private final SyncAccount mSyncAccount;
    private final SyncPolicyChecker mSyncPolicyChecker;
    private final ApplicationVisibilityTracker mApplicationVisibilityTracker;
    private final NetworkConnectionManager mNetworkConnectionManager;

    private final EnumMap<SyncTrigger, Collection<SyncComponent>> mSyncComponents
        = new EnumMap<SyncTrigger, Collection<SyncComponent>>(SyncTrigger.class);

    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /** Timestamp of entering foregrounded state of application. */
    private volatile long mForegroundEntryTime = UNSET;
    private Context mContext;
    private String mSyncAuthority;

    private SyncScheduler() {
        this(NetworkConnectionManager.getInstance(),
                SyncServiceConfig.getInstance(),
                SyncAccount.getInstance(),
                new SyncPolicyChecker(),
                ApplicationVisibilityTracker.getInstance());
    }

    /**
     * Constructs an instance of SyncScheduler.
     */
    @VisibleForTesting
    SyncScheduler(final @Nonnull NetworkConnectionManager networkConnectionManager,
            final @Nonnull SyncServiceConfig syncServiceConfig,
            final @Nonnull SyncAccount syncAccount,
            final @Nonnull SyncPolicyChecker syncPolicyChecker,
            final @Nonnull ApplicationVisibilityTracker applicationVisibilityTracker) {
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager,
                "networkConnectionManager");
        mSyncServiceConfig = Preconditions.checkNotNull(syncServiceConfig, "syncServiceConfig");
        mSyncAccount = Preconditions.checkNotNull(syncAccount, "syncAccount");
        mSyncPolicyChecker = Preconditions.checkNotNull(syncPolicyChecker, "syncPolicyChecker");
        mApplicationVisibilityTracker = Preconditions.checkNotNull(applicationVisibilityTracker,
                "applicationVisibilityTracker");
    }

    // Startup and periodic syncs may be deferred for a short time after the app enters the
    // foreground, so that a long sync does not run right away.
    private boolean canDeferAfterForegroundEntry(final @Nonnull SyncTrigger syncTrigger) {
        return syncTrigger.equals(SyncTrigger.STARTUP)
                || syncTrigger.equals(SyncTrigger.PERIODIC_SYNC);
    }

    /**
     * Retrieves the singleton instance, initializing if necessary.
     *
     * @return a fully instantiated {@link SyncScheduler}
     */
    public static SyncScheduler getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Checks whether the app is backgrounded, i.e. the device is inactive or the app is not in
     * the foreground.
     *
     * @return true if the app is in background, false otherwise.
     */
    private boolean isAppBackgrounded() {
        final ApplicationVisibility applicationVisibility = mApplicationVisibilityTracker.getApplicationVisibility();
        // An inactive device counts as backgrounded even when the app is the foreground app, so
        // screen-off selects the background timer and background rules.
        return !(applicationVisibility.isDeviceActive() && applicationVisibility.isAppInForeground());
    }

    @SafeBeforeInitialization
    private void recordForegroundEntry() {
        // The field is volatile so a sync thread waiting in waitUntilAbleToSyncIfInForeground sees
        // a new entry time on its next loop pass.
        mForegroundEntryTime = SystemClock.elapsedRealtime();
    }

    /**
     * Schedule periodic sync for period duration in seconds if periodic sync is currently allowed;
     * otherwise all existing periodic syncs with our authority are removed.
     *
     * @param periodicSyncDurationSeconds the duration in seconds to execute the next periodic sync
     * @param syncAccount The account to use for the sync
     */
    private void scheduleNextPeriodicSync(
            final long periodicSyncDurationSeconds,
            final @Nonnull Account syncAccount) {
        final boolean shouldRunPeriodicSync = shouldRunPeriodicSync();
        // Automatic sync for the authority is switched off together with removing the periodic
        // entries whenever periodic sync is disallowed.
        ContentResolver.setSyncAutomatically(syncAccount, mSyncAuthority, shouldRunPeriodicSync);
        if (shouldRunPeriodicSync) {
            DLog.logf("Sync Framework: Scheduling periodic sync at %s second frequency",
                    periodicSyncDurationSeconds);
            final Bundle extras = new Bundle();
            // performSync reads this value back to pick PERIODIC_SYNC; a periodic sync without it
            // would run as ALL.
            extras.putString(
                    "sync_trigger",
                    SyncTrigger.PERIODIC_SYNC.getValue());
            // Android keeps one periodic sync per account, authority and extras, so calling this
            // again with the same extras updates the period instead of adding a second entry.
            ContentResolver.addPeriodicSync(
                    syncAccount,
                    mSyncAuthority,
                    extras,
                    periodicSyncDurationSeconds);
        } else {
            cancelPeriodicSync(syncAccount);
        }
    }

    private boolean shouldRunNow(final @Nonnull SyncTrigger syncTrigger) {
        // DelayedSync trigger should not run now
        if (syncTrigger.equals(SyncTrigger.DELAYED_PERIODIC_SYNC)) {
            return false;
        }

        // If this is periodic sync trigger or the global sync trigger we must re-check to see if we
        // are able to run. This is to prevent running of syncs during a background state change
        // (i.e. App only adapters with a WAN connection. If a user has their screen enabled or
        // is active in the foreground, we do not need to block or worry about running the sync.
        if (syncTrigger.equals(SyncTrigger.PERIODIC_SYNC) || syncTrigger.equals(SyncTrigger.ALL)) {
            return shouldRunPeriodicSync();
        }

        // Sync can run now for any non-triggers handled above.
        return true;
    }

    private boolean shouldRunPeriodicSync() {
        final boolean disableWANPeriodicSync =
                !mSyncServiceConfig.shouldAllowBackgroundWANSync() && mNetworkConnectionManager.hasWANConnection();

        final boolean disableWifiPeriodicSync =
                !mSyncServiceConfig.shouldAllowBackgroundWifiSync() && mNetworkConnectionManager.hasWifiConnection();

        // Periodic sync is turned off only when the app is backgrounded and the current connection
        // type is not allowed. With the defaults (WAN off, Wi-Fi on) this stops it on a
        // backgrounded WAN connection but not on Wi-Fi; with neither connection reported it stays
        // on.
        final boolean shouldDisablePeriodicSync =
                (disableWANPeriodicSync || disableWifiPeriodicSync) && isAppBackgrounded();

        return !shouldDisablePeriodicSync;
    }

    @SafeBeforeInitialization
    private void waitUntilAbleToSyncIfInForeground() {
        final long foregroundEntryDelay = mSyncServiceConfig.getSyncServiceForegroundDelayMillis();
        // Holds the current uptime first, then the time left to wait, then the uptime again after
        // each sleep.
        long sleep = SystemClock.elapsedRealtime();
        // Loops because a new foreground entry during the sleep moves mForegroundEntryTime
        // forward, so the deadline is re-read on every pass. Example: entry at 50,000 ms, delay
        // 10,000 ms, now 55,000 ms gives a sleep of 5,000 + 100 = 5,100 ms. While
        // mForegroundEntryTime is UNSET the deadline is delay - 1, so there is no wait once uptime
        // has passed that.
        while (mForegroundEntryTime + foregroundEntryDelay > sleep) {
            sleep = mForegroundEntryTime + foregroundEntryDelay - sleep;
            // Add a small buffer to prevent race-condition edge cases
            sleep += 100;
            // The seconds value is truncated, so a 5,100 ms sleep is logged as 5.
            DLog.logf(
                    "Delaying sync by %s seconds because app just entered foreground",
                    TimeUnit.MILLISECONDS.toSeconds(sleep));
            SystemClock.sleep(sleep);

            // Refresh the current time
            sleep = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Cancel a sync which was scheduled.
     */
    @VisibleForTesting
    void cancelPeriodicSync(final @Nonnull Account syncAccount) {
        DLog.logf("Sync Framework: Cancelling periodic sync");
        // Each entry is removed with its own extras because removal matches on account, authority
        // and extras together.
        for (PeriodicSync periodicSync : ContentResolver.getPeriodicSyncs(syncAccount, mSyncAuthority)) {
            ContentResolver.removePeriodicSync(
                    periodicSync.account,
                    periodicSync.authority,
                    periodicSync.extras);
        }
    }

    /**
     * Reset the sync schedule using the value to fetch the periodic sync timer.
     */
    public void configurePeriodicSyncSchedule() {
        final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SyncScheduler:configurePeriodicSyncSchedule");

        try {
            final Account syncAccount = mSyncAccount.getAccount();
            // Does nothing before initialization or when no account exists; the finally block
            // still ends the trace on this early return.
            if (!mInitializationLatch.isInitialized() || syncAccount == null) {
                return;
            }

            final long syncTimerSeconds;
            // With the defaults this picks 5,400 seconds in the background and 300 seconds in the
            // foreground.
            if (isAppBackgrounded()) {
                syncTimerSeconds = mSyncServiceConfig.getSyncServiceBackgroundTimerSeconds();
            } else {
                syncTimerSeconds = mSyncServiceConfig.getSyncServiceTimerSeconds();
            }

            scheduleNextPeriodicSync(syncTimerSeconds, syncAccount);
        } finally {
            Profiler.endTrace(trace);
        }
    }

    /**
     * Initializes the SyncScheduler.
     * This method is not thread-safe. It must be called on the main thread when the application is
     * starting up.
     *
     * @param context The current {@link Context}
     */
    public void initialize(final @Nonnull Context context) throws InitializationException {
        mInitializationLatch.start(120, TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(context, "context");
        mSyncAuthority = mContext.getString(R.string.sync_authority);
        mSyncAccount.refreshAccount(mContext);

        // Initialize the sync component lookup. This method is not thread-safe and we are on the
        // main thread so just initialize it to a new linked list as components are registered.
        for (final SyncTrigger syncTrigger : SyncTrigger.values()) {
            // Every trigger gets a list, including ALL and DELAYED_PERIODIC_SYNC, so map lookups
            // in registerSyncComponent and performSync find a list once this has run.
            mSyncComponents.put(syncTrigger, new LinkedList<SyncComponent>());
        }

        // Keep track of whether the application has entered the 'foregrounded' state so that we
        // may defer all future syncs.
        mApplicationVisibilityTracker.addListener(new DeferFirstSyncAfterEnteringForegroundListener(), 0);

        // Completed before the network listener is registered, so connection callbacks, which wait
        // on the latch, find it already complete.
        mInitializationLatch.complete();

        // Register for network connectivity events
        mNetworkConnectionManager.registerListener(this);
    }

    /**
     * Refreshes the sync account and immediately configures the periodic sync schedule.
     */
    public void newUserAcquired() throws InitializationException {
        // Waits because mContext and mSyncAuthority are only set in initialize.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        DLog.logf(
                "Sync Framework: New user acquired, creating a sync account and scheduling a periodic "
                        + "sync");
        mSyncAccount.refreshAccount(mContext);
        configurePeriodicSyncSchedule();
    }

    @Override
    public void onDisconnected() {
        // A connection change can switch the WAN or Wi-Fi rule on or off, so the schedule is
        // recomputed.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        configurePeriodicSyncSchedule();
    }

    @Override
    public void onWanConnected() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        configurePeriodicSyncSchedule();
    }

    @Override
    public void onWifiConnected() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        configurePeriodicSyncSchedule();
    }

    /**
     * The method execute all SyncComponents registered for the given syncTrigger type.
     *
     * @param bundle Extras from the Android sync framework.
     * Denotes what type of sync was requested.
     */
    public void performSync(final @Nonnull Bundle bundle) {
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:performSync", getClass().getSimpleName());

        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(bundle, "bundle");

        final SyncTrigger syncTrigger;
        // Syncs requested without the "sync_trigger" extra are handled as ALL.
        final String syncTriggerValue = bundle.getString("sync_trigger");

        if (syncTriggerValue != null) {
            syncTrigger = SyncTrigger.findByValue(syncTriggerValue);
        } else {
            syncTrigger = SyncTrigger.ALL;
        }

        DLog.logf("Sync Framework: Received sync trigger: %s (%s)", syncTrigger.name(), syncTriggerValue);

        // Defer sync if the app has just entered the foreground.
        if (canDeferAfterForegroundEntry(syncTrigger)) {
            final TraceKey waitToSyncIfJustForegroundedTraceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "SyncScheduler:WaitToSyncIfJustForegrounded");
            waitUntilAbleToSyncIfInForeground();
            Profiler.endTrace(waitToSyncIfJustForegroundedTraceKey);
        }

        // Determine if we have a specific trigger registered, or a special trigger
        // which should execute all SyncComponents.
        if (shouldRunNow(syncTrigger)) {
            final List<SyncComponent> syncComponents;
            // Copied under the lock so components can register during a sync and the component
            // syncs run outside the lock. Only components registered for this exact trigger are
            // copied.
            synchronized (mSyncComponents) {
                Collection<SyncComponent> components = mSyncComponents.get(syncTrigger);
                syncComponents = Lists.newArrayList(components);
            }

            // Highest priority first; Collections.sort is stable, so components with equal
            // priority keep registration order.
            Collections.sort(syncComponents, PRIORITY_ORDERING);
            DLog.logf("Sync Framework: Attempting to perform sync now based on trigger: %s", syncTrigger.name());

            for (final SyncComponent syncComponent : syncComponents) {
                if (mSyncPolicyChecker.canSync(syncComponent, syncTrigger)) {
                    final TraceKey componentSyncTraceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:performSync:%s", getClass().getSimpleName(), syncComponent.getName());
                    final String componentName = syncComponent.getName();
                    final boolean initiatedByQaHook = bundle.getBoolean("initiated_by_qa_hook", false);
                    try {
                        QALog.newQALog(QALog.QAEvent.SYNC_BEGIN).
                                addMetric(QALog.QAMetric.SYNC_COMPONENT, componentName).
                                addMetric(QALog.QAMetric.INITIATED_BY_QA_HOOK, initiatedByQaHook).send();
                        syncComponent.performSync(syncTrigger);
                    } finally {
                        Profiler.endTrace(componentSyncTraceKey);
                        // Sent in finally so every SYNC_BEGIN has a matching SYNC_FINISH even when
                        // the component throws.
                        QALog.newQALog(QALog.QAEvent.SYNC_FINISH).
                                addMetric(QALog.QAMetric.SYNC_COMPONENT, componentName).
                                addMetric(QALog.QAMetric.INITIATED_BY_QA_HOOK, initiatedByQaHook).send();
                    }
                }
            }
        }

        // Always call to ensure that the periodic sync schedule will be reset
        configurePeriodicSyncSchedule();
        Profiler.endTrace(traceKey);
    }

    /**
     * SyncComponents registered via this method will have {@link SyncComponent#performSync(SyncTrigger)}
     * invoked when the specified type of {@link SyncTrigger} is fired.
     *
     * @param syncComponent sync component to register.
     */
    public void registerSyncComponent(final @Nonnull SyncComponent syncComponent) {
        // Must follow initialize, since the per-trigger lists are created there.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(syncComponent, "syncComponent");
        synchronized (mSyncComponents) {
            for (final SyncTrigger syncTrigger : syncComponent.getSyncTriggers()) {
                // Duplicates are not checked: a component registered twice is added twice and runs
                // twice per matching sync.
                mSyncComponents.get(syncTrigger).add(syncComponent);
            }
        }
    }

    /**
     * Requests an expedited, manual sync with the {@link SyncTrigger#GLOBAL_SYNC} trigger.
     */
    public void scheduleGlobalSync() {
        // Before initialization mContext is null, so the request is dropped instead of launched.
        if (mInitializationLatch.isInitialized()) {
            RequestSyncServiceLauncher.newLauncher(mContext).withManualFlag().withExpeditedFlag().withTrigger(SyncTrigger.GLOBAL_SYNC).launch();
        }
    }

    /**
     * Set the minimum priority any {@link SyncComponent} must have to execute
     * during a sync action. This does not prevent any {@link SyncComponent}
     * from being able to register for any given {@link SyncTrigger}.
     *
     * @param minComponentPriority minimum required priority
     */
    @SafeBeforeInitialization
    public void setMinComponentPriority(final @Nonnull SyncComponent.SyncPriority minComponentPriority) {
        mSyncPolicyChecker.setMinPriority(minComponentPriority);
    }

    /**
     * Removes all sync accounts after the current user was deregistered.
     */
    public void userInvalidated() {
        // Waits because mContext is only set in initialize.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        DLog.logf(
                "Sync Framework: User was deregistered, cancelling periodic syncs and removing sync account");
        mSyncAccount.removeAllAccounts(mContext);
    }

    /**
     * Blocks until initialization has completed.
     */
    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    @SuppressLint("StaticFieldLeak")
    private static class Holder {
        /**
         * Created on the first getInstance call; the private constructor fetches the other
         * singletons at that moment.
         */
        private static final SyncScheduler INSTANCE = new SyncScheduler();
    }

    /**
     * Records when the application enters the foreground.
     */
    private class DeferFirstSyncAfterEnteringForegroundListener implements
            ApplicationVisibilityTracker.ApplicationStateListener {
        @Override
        public void onApplicationStateChanged(final ApplicationVisibility oldState,
                final ApplicationVisibility newState) {
            // Only the change from not foreground to foreground counts; staying in the foreground
            // keeps the earlier entry time, so the deferral applies once per entry.
            if (!oldState.isAppInForeground() && newState.isAppInForeground()) {
                recordForegroundEntry();
            }
        }
    }

    /**
     * Performs comparisons over {@link SyncComponent}s to establish orderings based on priority.
     * The ordering is such that higher priority {@link SyncComponent}s are ordered first.
     */
    @SuppressFBWarnings(value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE",
            justification = "We currently don't need to serialize the static util comparator")
    private static class PriorityOrdering implements Comparator<SyncComponent> {
        @Override public int compare(final SyncComponent thisComponent, final SyncComponent thatComponent) {
            // Arguments are swapped so a higher numeric priority sorts first.
            return thatComponent.getPriority().getNumericPriority().compareTo(thisComponent.getPriority().getNumericPriority());
        }
    }
}
