/*
 * Keeps the default heuristics settings in the HeuristicsConfigStore current by running one
 * loading task again and again on a scheduled executor. initialize must be called once: it records
 * whether the app is active and online, registers connection and visibility listeners, and submits
 * the first run. Each run stops early when the feature is off, no user is logged in, or the device
 * is offline or inactive. Otherwise it either waits out the store's remaining time to live, or
 * fetches new settings, reloads the store and schedules itself again. The listeners update the two
 * volatile flags and resubmit the task when the device comes online or becomes active, which
 * restarts a loop that an early exit ended.
 */
package com.amazon.avod.media.service.playbackoptimizationservice;

import com.amazon.avod.connectivity.ConnectionChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfigStore;
import com.amazon.avod.dash.config.miyagi.SharedPreferencesHeuristicsConfigStore;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.service.AVODServiceConfig;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;
import javax.inject.Singleton;

@ThreadSafe
@Singleton
public class DefaultHeuristicsConfigurationSynchronizer implements MediaComponent {

    private final NetworkConnectionManager mNetworkConnectionManager;

    private final ApplicationVisibilityTracker mApplicationVisibilityTracker;

    private final HeuristicsConfigStore mHeuristicsConfigStore;

    private final DefaultHeuristicsSettingsFetcher mDefaultHeuristicsSettingsFetcher;

    private final ScheduledThreadPoolExecutor mScheduledExecutorService;

    private final AVODServiceConfig mAVODServiceConfig;

    private final AndroidIdentity mIdentity;

    /**
     * Set once by initialize; both listeners check it and fail with IllegalStateException if a
     * callback arrives before it is true.
     */
    private volatile boolean mIsInitialized;

    /**
     * Read by each loading run; the run exits without rescheduling while this or
     * mHasInternetAccess is false.
     */
    private volatile boolean mIsApplicationActive;

    private volatile boolean mHasInternetAccess;

    /**
     * Created in initialize and shared by the executor and both listeners, so the same Runnable is
     * submitted and scheduled each time.
     */
    private DefaultHeuristicsConfigurationLoadingTask mDefaultHeuristicsConfigurationLoadingTask;

    /**
     * Takes every collaborator explicitly and rejects a null for any of them with a
     * NullPointerException.
     */
    @VisibleForTesting
    DefaultHeuristicsConfigurationSynchronizer(@Nonnull final NetworkConnectionManager networkConnectionManager,
                                               @Nonnull final ApplicationVisibilityTracker applicationVisibilityTracker,
                                               @Nonnull final HeuristicsConfigStore heuristicsConfigStore,
                                               @Nonnull final DefaultHeuristicsSettingsFetcher defaultHeuristicsSettingsFetcher,
                                               @Nonnull final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor,
                                               @Nonnull final AVODServiceConfig avodServiceConfig,
                                               @Nonnull final AndroidIdentity identity) {
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mApplicationVisibilityTracker = Preconditions.checkNotNull(applicationVisibilityTracker, "applicationVisibilityTracker");
        mHeuristicsConfigStore = Preconditions.checkNotNull(heuristicsConfigStore, "heuristicsConfigStore");
        mDefaultHeuristicsSettingsFetcher = Preconditions.checkNotNull(defaultHeuristicsSettingsFetcher, "defaultHeuristicsSettingsFetcher");
        mScheduledExecutorService = Preconditions.checkNotNull(scheduledThreadPoolExecutor, "scheduledThreadPoolExecutor");
        mAVODServiceConfig = Preconditions.checkNotNull(avodServiceConfig, "avodServiceConfig");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
    }

    @Inject
    public DefaultHeuristicsConfigurationSynchronizer(EventReporterFactory eventReporterFactory) {
        // Uses a single-thread scheduler, so runs of the loading task execute one at a time,
        // whether listeners submitted them or they were scheduled.
        this(NetworkConnectionManager.getInstance(),
             ApplicationVisibilityTracker.getInstance(),
             SharedPreferencesHeuristicsConfigStore.getInstance(),
             new DefaultHeuristicsSettingsFetcher(eventReporterFactory.newStandaloneEventReporter(null)),
             ScheduledExecutorBuilder.newBuilder("HeuristicsConfigurationScheduler")
                     .withFixedThreadPoolSize(1)
                     .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                     .build(),
             AVODServiceConfig.getInstance(),
             MediaSystem.getInstance().getIdentity());
    }

