/*
 * Keeps the bundle given to onRestoreInstanceState and passes it to
 * onRestoreInstanceStateAfterInject when invoked. Delivery is skipped if the activity was marked
 * to finish early.
 */
package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * A LifecycleEvent for {@link Activity#onRestoreInstanceState}
 */
public class OnRestoreInstanceState extends LifecycleEvent {

    private final Bundle mSavedInstanceState;

    /**
     * The bundle reference is stored as given, and getSavedInstanceState and invoke both use it.
     */
    public OnRestoreInstanceState(final Activity activity, final Bundle savedInstanceState) {
        super(activity);
        mSavedInstanceState = savedInstanceState;
    }

    public Bundle getSavedInstanceState() {
        return mSavedInstanceState;
    }

    @Override
    public <T extends Activity & AsyncDependencyInjectingActivityLifecycle> void invoke(final T target) {
        if (!target.isFinishingEarly()) {
            target.onRestoreInstanceStateAfterInject(mSavedInstanceState);
        }
    }
}
