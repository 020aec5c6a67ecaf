/*
 * Carries the bundle from onPostCreate and hands that same bundle to onPostCreateAfterInject when
 * invoked. This may be after injection completes rather than at the platform callback.
 */
package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * A LifecycleEvent for {@link android.app.Activity#onPostCreate(android.os.Bundle)}
 */
public class OnPostCreate extends LifecycleEvent {

    private final Bundle mSavedInstanceState;

    public OnPostCreate(final Activity activity, final Bundle savedInstanceState) {
        super(activity);
        mSavedInstanceState = savedInstanceState;
    }

    public Bundle getSavedInstance() {
        return mSavedInstanceState;
    }

    /**
     * Skipped once the activity has been marked to finish early.
     */
    @Override
    public <T extends Activity & AsyncDependencyInjectingActivityLifecycle> void invoke(final T target) {
        if (!target.isFinishingEarly()) {
            target.onPostCreateAfterInject(mSavedInstanceState);
        }
    }
}
