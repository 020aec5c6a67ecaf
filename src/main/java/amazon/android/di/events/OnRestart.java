/*
 * Forwards onRestart to the activity's onRestartAfterInject when invoked, unless the activity was
 * marked to finish early, such as by OnCreate.
 */
package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;

/**
 * A LifecycleEvent for {@link Activity#onRestart}
 */
public class OnRestart extends LifecycleEvent {

    public OnRestart(final Activity activity) {
        super(activity);
    }

    @Override
    public <T extends Activity & AsyncDependencyInjectingActivityLifecycle> void invoke(final T target) {
        if (!target.isFinishingEarly()) {
            target.onRestartAfterInject();
        }
    }
}
