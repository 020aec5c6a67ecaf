/*
 * Holds the outgoing state bundle and passes it to onSaveInstanceStateAfterInject when the event
 * is invoked. Delivery is skipped if the activity was marked to finish early.
 */
package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * A LifecycleEvent for {@link Activity#onSaveInstanceState}
 */
public class OnSaveInstanceState extends LifecycleEvent {

    /**
     * The bundle from the constructor, returned by getOutState and handed to the target.
     */
    private final Bundle mOutState;

    public OnSaveInstanceState(final Activity activity, final Bundle outState) {
        super(activity);
        mOutState = outState;
    }

    public Bundle getOutState() {
        return mOutState;
    }

    @Override
    public <T extends Activity & AsyncDependencyInjectingActivityLifecycle> void invoke(final T target) {
        if (!target.isFinishingEarly()) {
            target.onSaveInstanceStateAfterInject(mOutState);
        }
    }
}