    @Override
    public void initialize() {
        // A second call fails with IllegalStateException instead of registering duplicate
        // listeners and starting a second loop.
        Preconditions.checkState(!mIsInitialized, "Cannot initialize twice");

        // The task and both flags are set up before mIsInitialized becomes true and before the
        // listeners are registered, so a callback arriving right after registration passes the
        // state check and finds a task to submit.
        mDefaultHeuristicsConfigurationLoadingTask = new DefaultHeuristicsConfigurationLoadingTask();
        mIsApplicationActive = mApplicationVisibilityTracker.getApplicationVisibility().isDeviceActive();
        mHasInternetAccess = mNetworkConnectionManager.hasDataConnection();
        mIsInitialized = true;

        /* Add internet connectivity listener */
        mNetworkConnectionManager.registerListener(new PrivateConnectionChangeListener());
        /* Add application visibility listener */
        mApplicationVisibilityTracker.addListener(new PrivateApplicationStateListener(), 0L);

        // The first run happens right away on the executor thread; if conditions are not met it
        // simply returns and waits for a listener to resubmit.
        mScheduledExecutorService.submit(mDefaultHeuristicsConfigurationLoadingTask);
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    private class DefaultHeuristicsConfigurationLoadingTask implements Runnable {

        /**
         * Loads the config when device is online and active.
         */
        @Override
        public void run() {
            if (!mAVODServiceConfig.isMiyagiEnabled()) {
                /**
                 *  If Miyagi is not enabled, the settings are not loaded.
                 */
                return;
            }

            // Blocks the single executor thread until identity is ready, so no other queued run
            // starts in the meantime.
            mIdentity.waitOnInitializationUninterruptibly();
            if (!mIdentity.getHouseholdInfo().getCurrentUser().isPresent()) {
                /**
                 * Settings are only fetched once a customer has logged in
                 */
                DLog.logf("Stop loading heuristics configuration because customer has not logged in");
                return;
            }

            // The flags are volatile, so this sees the latest listener updates; returning here
            // schedules nothing, which ends the loop until a listener submits the task again.
            if (!mHasInternetAccess || !mIsApplicationActive) {
                /**
                 * No network connectivity or device is not active so stop loading.
                 * Loading resumes from the application state or connection change listener.
                 */
                DLog.logf("Stop loading heuristics configuration because device is offline or inactive");
                return;
            }

            // A positive value is treated as time left before expiry, e.g. 60000 delays the next
            // run by 60 seconds; zero or less is treated as expired and falls through to a fetch.
            final long timeToLiveMillis = mHeuristicsConfigStore.getTimeToLiveMillis();
            if (timeToLiveMillis > 0L) {
                /**
                 * The settings are not expired so schedule the next load.
                 * <p>
                 *     Only reschedule when there is no pending task, so that repeated triggers do not
                 *     pile up additional loading loops.
                 * </p>
                 */
                if (mScheduledExecutorService.getQueue().isEmpty()) {
                    // The queue holds pending submitted or scheduled runs but not the one
                    // executing, so a run triggered by a listener while another is already
                    // scheduled adds no second timer.
                    mScheduledExecutorService.schedule(mDefaultHeuristicsConfigurationLoadingTask,
                                                       timeToLiveMillis,
                                                       TimeUnit.MILLISECONDS);
                }
                return;
            }

            final Map<String, String> playbackSettings = mDefaultHeuristicsSettingsFetcher.getPlaybackSettings();
            // A null result ends the loop without touching the store; it restarts only when a
            // listener submits the task again.
            if (null == playbackSettings) {
                /**
                 * There is an error while fetching the playback settings. Simply return to avoid setting invalid settings to the config store
                 * and scheduling another load.
                 */
                DLog.warnf("There is an error while getting playback settings. Skip updating");
                return;
            }

            // The new settings are stored before the time to live is read again, so the next delay
            // reflects the reloaded values.
            mHeuristicsConfigStore.reload(playbackSettings);

            /**
             * Schedule the next load using the time to live of the reloaded settings
             */
            final long updatedTimeToLiveMillis = mHeuristicsConfigStore.getTimeToLiveMillis();
            mScheduledExecutorService.schedule(mDefaultHeuristicsConfigurationLoadingTask,
                                               updatedTimeToLiveMillis,
                                               TimeUnit.MILLISECONDS);
        }
    }

    private class PrivateApplicationStateListener implements ApplicationVisibilityTracker.ApplicationStateListener {

        @Override
        public void onApplicationStateChanged(final ApplicationVisibility previousVisibility, final ApplicationVisibility visibility) {
            // Throws IllegalStateException if the tracker calls back before initialize has set the
            // flag.
            Preconditions.checkState(mIsInitialized, "onApplicationStateChanged should not be called before initialization");

            if (visibility.isDeviceActive()) {
                // The flag is set before submitting, so the new run sees the device as active;
                // that run still only reschedules if the stored settings have time left.
                mIsApplicationActive = true;
                /**
                 * Customer has switched the app to an active (foreground) state.
                 * Kick off a loading task immediately if cache is expired.
                 */
                mScheduledExecutorService.submit(mDefaultHeuristicsConfigurationLoadingTask);
            } else {
                // Only the flag changes; the next scheduled run finds it false, returns and does
                // not reschedule, which pauses the loop.
                mIsApplicationActive = false;
                /**
                 * Customer has switched the app to an inactive (background) state.
                 * Pause the auto loading loop
                 */
            }
        }
    }


    private class PrivateConnectionChangeListener extends ConnectionChangeListener {

        @Override
        public void onConnectionChange(@Nonnull DetailedNetworkInfo oldConnectionInfo, @Nonnull DetailedNetworkInfo newConnectionInfo) {
            Preconditions.checkState(mIsInitialized, "onConnectionChange should not be called before initialization");

            // Only full network access counts as online; any other new connection state marks the
            // device offline.
            if (newConnectionInfo.hasFullNetworkAccess()) {
                // Set before submitting, so the run started here sees the device as online.
                mHasInternetAccess = true;
                /**
                 * Has network now.
                 * Kick off a loading task immediately if cache is expired.
                 */
                mScheduledExecutorService.submit(mDefaultHeuristicsConfigurationLoadingTask);
            } else {
                /**
                 * Offline now
                 * Pause the auto loading loop
                 */
                mHasInternetAccess = false;
            }
        }
    }
}
