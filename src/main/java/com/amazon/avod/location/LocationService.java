package com.amazon.avod.location;

import android.app.Activity;
import android.location.Location;
import android.os.SystemClock;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Specifies abstractions for location retrieval services, so that different location APIs can be
 * used through common method calls.
 */
public abstract class LocationService implements MetricParameter {
    /**
     * Denotes that a location requested should be a one-time fetch such that listeners will not need to be
     * cleaned up or resources otherwise sustained.
     */
    static final boolean ONE_TIME = false;
    /**
     * Denotes that a location requested should be retrieved periodically. This parameter could mean
     * that a service might need to plan on cleaning up listeners for updated locations.
     */
    static final boolean PERIODIC = true;

    /**
     * The template yields "LocationService:CheckSettings:" and "LocationService:ResolveSettings:".
     * The state name is then appended, for example "LocationService:CheckSettings:SETTINGS_GOOD".
     */
    private static final String SETTINGS_METRIC_TEMPLATE = LocationService.class.getSimpleName() + ":%sSettings:";
    private final String CHECK_SETTINGS_METRIC = String.format(SETTINGS_METRIC_TEMPLATE, "Check");
    private final String RESOLVE_SETTINGS_METRIC = String.format(SETTINGS_METRIC_TEMPLATE, "Resolve");

    /**
     * getClass() here is the runtime subclass, so a subclass named GpsLocationService reports the
     * pivot "Gps". replace() removes every occurrence of the base class name, not just a suffix.
     */
    private final ImmutableList<String> METRIC_PIVOTS = ImmutableList.of(
        "Metric",
        getClass().getSimpleName().replace(LocationService.class.getSimpleName(), "")
    );


    private void reportSettingsResult(@Nonnull final String metricNamePrefix, @Nonnull final SettingsState settingsState, final long startTime) {
        final long endTime = SystemClock.elapsedRealtime();
        // elapsedRealtime() is monotonic, so the duration is unaffected by changes to the wall
        // clock.
        final long duration = endTime - startTime;

        // The metric name is the prefix plus the state name, so each outcome is reported as a
        // separate timer.
        Profiler.reportTimerMetric(new DurationMetric(metricNamePrefix + settingsState.name(), METRIC_PIVOTS, duration));
    }

    /**
     * <p>An enumerated value indicating the possible states the system settings for a given
     * {@link com.amazon.avod.location.LocationService} may be in:</p>
     *
     * <ul>
     *     <li>{@code SETTINGS_GOOD}</li>
     *     <li>{@code SETTINGS_RESOLVABLE}</li>
     *     <li>{@code SETTINGS_UNRESOLVABLE}</li>
     * </ul>
     */
    public enum SettingsState {
        SETTINGS_GOOD,
        SETTINGS_RESOLVABLE,
        SETTINGS_UNRESOLVABLE
    }

    /**
     * Checks whether the device settings allow for location retrieval.  Must not be called on the
     * main thread; the work is done by {@link #checkSettingsInternal()}.
     *
     * @return The state of the settings for this location service
     */
    @Nonnull
    public SettingsState checkLocationSettings() {
        // Checking settings may block, so this must not run on the main thread.
        Preconditions2.checkNotMainThread();
        final long startTime = SystemClock.elapsedRealtime();
        final SettingsState state = checkSettingsInternal();
        reportSettingsResult(CHECK_SETTINGS_METRIC, state, startTime);
        return state;
    }

    /**
     * Performs the background work for {@link #checkLocationSettings()}.
     */
    protected abstract SettingsState checkSettingsInternal();

    /**
     * Attempts to resolve the device settings for location retrieval and reports the outcome.
     *
     * @param filterContext The current Activity
     * @return The state of the settings for this location service
     */
    @Nonnull
    public SettingsState resolveLocationSettings(@Nonnull final Activity filterContext) {
        // Unlike checkLocationSettings(), this path does not check which thread it is on.
        final long startTime = SystemClock.elapsedRealtime();
        final SettingsState state = resolveSettingsInternal(filterContext);
        reportSettingsResult(RESOLVE_SETTINGS_METRIC, state, startTime);
        return state;
    }

    /**
     * Performs the background work for {@link #resolveLocationSettings(Activity)}.
     */
    protected abstract SettingsState resolveSettingsInternal(@Nonnull final Activity filterContext);

    /**
     * A hook used to start up all system services necessary for location retrieval.  The
     * callback passed to this method will be called asynchronously.
     *
     * @param filterContext The current Activity
     * @param locationCallback The callback to call after a location has been retrieved.
     */
    public abstract void startLocationServices(@Nonnull final Activity filterContext,
        @Nonnull final LocationRetrievalCallback locationCallback);


    /**
     * Stops automatic updates of location.
     *
     * @param locationCallback The callback previously registered with
     *        {@link #startLocationServices(Activity, LocationRetrievalCallback)}
     */
    public abstract void stopLocationUpdates(@Nullable final LocationRetrievalCallback locationCallback);

    /**
     * Metric parameters should return some (human-readable, reportable) string.
     */
    @Override
    @Nonnull
    public String toReportableString() {
        // The same stripping as the metric pivot: a subclass named GpsLocationService reports
        // "Gps".
        return getClass().getSimpleName().replace("LocationService", "");
    }

    /**
     * Simple-enough Runnable that calls the {@link LocationCallbackProxy} {@link LocationRetrievalCallback} 's
     * {@link LocationRetrievalCallback#onLocationResult(android.location.Location)} or
     * {@link LocationRetrievalCallback#onLocationFailure(LocationFailure)} (if {@code location}
     * is null.)
     *
     * This is really just to prevent code repetition.
     */
    static class LocationCallbackProxy implements Runnable {
        /**
         * Delivery goes through the callback's public entry points, so the callback's once-only
         * guard still applies.
         */
        private final LocationRetrievalCallback mDelegate;

        @Nullable
        private final Location mLocation;

        LocationCallbackProxy(@Nonnull final LocationRetrievalCallback delegate,
                              @Nullable final Location location) {
            mDelegate = Preconditions.checkNotNull(delegate, "delegate");
            mLocation = location;
        }

        @Override
        public void run() {
            DLog.logf("LocationService's callback wrapper delegating location %s.", null != mLocation ? "result" : "failure");
            // A null location is reported as a LOCATION_UNAVAILABLE failure rather than passed to
            // onLocationResult(), which rejects null.
            if (null != mLocation) {
                mDelegate.onLocationResult(mLocation);
            } else {
                mDelegate.onLocationFailure(LocationFailure.LOCATION_UNAVAILABLE);
            }
        }
    }

    /**
     * Delivers a failure already known at request time. Because it goes through
     * onLocationFailure(), it still reaches the subclass at most once.
     */
    static class FailFastRunnable implements Runnable {
        private final LocationRetrievalCallback mCallback;

        private final LocationFailure mFailure;

        FailFastRunnable(@Nonnull final LocationRetrievalCallback callback,
                         @Nonnull final LocationFailure failure) {
            mCallback = Preconditions.checkNotNull(callback, "callback");
            mFailure = Preconditions.checkNotNull(failure, "failure");
        }

        @Override
        public void run() {
            DLog.logf("LocationService's callback wrapper delegating location failure: %s", mFailure);
            mCallback.onLocationFailure(mFailure);
        }
    }
}
