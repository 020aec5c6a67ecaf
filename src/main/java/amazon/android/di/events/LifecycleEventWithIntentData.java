package amazon.android.di.events;

import android.app.Activity;
import android.content.Intent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link LifecycleEvent} that carries an intent (the activity's intent, a new intent or a result).
 */
public abstract class LifecycleEventWithIntentData extends LifecycleEvent {
    private final Intent mIntentData;

    protected LifecycleEventWithIntentData(@Nonnull final Activity activity, @Nullable final Intent intentData) {
        super(activity);
        mIntentData = intentData;
    }

    @Nullable
    public Intent getIntentData() {
        return mIntentData;
    }
}
