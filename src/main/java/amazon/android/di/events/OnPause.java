/*
 * Forwards onPause to the activity's onPauseAfterInject when invoked, unless the activity was
 * marked to finish early, such as by OnCreate.
 */
package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;

/**
 * A LifecycleEvent for {@link Activity#onPause}
 */
public class OnPause extends LifecycleEvent {

    public OnPause(final Activity activity) {
        super(activity);
    }

    @Override
    public <T extends Activity & AsyncDependencyInjectingActivityLifecycle> void invoke(final T target) {
        if (!target.isFinishingEarly()) {
            target.onPauseAfterInject();
        }
    }
}
