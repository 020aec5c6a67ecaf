package amazon.android.di.events;

import android.app.Activity;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

/**
 * A LifecycleEvent for {@link Activity#onDestroy}
 */
public class OnDestroy extends LifecycleEvent {

    public OnDestroy(final Activity activity) {
        super(activity);
    }

    /**
     * Runs even when the activity finished early, so what onCreateAfterInject set up is torn down.
     */
    @Override
    public <T extends Activity & AsyncDependencyInjectingActivityLifecycle> void invoke(final T target) {
        target.onDestroyAfterInject();
    }
}
