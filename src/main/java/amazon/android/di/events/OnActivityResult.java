/*
 * Captures the request code, result code and intent from an activity result so that the injected
 * activity can receive them later, when the event is invoked. AsyncThreadSynchronizationHelper
 * invokes it directly, or from its queue once injection completes.
 */
package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;
import android.content.Intent;

/**
 * A LifecycleEvent for {@link android.app.Activity#onActivityResult}.
 */
public class OnActivityResult extends LifecycleEventWithIntentData {

    private final int mRequestCode;
    private final int mResultCode;

    public OnActivityResult(final Activity activity, final int requestCode, final int resultCode,
                            final Intent data) {
        super(activity, data);
        mRequestCode = requestCode;
        mResultCode = resultCode;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public int getResultCode() {
        return mResultCode;
    }

    /**
     * Delivery is skipped once the target is marked as finishing early, for example by OnCreate.
     */
    @Override
    public <T extends Activity & AsyncDependencyInjectingActivityLifecycle> void invoke(final T target) {
        if (!target.isFinishingEarly()) {
            target.onActivityResultAfterInject(mRequestCode, mResultCode, getIntentData());
        }
    }
}
