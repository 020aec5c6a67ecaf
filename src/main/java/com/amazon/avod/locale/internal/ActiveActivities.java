/*
 * Tracks the app's live activities through lifecycle callbacks and keeps their resources and the
 * JVM default locale in line with the application locale from Localization. Activities are held in
 * a weak-keyed set, so collected activities drop out on their own. When an activity is created, it
 * is added to the set, gets a headless handler fragment and has its resources switched to the
 * application locale. Create, start and resume each reset Locale.getDefault() when it differs from
 * the application locale. Later configuration changes are handled by the fragment. The set object
 * also serves as the lock for itself and for the last resumed activity.
 */
package com.amazon.avod.locale.internal;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;

import com.amazon.avod.locale.Localization;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Hooks the application to track active activities.
 */
public class ActiveActivities implements Application.ActivityLifecycleCallbacks {
    /**
     * Fixed tag used to look up the handler fragment, so each activity's fragment manager holds at
     * most one of them.
     */
    private static final String LOCALE_HANDLER_FRAGMENT_TAG =
            ActivityConfigurationHandlerFragment.class.getSimpleName();
    /**
     * Keys are weak references, so an activity that is garbage collected disappears from this set
     * without a destroy callback.
     */
    private final Set<Activity> mActiveActivities;
    private Activity mLastResumedActivity;
    private final Localization mLocalization;

    private ActiveActivities() {
        this.mLocalization = Localization.getInstance();
        this.mActiveActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    }

    /**
     * Adds the handler fragment only if no fragment already uses the tag, so calling this again
     * for the same activity does not add a duplicate.
     */
    private void attachLocaleTrackingFragment(@Nonnull final Activity activity) {
        final Fragment fragment = activity.getFragmentManager().findFragmentByTag(LOCALE_HANDLER_FRAGMENT_TAG);

        if (fragment == null) {
            activity
                .getFragmentManager()
                .beginTransaction()
                .add(new ActivityConfigurationHandlerFragment(), LOCALE_HANDLER_FRAGMENT_TAG)
                .commit();
        } else {
            // Throws IllegalStateException if some other fragment type already occupies the tag.
            Preconditions.checkState(fragment instanceof ActivityConfigurationHandlerFragment,
                    "Unrecognized fragment using tag %s: %s", LOCALE_HANDLER_FRAGMENT_TAG,
                        fragment.getClass().getName());
        }
    }

    /**
     * Get the singleton instance of {@link ActiveActivities}.
     * @return The initialized instance.
     */
    public static ActiveActivities getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return An {@link ImmutableSet} containing references to all activities that haven't been garbage collected.
     */
    @Nonnull
    public ImmutableSet<Activity> getActiveActivities() {
        // Callers must be on the main thread; returning a copy lets them iterate while callbacks
        // keep changing the live set.
        Preconditions2.checkMainThread();
        synchronized (mActiveActivities) {
            return ImmutableSet.copyOf(mActiveActivities);
        }
    }

    /**
     * @return a reference to the last resumed {@link Activity}. It is possible
     * this activity has since been suspended, although this is unlikely. The
     * {@link Activity} is held in a strong reference to ensure all methods called
     * on this object will succeed and such that the user is aware that they are
     * using the last resumed activity.
     */
    @Nullable
    public Activity getLastResumedActivity() {
        return mLastResumedActivity;
    }

    @Override
    public void onActivityCreated(@Nonnull final Activity activity, @Nullable final Bundle savedInstanceState) {
        synchronized (mActiveActivities) {
            mActiveActivities.add(activity);
            this.attachLocaleTrackingFragment(activity);
            // Switches the new activity's resources to the application locale so its first
            // inflation uses it.
            ContextLocaleHelper.updateContextLocale(activity, mLocalization.getCurrentApplicationLocale());

            // Aligns Locale.getDefault() so locale-sensitive formatting matches the app locale;
            // the same check repeats on start and resume.
            if (!mLocalization.getCurrentApplicationLocale().equals(Locale.getDefault())) {
                Locale.setDefault(mLocalization.getCurrentApplicationLocale());
            }
        }
    }

    @Override
    public void onActivityDestroyed(@Nonnull final Activity activity) {
        synchronized (mActiveActivities) {
            // Drops the strong reference so a destroyed activity is not retained through
            // mLastResumedActivity.
            if (Objects.equal(mLastResumedActivity, activity)) {
                this.mLastResumedActivity = null;
            }

            mActiveActivities.remove(activity);
        }
    }

    @Override
    public void onActivityPaused(final Activity activity) {
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        synchronized (mActiveActivities) {
            // Held strongly, unlike the set entries, until this activity is destroyed or another
            // resumes.
            this.mLastResumedActivity = activity;
        }

        if (!mLocalization.getCurrentApplicationLocale().equals(Locale.getDefault())) {
            Locale.setDefault(mLocalization.getCurrentApplicationLocale());
        }
    }

    @Override
    public void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        if (!mLocalization.getCurrentApplicationLocale().equals(Locale.getDefault())) {
            Locale.setDefault(mLocalization.getCurrentApplicationLocale());
        }
    }

    @Override
    public void onActivityStopped(final Activity activity) {
    }

    /**
     * Headless fragment used for detecting and reacting to configuration changes.
     */
    public static class ActivityConfigurationHandlerFragment extends Fragment {
        private final Localization mLocalization;

        /**
         * Constructor.
         */
        public ActivityConfigurationHandlerFragment() {
            this.mLocalization = Localization.getInstance();
        }

        @Override
        public void onConfigurationChanged(final Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            final Locale expectedLocale = mLocalization.getCurrentApplicationLocale();

            // Example: if the OS language changes to French while the app locale is German,
            // newConfig.locale is French, so the host activity's resources are set back to German.
            if (!newConfig.locale.equals(expectedLocale)) {
                ContextLocaleHelper.updateContextLocale(this.getActivity(), expectedLocale);
            }
        }
    }

    private static class SingletonHolder {
        /**
         * Built on the first getInstance() call; construction also calls
         * Localization.getInstance().
         */
        private static final ActiveActivities INSTANCE = new ActiveActivities();
    }
}
