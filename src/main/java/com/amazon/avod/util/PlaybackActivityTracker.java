package com.amazon.avod.util;

import android.app.Activity;
import android.app.Application;

import com.amazon.avod.activitylifecycle.callbacks.BaseActivityLifeCycleCallbacks;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

/**
 * Knows the activity in the foreground, which a player that needs an activity (for its views)
 * is created on. The activity is held weakly, so it is not kept alive by this tracker.
 */
public class PlaybackActivityTracker extends BaseActivityLifeCycleCallbacks {
    private static final PlaybackActivityTracker INSTANCE = new PlaybackActivityTracker();

    private volatile WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    @Nonnull
    public static PlaybackActivityTracker getInstance() {
        return INSTANCE;
    }

    PlaybackActivityTracker() {
    }

    /**
     * Starts tracking the application's activities.
     */
    public void attachActivityLifecycleTracker(@Nonnull final Application application) {
        Preconditions.checkNotNull(application, "application");
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * @return the activity resumed last, if it is still resumed
     */
    @Nonnull
    public Optional<Activity> getCurrentActivity() {
        return Optional.fromNullable(mCurrentActivity.get());
    }

    @Override
    public void onActivityResumed(@Nonnull final Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(@Nonnull final Activity activity) {
        if (mCurrentActivity.get() == activity) {
            mCurrentActivity = new WeakReference<>(null);
        }
    }
}
