package com.amazon.avod.util;

import android.content.Context;

import com.amazon.avod.identity.Identity;
import com.amazon.avod.perf.ActivityMarkers;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Handles metrics indicating whether the user opened the app from cold or warm starts, and if it is their
 * first app open since signing in/out.
 */
public class ApplicationStartMetrics implements ApplicationVisibilityTracker.ApplicationStateListener {

    private static final String COLD_START_COUNTER = "ColdStarts";
    private static final String WARM_START_COUNTER = "WarmStarts";
    private static final String COUNTER_SUFFIX_AUTHENTICATED = "-Authenticated";
    private static final String COUNTER_SUFFIX_UNAUTHENTICATED = "-Unauthenticated";
    private static final String FIRST_TIME_START_COUNTER = "FirstTimeStarts";

    private final Identity mIdentity;
    private final Context mContext;
    private final AppStartConfig mAppStartConfig;
    /**
     * Latched from AppStartConfig and cleared by the first foreground report that consumes it, so
     * only one cold or warm start is marked as a first start.
     */
    private boolean mIsFirstStart;

    // True until the first state change has been handled; later foreground transitions count as warm starts.
    private boolean mIsColdLaunch = true;

    public ApplicationStartMetrics(@Nonnull final Context context) {
        this(context, Identity.getInstance(), AppStartConfig.getInstance());
    }

    @VisibleForTesting
    ApplicationStartMetrics(@Nonnull final Context context, @Nonnull final Identity identity,
                            @Nonnull final AppStartConfig appStartConfig) {
        mContext = Preconditions.checkNotNull(context, "context");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mAppStartConfig = Preconditions.checkNotNull(appStartConfig, "appStartConfig");
    }

    /**
     * Reports start metrics when the app moves from background to active foreground, and triggers a
     * marker when it moves from foreground to background.
     */
    @Override
    public void onApplicationStateChanged(final ApplicationVisibility oldState,
                                          final ApplicationVisibility newState) {

        // Only a move into DEVICE_ACTIVE_IN_FOREGROUND from either background state counts as a
        // start; reaching DEVICE_INACTIVE_IN_FOREGROUND does not.
        if (newState == ApplicationVisibility.DEVICE_ACTIVE_IN_FOREGROUND
                && (oldState == ApplicationVisibility.DEVICE_ACTIVE_IN_BACKGROUND
                        || oldState == ApplicationVisibility.DEVICE_INACTIVE_IN_BACKGROUND)) {

            final TraceKey nativeResumeKey =
                    Profiler.beginTrace(Profiler.TraceLevel.INFO, "ApplicationStartMetrics:ReportOnForeground");
            final boolean isSignedIn = mIdentity.getHouseholdInfo().getCurrentUser().isPresent();
            // Appended to each counter name, for example "ColdStarts" becomes
            // "ColdStarts-Authenticated" when a current user is present.
            final String isSignedInSuffix =
                    isSignedIn ? COUNTER_SUFFIX_AUTHENTICATED : COUNTER_SUFFIX_UNAUTHENTICATED;

            if (mAppStartConfig.isFirstStart()) {
                mIsFirstStart = true;
            }

            if (mIsColdLaunch) {
                Profiler.incrementCounter(COLD_START_COUNTER + isSignedInSuffix);
                if (mIsFirstStart) {
                    Profiler.trigger(ActivityMarkers.ACTIVITY_COLD_FIRST_START);
                    mIsFirstStart = false;
                } else {
                    Profiler.trigger(ActivityMarkers.ACTIVITY_COLD_START);
                }
            } else {
                Profiler.incrementCounter(WARM_START_COUNTER + isSignedInSuffix);
                if (mIsFirstStart) {
                    Profiler.trigger(ActivityMarkers.ACTIVITY_WARM_FIRST_START);
                    mIsFirstStart = false;
                } else {
                    Profiler.trigger(ActivityMarkers.ACTIVITY_WARM_START);
                }
            }

            // Check to see if this is the first start for the current signed-in state.
            if (mAppStartConfig.isFirstAppStartForSignedStatus(isSignedIn)) {
                // Marked before counting, so FirstTimeStarts is bumped only once per signed status
                // while that mark is kept.
                mAppStartConfig.markFirstAppStartForSignedStatus(isSignedIn);
                Profiler.incrementCounter(FIRST_TIME_START_COUNTER + isSignedInSuffix);
            }
            Profiler.endTrace(nativeResumeKey);
        }

        //Trigger markers indicating when the app moves to the background
        if ((newState == ApplicationVisibility.DEVICE_ACTIVE_IN_BACKGROUND
                || newState == ApplicationVisibility.DEVICE_INACTIVE_IN_BACKGROUND)
                && (oldState == ApplicationVisibility.DEVICE_ACTIVE_IN_FOREGROUND
                        || oldState == ApplicationVisibility.DEVICE_INACTIVE_IN_FOREGROUND)) {
            // Fires for either foreground state going to either background state; changes that
            // only switch the device between active and inactive fire nothing.
            Profiler.trigger(ActivityMarkers.ACTIVITY_TO_BACKGROUND);
        }

        // Runs on every callback, not just foreground reports, so a first callback of any other
        // kind also ends the cold-launch window.
        mIsColdLaunch = false;
    }
}
