package com.amazon.avod.drm.autorecovery;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.reporting.DrmReporter;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * DRM AutoRecovery Manager which decides if a DRM Auto Recovery is needed or not based on exceptions
 * received and the network state, and if it is, it executes DRM Auto Recovery with all the
 * notifications to observers.
 *
 */
public class DrmAutoRecoveryManager {

    /**
     * Each reset counts one attempt, followed by exactly one success or failure count, unless
     * removeRights throws something other than DrmLicensingException.
     */
    private static final String DRM_RESET_ATTEMPT_PMET_STRING = "DrmReset-Attempt";
    private static final String DRM_RESET_FAILURE_PMET_STRING = "DrmReset-Failure";
    private static final String DRM_RESET_SUCCESS_PMET_STRING = "DrmReset-Success";

    // Keep track of observers
    private final Set<ResetObserver> mResetObservers = Sets.newHashSet();
    /**
     * Guards mResetObservers. Because the set is a HashSet, an observer added twice is stored once
     * and notified once.
     */
    private final Object mResetObserverSetMutex = new Object();

    //Collaborator for getting connection info
    private final NetworkConnectionManager mNetworkConnectionManager;

    //Collaborator for decision about DRM Auto Recovery
    private final DrmAutoRecoveryPolicy mDrmAutoRecoveryPolicy;

    //Collaborator to reset DRM Framework
    private final DrmFramework mDrmFramework;

    /**
     * Reporter for DRM specific metrics
     */
    private final DrmReporter mDrmReporter;

    /**
     * Constructor that takes in all the collaborators to keep this class testable.
     *
     * @param networkConnectionManager {@link NetworkConnectionManager} to check network connectivity
     * @param drmAutoRecoveryPolicy {@link DrmAutoRecoveryPolicy} to decide if Drm should handle exceptions
     * @param drmFramework {@link DrmFramework} on which the reset is done
     * @param drmReporter {@link DrmReporter} for data
     */
    @VisibleForTesting
    DrmAutoRecoveryManager(@Nonnull final NetworkConnectionManager networkConnectionManager,
                           @Nonnull final DrmAutoRecoveryPolicy drmAutoRecoveryPolicy,
                           @Nonnull final DrmFramework drmFramework,
                           @Nonnull final DrmReporter drmReporter) {
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mDrmAutoRecoveryPolicy = Preconditions.checkNotNull(drmAutoRecoveryPolicy, "drmAutoRecoveryPolicy");
        mDrmFramework = Preconditions.checkNotNull(drmFramework, "drmFramework");
        mDrmReporter = Preconditions.checkNotNull(drmReporter, "DrmReporter");
    }

    /**
     * Constructor that creates the collaborators needed.
     *
     * @param drmFramework {@link DrmFramework} on which the reset is done.
     * @param eventReporterFactory {@link EventReporterFactory} to create an event reporter to report data.
     */
    public DrmAutoRecoveryManager(@Nonnull final DrmFramework drmFramework,
                                  @Nonnull final EventReporterFactory eventReporterFactory) {
        // The random UUID gives each manager's reporter a distinct name, such as
        // AndroidDrmFramework_ followed by 36 UUID characters.
        this(NetworkConnectionManager.getInstance(),
                DrmAutoRecoveryPolicy.getInstance(),
                drmFramework,
                new DrmReporter(eventReporterFactory, String.format("AndroidDrmFramework_%s", UUID.randomUUID().toString())));
    }

