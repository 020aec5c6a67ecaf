/*
 * Runs download license checks and availability baselines as tasks on a one-thread executor.
 * startTracking queues one license validation and one baseline, then registers for connectivity
 * and activity lifecycle events. A connectivity change always queues a baseline, and queues a
 * validation only when the validation interval has passed and the new network lacks full access;
 * an activity pause queues only a baseline. mLastValidationMillis, written by the validation task
 * and read when deciding whether to validate, is the one piece of state shared across these paths.
 */
package com.amazon.avod.userdownload.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.amazon.avod.activitylifecycle.callbacks.BaseActivityLifeCycleCallbacks;
import com.amazon.avod.connectivity.ConnectivityChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.downloadservice.internal.DownloadServiceConfig;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Validates licenses of local downloads and requests availability baselines on connectivity changes
 * and when an activity pauses.
 */
public class BackgroundDownloadMonitor extends BaseActivityLifeCycleCallbacks implements ConnectivityChangeListener {

    private final UserDownloadManager mUserDownloadManager;
    private final ExecutorService mExecutorService;
    private final DownloadServiceConfig mDownloadConfig;
    /**
     * Time of the last finished validation pass; 0 means none yet, so the first interval check
     * passes at once.
     */
    private volatile long mLastValidationMillis;

    private final Runnable mValidateLicenseRunnable;
    private final Runnable mAvailabilityBaselineRunnable;

    private final class ValidateLicenseRunnable implements Runnable {
        @Override
        public void run() {
            // Checked again here because the same runnable can be queued twice before either copy
            // runs; since tasks run one after another, the second copy sees the updated timestamp
            // and returns.
            if (!shouldValidateLicenses()) {
                return;
            }
            // Blocks the executor's thread until media components are ready, so any later queued
            // tasks wait behind it.
            mUserDownloadManager.waitOnInitializationWithMediaComponentsUninterruptibly();
            DLog.devf("DWNLD Running license validation");

            for (final UserDownload userDownload : mUserDownloadManager.getAllDownloadsForAllUsers()) {
                final Optional<String> drmAssetId = userDownload.getDrmAssetId();
                // Failures are caught per download so one bad license does not stop the rest;
                // downloads with no DRM asset id are skipped.
                try {
                    if (drmAssetId.isPresent()) {
                        mUserDownloadManager.syncLicenseState(userDownload, LicenseOperationCause.AUTOMATIC_OFFLINE_VALIDATOR);
                    }
                } catch (LicenseQueryException ex) {
                    DLog.exceptionf(ex, "DWNLD License validation failed with an exception");
                }
            }

            // Set after the loop even if some downloads failed, so the next pass waits a full
            // interval; an exception other than LicenseQueryException leaves the old timestamp.
            mLastValidationMillis = System.currentTimeMillis();
        }
    }

    private final class AvailabilityBaselineRunnable implements Runnable {

        @Override
        public void run() {
            DLog.devf("DWNLD Requesting availability baseline");
            mUserDownloadManager.waitOnInitializationWithMediaComponentsUninterruptibly();
            mUserDownloadManager.performAvailabilityBaseline();
        }
    }

    public BackgroundDownloadMonitor() {
        // A pool of one thread makes validation and baseline tasks run one at a time, which the
        // recheck in ValidateLicenseRunnable relies on.
        this(UserDownloadManager.getInstance(),
                ExecutorBuilder.newBuilderFor(BackgroundDownloadMonitor.class)
                        .withFixedThreadPoolSize(1)
                        .allowCoreThreadExpiry()
                        .build(),
                DownloadServiceConfig.INSTANCE);
    }

    /**
     * Package-private so collaborators, such as a direct executor, can be supplied instead of the
     * singletons.
     */
    BackgroundDownloadMonitor(@Nonnull final UserDownloadManager userDownloadManager,
                              @Nonnull final ExecutorService executorService,
                              @Nonnull final DownloadServiceConfig downloadServiceConfig) {
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
        mDownloadConfig = Preconditions.checkNotNull(downloadServiceConfig, "downloadConfig");

        this.mValidateLicenseRunnable = new ValidateLicenseRunnable();
        this.mAvailabilityBaselineRunnable = new AvailabilityBaselineRunnable();
        mLastValidationMillis = 0;
    }

    /** @return {@code true} if license validation should be performed, {@code false} otherwise. */
    private boolean shouldValidateLicenses() {
        // For example, with an interval of 3,600,000 ms and a last run at 1,000,000, validation is
        // due once the current time reaches 4,600,000; equality counts as due.
        return (mLastValidationMillis + mDownloadConfig.getOfflineLicenseValidatorTTLMillis()) <= System.currentTimeMillis();
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        // Runs when an activity pauses, e.g. when the app goes into the background.
        mExecutorService.execute(mAvailabilityBaselineRunnable);
    }

    @Override
    public void onConnectionChange(final DetailedNetworkInfo oldNetworkInfo, final DetailedNetworkInfo networkInfo) {
        // Validation is queued only when the new network lacks full access; the baseline below is
        // queued on every change.
        if (shouldValidateLicenses() && !networkInfo.hasFullNetworkAccess()) {
            mExecutorService.execute(mValidateLicenseRunnable);
        }
        mExecutorService.execute(mAvailabilityBaselineRunnable);
    }

    /**
     * Runs license validation and an availability baseline once, then starts listening for
     * connectivity changes and activity lifecycle events.
     *
     * The connectivity listener is registered before the activity lifecycle callbacks.
     *
     * @param networkConnectionManager used to register a connectivity change listener
     * @param context the app context, used to register an activity lifecycle listener.
     */
    public void startTracking(@Nonnull final NetworkConnectionManager networkConnectionManager,
                              @Nonnull final Context context) {
        // Queued before the listeners are registered, so these first tasks are ahead of any
        // event-driven ones, and this validation runs unless the interval check in run() fails.
        mExecutorService.execute(mValidateLicenseRunnable);
        mExecutorService.execute(mAvailabilityBaselineRunnable);

        networkConnectionManager.registerListener(this);
        ((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }
}
