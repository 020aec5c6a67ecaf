package amazon.android.di.internal;

import amazon.android.di.events.LifecycleEvent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A collaborator which handles ensuring that events which dispatch to child classes from this base class happen in the
 * correct order.
 *
 * This helper also enforces the following thread-sync rules:
 * 1.) Events will not be dispatched before injection is complete.
 * 2.) Once an event is queued, any subsequent events will be queued, even if injection has completed. The queue will
 *     continue to be filled until it is empty.
 * 3.) Once the queue is finally cleared, subsequent events will be dispatched immediately.
 *
 * This enforces the following constraints:
 * 1.) onCreateAfterInject will always be called before onResumeAfterInject, etc..
 * 2.) onCreateAfterInject and onResumeAfterInject will never be called simultaneously, since onCreateAfterInject
 *     should finish before onResumeAfterInject is called anyway.
 */
@NotThreadSafe
public class AsyncThreadSynchronizationHelper<T extends Activity & AsyncDependencyInjectingActivityLifecycle> {
    /**
     * Holds events that arrived before injection finished or while earlier ones were still
     * draining. They are dispatched in arrival order.
     */
    private final Deque<LifecycleEvent> mLifecycleEventQueue;
    private final Handler mHandler;

    /**
     * Each {@link Activity} (and by extension, each {@link AsyncThreadSynchronizationHelper})
     * runs on the Main Thread, but the injection completes on a different thread. However, sometimes
     * the Activity is destroyed before injection completes, which means we should forgo the calls made
     * in {@link #onInjectionComplete} since they are no longer necessary.
     */
    private boolean mIsDestroyed;

    private boolean mHasInjectionCompleted;

    /**
     * True if {@link #onInjectionComplete} dispatched an event.
     *
     * This is not equivalent to not finishing early; it just indicates if an event ran. It may be the case that the
     * lifecycle event fires an event that finishes early, in which case even if this is true, it is not true that the
     * Activity didn't finish early.
     */
    private boolean mWillLifecycleEventsRun;

    public AsyncThreadSynchronizationHelper() {
        mLifecycleEventQueue = new ArrayDeque<LifecycleEvent>();
        // Bound to the main looper, so drained events run on the main thread whichever thread
        // built this helper.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @UiThread
    public void destroy() {
        // Stops later queue() calls and blocks the drain in onInjectionComplete. Runnables already
        // posted to the handler do not check this flag and still run.
        mIsDestroyed = true;
    }

    public boolean isInjectionComplete() {
        return mHasInjectionCompleted;
    }

    /**
     * Called when the injection for the Activity associated with this object has completed. This should be called on
     * the Main Thread, since Activity lifecycle normally starts on the Main Thread. In some circumstances Activities
     * can be destroyed before they actually are created on the Main Thread so this class also tracks that information.
     *
     * After calling this method we execute the first enqueued event after injection
     */
    @UiThread
    public void onInjectionComplete(@Nonnull final T target) {
        // A second call throws IllegalStateException, so the queue can only start draining once.
        Preconditions.checkState(!mHasInjectionCompleted, "Cannot complete injection twice");

        mHasInjectionCompleted = true;
        // When the activity is finishing or already destroyed, queued events are never dispatched
        // and mWillLifecycleEventsRun stays false.
        if (target.isFinishing() || mIsDestroyed) {
            destroy();
        } else {
            mWillLifecycleEventsRun = true;

            if (!mLifecycleEventQueue.isEmpty()) {
                // Only the first event runs synchronously here. The rest are posted one per
                // handler message, so other main-thread messages can run between them.
                final LifecycleEvent first = mLifecycleEventQueue.pop();
                final TraceKey key = Profiler.beginTrace(
                        Profiler.TraceLevel.INFO, "OnInjectionComplete:ExecuteFirstEvent:%s", first.getClass().getSimpleName());
                first.invoke(target);
                Profiler.endTrace(key);

                if (!mLifecycleEventQueue.isEmpty()) {
                    // While the queue is non-empty, queue() keeps appending instead of invoking,
                    // so new events stay behind those already waiting.
                    mHandler.post(new LifecycleEventRunnable(target));
                }
            }
        }
    }

    /**
     * Executes the given {@link LifecycleEvent} on the given activity on the Main Thread if injection is complete and
     * there are no enqueued lifecycle events, otherwise queues up the event
     *
     * @param target The {@link Activity} on which to invoke the event. Activity is typed due to Java nonsense.
     */
    @UiThread
    public void queue(@Nonnull final T target, @Nonnull final LifecycleEvent event) {
        Preconditions2.checkMainThread();

        if (!mIsDestroyed) {
            // Invokes directly only when nothing is waiting. Otherwise a new event would overtake
            // earlier queued ones.
            if (mHasInjectionCompleted && mLifecycleEventQueue.isEmpty()) {
                event.invoke(target);
            } else {
                mLifecycleEventQueue.add(event);
            }
        }
    }

    /**
     * Returns true if {@link #onInjectionComplete} allowed lifecycle events to run
     */
    public boolean willLifecycleEventsRun() {
        return mWillLifecycleEventsRun;
    }

    /**
     * Convenience runnable for running a {@link LifecycleEvent} on a {@link Handler}
     */
    private class LifecycleEventRunnable implements Runnable {
        private final T mActivity;

        public LifecycleEventRunnable(final T activity) {
            mActivity = activity;
        }

        @Override
        public void run() {
            // pop() throws on an empty deque. This runnable is only posted when the queue was
            // non-empty, and nothing else removes elements once injection is complete.
            final LifecycleEvent first = mLifecycleEventQueue.pop();
            final TraceKey key = Profiler.beginTrace(
                    Profiler.TraceLevel.INFO, "OnInjectionComplete:ExecuteEvent:%s", first.getClass().getSimpleName());
            first.invoke(mActivity);
            Profiler.endTrace(key);

            if (!mLifecycleEventQueue.isEmpty()) {
                mHandler.post(new LifecycleEventRunnable(mActivity));
            }
        }
    }
}