    /**
     * Executes a reset of the DRM Subsystem by deleting all the licenses and notifying all the
     * reset observers.
     *
     * @param exception the exception that triggered the reset.
     */
    private void executeAutoReset(@Nonnull final MediaException exception) {
        // Observers are notified whether or not removeRights succeeded, because a
        // DrmLicensingException is caught and not rethrown. Any other exception skips the
        // notification.
        DLog.warnf("Executing Drm Auto Reset, DRM subsystem will be reset and all the licenses will be deleted and reacquired");
        //record the attempt before we do anything else
        mDrmAutoRecoveryPolicy.incrementAutoResetCount();
        // metric reports
        mDrmReporter.reportDrmReset(exception);
        Profiler.reportCounterMetric(new SimpleCounterMetric(DRM_RESET_ATTEMPT_PMET_STRING));
        try {
            final DrmFramework drmFramework = mDrmFramework;
            // Calls are re-enabled before removeRights, so a framework whose calls were disabled
            // comes out of the reset enabled, even if removal fails.
            drmFramework.enableDrmClientCalls(); // re-enable DRM callbacks immediately
            // Rights are removed using this fixed header and key id, never the ones from the
            // exception that triggered the reset.
            drmFramework.removeRights("playready://AllLicenses.playready", "dummyOfflineKeyId", DrmScheme.PLAYREADY);
            // metric report of that
            Profiler.reportCounterMetric(new SimpleCounterMetric(DRM_RESET_SUCCESS_PMET_STRING));
        } catch (final DrmLicensingException e) {
            // metric report of that
            Profiler.reportCounterMetric(new SimpleCounterMetric(DRM_RESET_FAILURE_PMET_STRING));
            // A failed removal is reported both as a counter and to the reporter, and the reset
            // still continues.
            mDrmReporter.reportDrmResetFailure(e);
        }

        // Notifying under the lock blocks other threads from adding or removing observers until
        // every observer returns. Because the lock is reentrant, an observer that adds or removes
        // observers from notifyReset would change the HashSet mid-iteration and cause a
        // ConcurrentModificationException.
        synchronized (mResetObserverSetMutex) {
            for (final ResetObserver observer : mResetObservers) {
                DLog.logf("Notifying observer %s of drm auto-reset", observer.getClass().getSimpleName());
                observer.notifyReset();
            }
        }
    }

    /**
     * Add any {@link ResetObserver} to get notified if a reset is taking place.
     *
     * @param observer the observer to be notified of the reset
     */
    public void addResetObserver(@Nonnull final ResetObserver observer) {
        Preconditions.checkNotNull(observer, "resetObserver");
        synchronized (mResetObserverSetMutex) {
            mResetObservers.add(observer);
        }
    }

    /**
     * Passes the exception to
     * {@link #handleMediaException(com.amazon.avod.media.framework.error.MediaException)}
     * and returns the result if it is a DrmLicensingException, otherwise wraps it in a DrmLicensingException.
     * @param exception the drm licensing exception received
     * @return any exception that was returned or passed into the handler
     */
    public DrmLicensingException handleLicensingException(@Nonnull final DrmLicensingException exception) {
        // handleMediaException returns either this same exception or a new reset
        // DrmLicensingException.
        final MediaException handledException = handleMediaException(exception);
        if (handledException instanceof DrmLicensingException) {
            return (DrmLicensingException) handledException;
        }
        return  new DrmLicensingException(LicenseError.UNKNOWN_PLAYREADY_ERROR, handledException);
    }

    /**
     * Checks if the exception should be handled and sent to observers if certain threshold constraints are met.
     *
     * @param exception the media exception received
     * @return any exception that was returned or passed into the handler
     */
    public MediaException handleMediaException(@Nonnull final MediaException exception) {

        // Network state is sampled once per exception, and the policy decides from it whether
        // recovery is enabled.
        final boolean dataConnection = mNetworkConnectionManager.hasDataConnection();
        // The gates run in order: recovery enabled, exception handled, policy notified, reset
        // required. The exception is replaced only when all of them pass.
        if (mDrmAutoRecoveryPolicy.getDrmAutoRecoveryEnabled(dataConnection)) {

            // Drm Auto Recovery is enabled, now determine if we should handle this exception
            if (mDrmAutoRecoveryPolicy.shouldHandle(exception)) {

                // Notify policy of impending incident, which might trigger reset
                mDrmAutoRecoveryPolicy.notifyException(exception);

                // Are we faced with a reset?
                if (mDrmAutoRecoveryPolicy.shouldReset()) {
                    // Report errors related to retrying a licensing request.
                    mDrmReporter.reportRetriedLicensingException(exception);

                    // Execute the reset logic
                    executeAutoReset(exception);

                    // Overwrite the exception with something that is more meaningful
                    return new DrmLicensingException(LicenseError.AIV_PLAYREADY_DRM_AUTO_RESET, "Drm System was in a bad state and was reset");
                }
            }
        }

        // In every other case the caller gets back the same instance it passed in.
        return exception;
    }

    /**
     * Remove some previously added {@link ResetObserver}.
     *
     * @param observer the observer that should be removed.
     */
    public void removeResetObserver(@Nonnull final ResetObserver observer) {
        Preconditions.checkNotNull(observer, "resetObserver");
        synchronized (mResetObserverSetMutex) {
            // Removing an observer that was never added does nothing.
            mResetObservers.remove(observer);
        }
    }
}
