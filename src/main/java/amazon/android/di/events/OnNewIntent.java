/*
 * Wraps a newly delivered intent. On invoke it passes the stored intent to onNewIntentAfterInject,
 * unless the activity was already marked to finish early.
 */
package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;
import android.content.Intent;

/**
 * A LifecycleEvent for {@link android.app.Activity#onNewIntent}
 */
public class OnNewIntent extends LifecycleEventWithIntentData {

    public OnNewIntent(final Activity activity, final Intent data) {
        super(activity, data);
    }

    @Override
    public <T extends Activity & AsyncDependencyInjectingActivityLifecycle> void invoke(final T target) {
        if (!target.isFinishingEarly()) {
            target.onNewIntentAfterInject(getIntentData());
        }
    }
}
