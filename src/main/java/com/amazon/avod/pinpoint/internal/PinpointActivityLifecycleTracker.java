/*
 * Turns activity lifecycle callbacks into analytics session events. Resume and pause go straight
 * to the event factory. Start and stop maintain a set of activities that are started but not yet
 * stopped. When an activity is destroyed while still in that set, an activity-not-stopped event is
 * reported with its local class name. The single instance is created lazily with the shared event
 * factory.
 */
package com.amazon.avod.pinpoint.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.amazon.avod.pinpoint.metrics.PinpointEventFactory;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

/**
 * Follows the activities of the app for the analytics session: a resumed activity resumes the
 * session, a paused one pauses it, and an activity destroyed without having been stopped is
 * reported.
 */
public class PinpointActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private final PinpointEventFactory mEventFactory;
    /**
     * Weakly keyed, so entries do not keep destroyed activities alive. All reads and writes are
     * synchronized on the tracker.
     */
    private final Set<Activity> mStartedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private PinpointActivityLifecycleTracker(@Nonnull final PinpointEventFactory eventFactory) {
        mEventFactory = eventFactory;
    }

    @Nonnull
    public static PinpointActivityLifecycleTracker getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void onActivityCreated(@Nonnull final Activity activity, final Bundle savedInstanceState) {
        // Sessions follow resume and pause only.
    }

    @Override
    public synchronized void onActivityStarted(@Nonnull final Activity activity) {
        mStartedActivities.add(activity);
    }

    @Override
    public void onActivityResumed(@Nonnull final Activity activity) {
        // Resume and pause are reported for every activity without checking the started set.
        mEventFactory.reportSessionResumeEvent(activity);
    }

    @Override
    public void onActivityPaused(@Nonnull final Activity activity) {
        mEventFactory.reportSessionPauseEvent(activity);
    }

    @Override
    public synchronized void onActivityStopped(@Nonnull final Activity activity) {
        mStartedActivities.remove(activity);
    }

    @Override
    public void onActivitySaveInstanceState(@Nonnull final Activity activity, @Nonnull final Bundle outState) {
        // Nothing is reported for saved state.
    }

    @Override
    public void onActivityDestroyed(@Nonnull final Activity activity) {
        final boolean notStopped;
        synchronized (this) {
            // The remove result is used, so a destroyed activity is reported at most once and is
            // cleared from the set either way. The factory is called outside the lock.
            notStopped = mStartedActivities.remove(activity);
        }
        if (notStopped) {
            mEventFactory.reportActivityNotStopped(activity.getLocalClassName());
        }
    }

    /**
     * The holder class is loaded on the first getInstance call, which creates the tracker lazily
     * and once.
     */
    private static final class SingletonHolder {
        private static final PinpointActivityLifecycleTracker INSTANCE =
                new PinpointActivityLifecycleTracker(PinpointEventFactory.getInstance());
    }
}
