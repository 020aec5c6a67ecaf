package amazon.android.di.internal;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * An activity that is injected in the background and receives its lifecycle callbacks, queued
 * until injection is complete, through the {@code ...AfterInject} methods.
 */
public interface AsyncDependencyInjectingActivityLifecycle extends InitializingAndroidComponent {
    /**
     * @return whether injection and initialization have completed
     */
    boolean isInitializationComplete();

    /**
     * @return whether the activity finished in {@link #onCreateAfterInject}, so later queued events
     *         are to be skipped
     */
    boolean isFinishingEarly();

    /**
     * Marks the activity as finished in {@link #onCreateAfterInject}.
     */
    void setToFinishEarly();

    void onActivityResultAfterInject(int requestCode, int resultCode, Intent data);

    void onConfigurationChangedAfterInject(Configuration newConfig);

    void onCreateAfterInject(Bundle savedInstanceState);

    void onDestroyAfterInject();

    void onNewIntentAfterInject(Intent intent);

    void onPauseAfterInject();

    void onPostCreateAfterInject(Bundle savedInstanceState);

    void onRestartAfterInject();

    void onRestoreInstanceStateAfterInject(Bundle savedInstanceState);

    void onResumeAfterInject();

    void onSaveInstanceStateAfterInject(Bundle outState);

    void onStartAfterInject();

    void onStopAfterInject();
}
