package com.amazon.avod.perf;

import android.app.Activity;
import android.os.Build;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Event;
import com.amazon.avod.util.EventTracker;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Utility class for tracking {@link Activity} loadtimes. An instance of this should be declared for every
 * V2 Activity.
 */
public class ActivityLoadtimeTracker {
    /**
     * Event names for the EventTracker. The AFTER_* names chain one group's completion into the
     * next group in configureObservers.
     */
    private static final String ON_SPINNER_DISMISSED = "OnSpinnerDismissed";
    private static final String FIRE_SC = "Fire-ScreenChange";
    private static final String AFTER_SC = "InternalOrdering-AfterSC";
    private static final String AFTER_CF = "InternalOrdering-AfterCF";
    private static final String AFTER_ATF = "InternalOrdering-AfterATF";

    private final String mActivityName;
    /**
     * Each tracker owns its EventTracker, so bindings and resets never affect another activity's
     * tracker.
     */
    private final EventTracker mEventTracker = new EventTracker();
    private final Event mPageLoad;
    private final Event mAboveTheFold;
    private final Event mCriticalFeature;

    private final Event mScreenChange;
    private final Activity mActivity;

    private boolean mHasSCCompleted = false;
    private boolean mIsLoadingSpinnerShowing = false;
    private boolean mHasATFCompleted = false;

    /**
     * Constructor of the {@link ActivityLoadtimeTracker} that creates the associated {@link com.amazon.avod.util.Event}s
     * for the given {@link Activity}.
     *
     * @param activity The {@link Activity} being tracked.
     */
    public ActivityLoadtimeTracker(@Nonnull final Activity activity) {
        mActivity = Preconditions.checkNotNull(activity, "activity");
        // The simple class name prefixes every event name, so two trackers for the same Activity
        // class report under the same names.
        mActivityName = activity.getClass().getSimpleName();
        mPageLoad = new Event(mActivityName + "-PageLoad");
        // The four Events are built in this order because each one is given the Events created
        // before it.
        mAboveTheFold = new Event(mActivityName + "-AboveTheFold", mPageLoad);
        mCriticalFeature = new Event(mActivityName + "-CriticalFeature", mAboveTheFold, mPageLoad);
        mScreenChange = new Event(mActivityName + "-ScreenChange", mAboveTheFold, mPageLoad, mCriticalFeature);
    }

