package amazon.android.di.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An {@link ActivityLifecycleListener} that ignores every callback; subclasses override the ones
 * they act on.
 */
public abstract class BaseActivityLifecycleListener implements ActivityLifecycleListener {
    @Override
    public void onActivityResult(@Nonnull final Activity activity, final int requestCode, final int resultCode,
            @Nullable final Intent data) {
        // Not acted on unless overridden.
    }

    @Override
    public void onCreate(@Nonnull final Activity activity, @Nullable final Bundle savedInstanceState) {
        // Not acted on unless overridden.
    }

    @Override
    public void onDestroy(@Nonnull final Activity activity) {
        // Not acted on unless overridden.
    }

    @Override
    public void onNewIntent(@Nonnull final Activity activity, @Nullable final Intent intent) {
        // Not acted on unless overridden.
    }

    @Override
    public void onPause(@Nonnull final Activity activity) {
        // Not acted on unless overridden.
    }

    @Override
    public void onPostCreate(@Nonnull final Activity activity, @Nullable final Bundle savedInstanceState) {
        // Not acted on unless overridden.
    }

    @Override
    public void onRestart(@Nonnull final Activity activity) {
        // Not acted on unless overridden.
    }

    @Override
    public void onRestoreInstanceState(@Nonnull final Activity activity, @Nullable final Bundle savedInstanceState) {
        // Not acted on unless overridden.
    }

    @Override
    public void onResume(@Nonnull final Activity activity) {
        // Not acted on unless overridden.
    }

    @Override
    public void onSaveInstanceState(@Nonnull final Activity activity, @Nullable final Bundle outState) {
        // Not acted on unless overridden.
    }

    @Override
    public void onStart(@Nonnull final Activity activity) {
        // Not acted on unless overridden.
    }

    @Override
    public void onStop(@Nonnull final Activity activity) {
        // Not acted on unless overridden.
    }
}
