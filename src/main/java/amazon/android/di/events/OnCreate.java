/*
 * Delivers onCreate to the injected activity and sets the early-finish flag that the other
 * lifecycle events check. If the activity finishes inside onCreateAfterInject, it is marked to
 * finish early, so queued or later events skip their callbacks.
 */
package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.annotations.VisibleForTesting;

/**
 * A LifecycleEvent for {@link Activity#onCreate(android.os.Bundle)}
 */
public class OnCreate extends LifecycleEventWithIntentData {
    private final Bundle mSavedInstanceState;

    /**
     * The activity's current intent becomes this event's intent data.
     */
    public OnCreate(final Activity activity, final Bundle savedInstanceState) {
        this(activity, savedInstanceState, activity.getIntent());
    }

    @VisibleForTesting
    public OnCreate(final Activity activity, final Bundle savedInstanceState, final Intent intent) {
        super(activity, intent);
        mSavedInstanceState = savedInstanceState;
    }

    public Bundle getSavedInstanceState() {
        return mSavedInstanceState;
    }

    /**
     * Unlike the other events, this runs without checking isFinishingEarly, because it is the
     * event that sets that flag.
     */
    @Override
    public <T extends Activity & AsyncDependencyInjectingActivityLifecycle> void invoke(final T target) {
        target.onCreateAfterInject(mSavedInstanceState);

        // If the activity finished during onCreateAfterInject, mark it so later events are skipped
        if (target.isFinishing()) {
            target.setToFinishEarly();
        }
    }
}