    /**
     * See {@link Activity#reportFullyDrawn}.
     */
    private void reportFullyDrawn() {
        // Runs only on API levels above KITKAT; on KITKAT and below, nothing is reported.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            try {
                mActivity.reportFullyDrawn();
            } catch (final SecurityException e) {
                // Log instead of crashing if the platform refuses the call.
                DLog.errorf("%s Exception %s caught while calling Activity#reportFullyDrawn", getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    /**
     * Adds the given observer to the Above The Fold event group.
     *
     * @param observer The observer to be added.
     */
    public void addObserverToATF(@Nonnull final Event.EventObserver observer) {
        Preconditions.checkNotNull(observer, "observer");
        mAboveTheFold.addObserver(observer);
    }

    /**
     * Adds the given observer to the Critical Feature event group.
     *
     * @param observer The observer to be added.
     */
    public void addObserverToCF(@Nonnull final Event.EventObserver observer) {
        Preconditions.checkNotNull(observer, "observer");
        mCriticalFeature.addObserver(observer);
    }

    /**
     * Adds an observer to the {@link com.amazon.avod.util.Event} for PAGE_LOAD.
     * @param observer Observer to be added.
     */
    public void addObserverToPL(final Event.EventObserver observer) {
        mPageLoad.addObserver(observer);
    }

    /**
     * Adds an observer to the {@link com.amazon.avod.util.Event} for SCREEN_CHANGE.
     * @param observer Observer to be added.
     */
    public void addObserverToSC(final Event.EventObserver observer) {
        mScreenChange.addObserver(observer);
    }

    /**
     * Binds a list of events to the Above The Fold event group.
     *
     * @param events To be bound to the Above The Fold event group.
     */
    public void bindToATF(final Iterable<String> events) {
        for (final String event : events) {
            // Delegates to the single-event overload so each binding is logged.
            bindToATF(event);
        }
    }

    /**
     * Binds an event to the Above The Fold event group.
     *
     * @param event To be bound to the Above The Fold event group.
     */
    public void bindToATF(final String event) {
        DLog.logf("%s Binding %s", mActivityName, event);
        mEventTracker.bind(event, mAboveTheFold);
    }
    /**
     * Binds a series of events to the Above The Fold event group.
     *
     * @param events To be bound to the Above The Fold event group.
     */
    public void bindToATF(final String... events) {
        for (final String event : events) {
            bindToATF(event);
        }
    }

    /**
     * Binds an event to the {@link com.amazon.avod.util.Event} for PAGE_LOAD.
     * @param event Event to be bound.
     */
    public void bindToPL(final String event) {
        mEventTracker.bind(event, mPageLoad);
    }

    /**
     * Binds a series of events to the {@link com.amazon.avod.util.Event} for PAGE_LOAD.
     * @param events Events to be bound.
     */
    public void bindToPL(final String... events) {
        for (final String event : events) {
            bindToPL(event);
        }
    }

    /**
     * Configures {@link com.amazon.avod.util.Event}s and {@link com.amazon.avod.util.Event.EventObserver}s used by the
     * {@link com.amazon.avod.util.EventTracker}.
     *
     * @param activity The {@link Extra} reported with the profiler markers.
     */
    public void configureObservers(final Extra activity) {
        // Sets up the chain ScreenChange -> CriticalFeature -> AboveTheFold -> PageLoad through
        // the AFTER_* names. CriticalFeature is also bound to ON_SPINNER_DISMISSED. Each call adds
        // new bindings and observers, so call this once per tracker.
        mEventTracker.bind(FIRE_SC, mScreenChange);
        mEventTracker.bind(ON_SPINNER_DISMISSED, mCriticalFeature);
        mEventTracker.bind(AFTER_SC, mCriticalFeature);
        bindToATF(AFTER_CF);
        bindToPL(AFTER_ATF);

        mScreenChange.addObserver(new Event.EventObserver() {
            @Override
            public void onEvent() {
                Profiler.trigger(ActivityMarkers.SC_OBSERVER, activity);
                // Read by reset() to fire ScreenChange again, and cleared in onPause().
                mHasSCCompleted = true;
                trigger(AFTER_SC);
            }
        });
        mCriticalFeature.addObserver(new Event.EventObserver() {
            @Override
            public void onEvent() {
                Profiler.trigger(ActivityMarkers.CF_OBSERVER, activity);
                trigger(AFTER_CF);
            }
        });
        mAboveTheFold.addObserver(new Event.EventObserver() {
            @Override
            public void onEvent() {
                Profiler.trigger(ActivityMarkers.ATF_OBSERVER, activity);
                // Set before AFTER_ATF is triggered. reset() clears it.
                mHasATFCompleted = true;
                trigger(AFTER_ATF);
                // Reported at Above The Fold, before PageLoad completes.
                reportFullyDrawn();
            }
        });
        mPageLoad.addObserver(new Event.EventObserver() {
            @Override
            public void onEvent() {
                Profiler.trigger(ActivityMarkers.PL_OBSERVER, activity);
            }
        });
    }

    /**
     * Check to see if the Above The Fold group has completed or not.
     *
     * @return True if a value has been reported to Above The Fold group. False otherwise.
     */
    public boolean hasATFCompleted() {
        return mHasATFCompleted;
    }

    /**
     * Notes that the loading spinner was dismissed and triggers the OnSpinnerDismissed
     * {@link com.amazon.avod.util.Event}.
     */
    public void onLoadingSpinnerDismissed() {
        // Cleared so that a later onResume() fires ON_SPINNER_DISMISSED itself.
        mIsLoadingSpinnerShowing = false;
        trigger(ON_SPINNER_DISMISSED);
    }

    /**
     * A loading spinner is shown - used to clear the wait for the activity to fully load via
     * {@link ActivityLoadtimeTracker#onLoadingSpinnerDismissed()} callback.
     *
     * This just tracks whether a spinner has been shown so we know if we need to explicitly trigger the
     * {@link #ON_SPINNER_DISMISSED} {@link Event} in the {@link #onResume} method.
     */
    public void onLoadingSpinnerShown() {
        mIsLoadingSpinnerShowing = true;
    }

    /**
     * Resets {@link ActivityLoadtimeTracker#mHasSCCompleted}.
     */
    public void onPause() {
        // After a pause, reset() no longer fires ScreenChange again; the next onResume() fires it
        // instead.
        mHasSCCompleted = false;
    }

    /**
     * Triggers the {@link com.amazon.avod.util.Event} for Screen Change, and the one for OnSpinnerDismissed
     * if {@link com.amazon.avod.perf.ActivityLoadtimeTracker#onLoadingSpinnerShown()} has not been called
     * since the spinner was last dismissed.
     */
    public void onResume() {
        trigger(FIRE_SC);

        // With no spinner showing, nothing would ever call onLoadingSpinnerDismissed(), so its
        // input to CriticalFeature is supplied here.
        if (!mIsLoadingSpinnerShowing) {
            trigger(ON_SPINNER_DISMISSED); // See notes for onLoadingSpinnerShown.
        }
    }

    /**
     * Removes an {@link Event.EventObserver} attached to the Above the Fold {@link com.amazon.avod.util.Event}.
     *
     * @param observer The {@link Event.EventObserver} to be removed.
     */
    public void removeObserverFromATF(@Nonnull final Event.EventObserver observer) {
        Preconditions.checkNotNull(observer, "observer");
        mAboveTheFold.removeObserver(observer);
    }

    /**
     * Removes an {@link Event.EventObserver} attached to the Critical Feature {@link com.amazon.avod.util.Event}.
     *
     * @param observer The {@link Event.EventObserver} to be removed.
     */
    public void removeObserverFromCF(@Nonnull final Event.EventObserver observer) {
        Preconditions.checkNotNull(observer, "observer");
        mCriticalFeature.removeObserver(observer);
    }

    /**
     * Resets the {@link com.amazon.avod.util.EventTracker} so it can be reused.
     *
     * This method triggers Screen Change again when the previous Screen Change
     * event had already completed at the time reset is called.
     */
    public void reset() {
        DLog.devf("%s Resetting", mActivityName);

        mEventTracker.reset();
        // A screen that already changed will get no new onResume(), so ScreenChange is fired here.
        // Otherwise the chain after the reset would never start.
        if (mHasSCCompleted) {
            trigger(FIRE_SC);
        }
        mHasATFCompleted = false;
    }

    /**
     * Convenience method to trigger the event upon the EventTracker
     * which will in turn fire off trigger any downstream events groups.
     *
     * @param event The name of the event to trigger.
     */
    public void trigger(final String event) {
        DLog.logf("%s Triggering %s", mActivityName, event);
        mEventTracker.trigger(event);
    }

}
