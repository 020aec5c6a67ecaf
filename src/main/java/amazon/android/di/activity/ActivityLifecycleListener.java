/*
 * Declares one callback per activity lifecycle step, each taking the activity first, so a single
 * listener can watch several activities. Bundles and intents may be null, as the platform passes
 * them. BaseActivityLifecycleListener gives empty versions for listeners that need only a few.
 */
package amazon.android.di.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Told of an activity's lifecycle callbacks as they happen, before the activity's injection has
 * completed.
 */
public interface ActivityLifecycleListener {
    /**
     * The request code is the one the activity passed when it started the other activity.
     */
    void onActivityResult(@Nonnull Activity activity, int requestCode, int resultCode, @Nullable Intent data);

    void onCreate(@Nonnull Activity activity, @Nullable Bundle savedInstanceState);

    void onDestroy(@Nonnull Activity activity);

    void onNewIntent(@Nonnull Activity activity, @Nullable Intent intent);

    void onPause(@Nonnull Activity activity);

    void onPostCreate(@Nonnull Activity activity, @Nullable Bundle savedInstanceState);

    void onRestart(@Nonnull Activity activity);

    void onRestoreInstanceState(@Nonnull Activity activity, @Nullable Bundle savedInstanceState);

    void onResume(@Nonnull Activity activity);

    void onSaveInstanceState(@Nonnull Activity activity, @Nullable Bundle outState);

    void onStart(@Nonnull Activity activity);

    void onStop(@Nonnull Activity activity);
}
