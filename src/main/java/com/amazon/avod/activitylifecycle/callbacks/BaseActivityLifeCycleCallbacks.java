package com.amazon.avod.activitylifecycle.callbacks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link Application.ActivityLifecycleCallbacks} that ignore every callback; subclasses override
 * the ones they act on.
 */
public abstract class BaseActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(@Nonnull final Activity activity, @Nullable final Bundle savedInstanceState) {
        // Not acted on unless overridden.
    }

    @Override
    public void onActivityStarted(@Nonnull final Activity activity) {
        // Not acted on unless overridden.
    }

    @Override
    public void onActivityResumed(@Nonnull final Activity activity) {
        // Not acted on unless overridden.
    }

    @Override
    public void onActivityPaused(@Nonnull final Activity activity) {
        // Not acted on unless overridden.
    }

    @Override
    public void onActivityStopped(@Nonnull final Activity activity) {
        // Not acted on unless overridden.
    }

    @Override
    public void onActivitySaveInstanceState(@Nonnull final Activity activity, @Nonnull final Bundle outState) {
        // Not acted on unless overridden.
    }

    @Override
    public void onActivityDestroyed(@Nonnull final Activity activity) {
        // Not acted on unless overridden.
    }
}
