/*
 * Forwards onStop to the activity's onStopAfterInject when invoked, unless the activity was marked
 * to finish early, such as by OnCreate.
 */
package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;

/**
 * A LifecycleEvent for {@link Activity#onStop}
 */
public class OnStop extends LifecycleEvent {

    public OnStop(final Activity activity) {
        super(activity);
    }

    @Override
    public <T extends Activity & AsyncDependencyInjectingActivityLifecycle> void invoke(final T target) {
        if (!target.isFinishingEarly()) {
            target.onStopAfterInject();
        }
    }
}
