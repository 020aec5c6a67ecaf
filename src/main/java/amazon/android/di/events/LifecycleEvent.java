package amazon.android.di.events;

import android.app.Activity;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An activity lifecycle callback, held until the activity's injection is complete and then
 * delivered to the matching {@code ...AfterInject} method.
 */
public abstract class LifecycleEvent {
    private final Activity mActivity;

    protected LifecycleEvent(@Nonnull final Activity activity) {
        mActivity = Preconditions.checkNotNull(activity, "activity");
    }

    /**
     * @return the activity the callback happened on
     */
    @Nonnull
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Delivers the event to the activity's {@code ...AfterInject} method.
     */
    public abstract <T extends Activity & AsyncDependencyInjectingActivityLifecycle> void invoke(T target);

    @Override
    public String toString() {
        return String.format("%s[%s]", getClass().getSimpleName(), mActivity.getClass().getSimpleName());
    }
}
