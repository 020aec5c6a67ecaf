package com.amazon.avod.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.VisibleForTesting;

import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.QALog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * <p>A {@link LocationRetrievalCallback} is not safe for re-use by subclasses.  The implementation
 * of one of this class's abstract methods gets called and the life-cycle of the callback ends.  Put
 * another way, the implementor should treat this as a one-time use class.</p>
 *
 * <p>Positive or negative results are mutually exclusive.</p>
 */
public abstract class LocationRetrievalCallback {
    private final LocationService mLocationService;

    private final Handler mHandler;

    private final LocationAwarenessConfig mConfig;

    private final TimeoutRunnable mTimeoutRunnable;

    /**
     * Volatile because it is written where the request is made and read in handleResult(), which
     * may run on the handler's thread.
     */
    private volatile long mRequestTime;


    // Flag as to whether this callback has yet to deliver its result.
    // We have to start at true so we don't fail on the first check in handleResult()
    private volatile boolean mIsActive = true;

    // This marks whether we've called onLocationRequested() since the last delivered result.
    private volatile boolean mWasTimerStarted = false;


    /**
     * Creates a new {@link LocationRetrievalCallback}.
     *
     * @param locationService The Location Service that delivered this callback
     */
    public LocationRetrievalCallback(@Nonnull final LocationService locationService) {
        this(
            locationService,
            new Handler(Looper.getMainLooper()),
            LocationAwarenessConfig.getInstance()
        );
    }

    /**
     * Creates a new {@link LocationRetrievalCallback} with fully injected dependencies.
     *
     * @param locationService The Location Service that delivered this callback
     * @param handler The handler on which the timeout is posted
     * @param config The configuration holding the timeout parameters
     */
    @VisibleForTesting
    LocationRetrievalCallback(
            @Nonnull final LocationService locationService,
            @Nonnull final Handler handler,
            @Nonnull final LocationAwarenessConfig config) {
        mLocationService = Preconditions.checkNotNull(locationService, "locationService");
        mHandler = Preconditions.checkNotNull(handler, "handler");
        mConfig = Preconditions.checkNotNull(config, "config");

        mTimeoutRunnable = new TimeoutRunnable();
    }

    // Thread notes:
    // This synchronized block ensures the state transition on this callback will occur only once in
    // the case we receive two valid calls to our handling logic.
    private boolean handleResult() {
        // Only the first caller after onLocationRequested() gets true. Later results, failures or
        // timeouts return false, and their handlers are skipped. Once mIsActive turns false
        // nothing sets it back, so the callback delivers at most one outcome over its life.
        boolean wasActive = false;
        synchronized (this) {
            if (mIsActive) {
                // Implementations are expected to call onLocationRequested(), which starts the timer
                // for timeouts and metrics calculation.  This only warns rather than throwing.
                Preconditions2.checkStateWeakly(mWasTimerStarted,
                    "onLocationRequested must be called to ensure timeouts occur and retrieval time metrics are accurate."
                );
                mWasTimerStarted = false;
                final long completionTime = SystemClock.elapsedRealtime();
                // If onLocationRequested() was never called, mRequestTime is 0 and the reported
                // duration is the whole time since boot.
                final long duration = completionTime - mRequestTime;
                Profiler.reportTimerMetric(
                    new DurationMetric(
                        RETRIEVAL_TIME_METRIC,
                        ImmutableList.of(
                            "Metric",
                            mLocationService.toReportableString()
                        ),
                        duration
                    )
                );
                // Cancels the pending timeout so a late TIMEOUT is not queued after a result. If
                // the timeout is already running, the mIsActive check blocks it instead.
                mHandler.removeCallbacks(mTimeoutRunnable);
                mIsActive = false;
                wasActive = true;
            }
        }
        return wasActive;
    }

    /**
     * Implementors of this abstract method actually do the work of
     * handling the location.  This is called by the base class at most once.
     *
     * @param location The location as retrieved from some {@link com.amazon.avod.location.LocationService}.
     */
    protected abstract void handleLocationRetrieval(@Nonnull final Location location);

    /**
     * Implementors of this abstract method actually do the work of handling
     * a location retrieval failure.  This is called by the base class at most once.
     *
     * @param failure The failure result
     */
    protected abstract void handleLocationRetrievalFailure(@Nonnull final LocationFailure failure);


    /**
     * Entry-point to failing-out of retrieval.  Note that the method is
     * guaranteed only to execute the implementor's
     * {@link #handleLocationRetrievalFailure(LocationFailure)} method once.  This prevents
     * the sadness of stacktrace'ing from duplicate callbacks.
     *
     */
    @VisibleForTesting
    public final void onLocationFailure(@Nonnull final LocationFailure failure) {
        Preconditions.checkNotNull(failure, "failure");
        // Logging and the subclass handler run outside the lock, and only for the single call that
        // won handleResult().
        if (handleResult()) {
            QALog.newQALog(QALog.QAEvent.LOCATION_UPDATE)
                .addMetric(QALog.QAMetric.SUCCESS, false)
                .addMetric(QALog.QAMetric.ERROR_CODE, failure.name())
                .send();
            handleLocationRetrievalFailure(failure);
        }
    }


    /**
     * <p>This is the execution hook that must be called after the LocationService has
     *    acknowledged the request for location.  It starts the timeout for this callback.</p>
     *
     * <p>At most one calculated location will ever make it to calling {@link #handleLocationRetrieval(Location)}.</p>
     */
    final void onLocationRequested() {
        // The start time is set before the timer is posted, so a timeout that fires at once still
        // measures from this request.
        mRequestTime = SystemClock.elapsedRealtime();
        final long timeoutLength = mConfig.getCallbackTimeoutMillis();
        DLog.logf("Starting %ss timer to retrieve location", TimeUnit.MILLISECONDS.toSeconds(timeoutLength));

        mWasTimerStarted = true;

        // Restart the timeout
        mHandler.removeCallbacks(mTimeoutRunnable);
        // With the default config this fires after 20,000 ms on the handler's looper, which is the
        // main looper unless another handler was injected.
        mHandler.postDelayed(mTimeoutRunnable, timeoutLength);
    }


    /**
     * <p>At most one calculated location will ever make it to calling {@link #handleLocationRetrieval(Location)}.</p>
     */
    @VisibleForTesting
    public final void onLocationResult(@Nonnull final Location location) {
        // A null location throws before handleResult(), so it does not use up the callback's
        // single delivery.
        Preconditions.checkNotNull(location, "location");
        if (handleResult()) {
            QALog.newQALog(QALog.QAEvent.LOCATION_UPDATE)
                .addMetric(QALog.QAMetric.SUCCESS, true)
                .addMetric(QALog.QAMetric.LONGITUDE, location.getLongitude())
                .addMetric(QALog.QAMetric.LATITUDE, location.getLatitude())
                .addMetric(QALog.QAMetric.TIMESTAMP, location.getTime())
                .addMetric(QALog.QAMetric.PROVIDER, location.getProvider())
                .addMetric(QALog.QAMetric.ACCURACY,
                    location.hasAccuracy() ? location.getAccuracy() : "unknown")
                .send();
            handleLocationRetrieval(location);
        }
    }

    private static final String RETRIEVAL_TIME_METRIC = "LocationRetrievalTime";

    private class TimeoutRunnable implements Runnable {

        @Override
        public void run() {
            // Routed through onLocationFailure(), so the timeout obeys the same once-only rule as
            // any other result.
            onLocationFailure(LocationFailure.TIMEOUT);
        }

    }
}
