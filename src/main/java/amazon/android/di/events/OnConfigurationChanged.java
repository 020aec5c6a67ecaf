/*
 * Holds a changed configuration and passes it to the activity's onConfigurationChangedAfterInject
 * when invoked. This can happen well after the platform callback if the event waited in the queue
 * for injection to finish.
 */
package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * A LifecycleEvent for {@link android.app.Activity#onConfigurationChanged}
 */
public class OnConfigurationChanged extends LifecycleEvent {
    private final Configuration mNewConfig;

    public OnConfigurationChanged(final Activity activity, final Configuration newConfig) {
        super(activity);
        mNewConfig = newConfig;
    }

    public Configuration getSavedInstance() {
        return mNewConfig;
    }

    /**
     * Does nothing if the activity has already been marked to finish early.
     */
    @Override
    public <T extends Activity & AsyncDependencyInjectingActivityLifecycle> void invoke(final T target) {
        if (!target.isFinishingEarly()) {
            target.onConfigurationChangedAfterInject(mNewConfig);
        }
    }
}
