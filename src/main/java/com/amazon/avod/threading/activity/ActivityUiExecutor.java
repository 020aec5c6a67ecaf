package com.amazon.avod.threading.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.avod.lifetime.ResourceScope;
import com.amazon.avod.pinpoint.metrics.PinpointEventFactory;
import com.amazon.avod.threading.ProfiledRunnable;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

import static com.amazon.avod.playback.util.Preconditions2.checkArgumentWeakly;
import static com.amazon.avod.playback.util.Preconditions2.checkMainThread;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * This class is designed to address the case of a worker thread that needs to proxy some work
 * back through the UI thread. Experience has demonstrated that this is a tricky area of Android,
 * and that it's easy to inadvertently leak the activity. This class provides a means of executing a
 * task on the UI thread and protecting yourself against the case where you may need to abort that
 * operation if or when the worker thread itself is aborted (say because you are being destroyed)
 * prior to that execution having started. Clients should be quite careful of their implementations
 * of ActivityRunnable that are ultimately passed to this executor. Ensuring that you're neither
 * holding a reference to the Activity nor causing leaks in the case of your Runnable going
 * uncompleted is critical. While that doesn't prevent all leaks, it does prevent many of the
 * common mistakes and prevents the Activity from ending up in the heap on account of the
 * worker thread completing and handing off to the work queue.
 */
public class ActivityUiExecutor {
    /**
     * Holds the activity only through a weak reference, so a task waiting in the handler queue
     * does not keep the activity in the heap.
     */
    private static final class ActivityUIRunnable implements Runnable {
        public ActivityUIRunnable(@Nonnull final WeakReference<Activity> activity, @Nonnull final ActivityRunnable runnable) {
            mActivity = checkNotNull(activity);
            mRunnable = checkNotNull(runnable);
        }

        @Override
        public void run() {
            // The activity may have been collected before the task runs; a cleared reference
            // means the task is skipped.
            Activity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            // A finishing activity never reaches the wrapped runnable; the late task is logged and
            // reported instead of run.
            if (activity.isFinishing()) {
                Log.e("ActivityLeak",
                        String.format("%s: UI task (%s) executed after activity finished",
                                activity.getClass().getSimpleName(),
                                mRunnable));
                PinpointEventFactory.getInstance().reportActivityNotStopped(activity.getClass().getSimpleName());
            } else {
                mRunnable.run(activity);
            }
        }

        private final WeakReference<Activity> mActivity;
        private final ActivityRunnable mRunnable;
    }

    /**
     * Class that wraps a ProfiledRunnable as an ActivityRunnable.
     */
    private static final class ProfiledRunnableAdapter implements ActivityRunnable {
        /**
         * @param runnable The {@link ProfiledRunnable} to adapt into an {@link ActivityRunnable}.
         */
        ProfiledRunnableAdapter(@Nonnull final ProfiledRunnable runnable) {
            mRunnable = checkNotNull(runnable, "runnable");
        }

        @Override
        public void run(final Activity activity) {
            mRunnable.run();
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("runnable", mRunnable)
                .toString();
        }

        private final ProfiledRunnable mRunnable;
    }

    /**
     * Structure that protects us from inadvertently dropping an activity on the workqueue in the
     * event that the executing thread aborts somehow and allows protection against execution
     * if that occurs.
     */
    private final WeakReference<Activity> mActivity;

    /** Handler to which we will delegate execution of activity runnables. */
    private final Handler mHandler;

    /** Lock to protect thread safety as the executor can be shutdown/stopped on a separate thread. */
    private final Object mLock = new Object();

    /**  Mechanism that prevents execution after shutdown() is called on the executor. */
    private volatile boolean mIsShutdown;

    /** Flag indicating that the executor has been stopped until restart() is called. */
    private volatile boolean mIsStopped;

    /**
     * Construct a new object that will execute tasks on an activity using a handler on the main looper.
     *
     * @param activity the activity to use for UI execution
     */
    private ActivityUiExecutor(@Nonnull final Activity activity) {
        // A private handler on the main looper, so only this executor's tasks are posted to it and
        // all of them run on the main thread.
        this(activity, new Handler(Looper.getMainLooper()));
    }

    /**
     * Construct a new object that will execute tasks on an activity.
     *
     * @param activity the activity to use for UI execution
     * @param handler the handler to use to dispatch work to the main thread
     */
    @VisibleForTesting
    ActivityUiExecutor(@Nonnull final Activity activity, @Nonnull final Handler handler) {
        checkNotNull(activity);
        // Only this weak reference is kept; every posted task shares it rather than capturing the
        // activity.
        mActivity = new WeakReference<Activity>(activity);
        mHandler = checkNotNull(handler);
        mIsStopped = false;
        mIsShutdown = false;
    }

    /**
     * Factory method so we don't leak this or activity object.
     * @param activity Activity the {@link ActivityUiExecutor} is for
     * @return ActivityUiExecutor for use in executing some runnable on the Activity main thread
     */
    @Nonnull
    public static ActivityUiExecutor forActivity(@Nonnull final Activity activity) {
        checkArgumentWeakly(activity instanceof ResourceScope, "Activity passed to ActivityUiExecutor should implement ResourceScope");
        return new ActivityUiExecutor(checkNotNull(activity, "activity"));
    }

    /**
     * Cancel any pending calls to execute.
     */
    public void cancelAllPendingCalls() {
        // A null token removes every callback and message on the handler, so an injected handler
        // shared with other code loses that code's work too.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Proxies the a profiled runnable as an activity runnable.
     */
    public void execute(@Nonnull final ProfiledRunnable runnable) {
        executeInner(new ProfiledRunnableAdapter(runnable));
    }

    /**
     * Executes the runnable.
     *
     * @param runnable Guaranteed to be invoked in main thread of activity
     */
    public void execute(@Nonnull final ProfiledActivityRunnable runnable) {
        executeInner(runnable);
    }

    /**
     * Restarts the ActivityUiExecutor to accept more work.
     */
    public void restart() {
        // Clears only the stopped flag; after shutdown(), executeInner still drops all work.
        checkMainThread();
        mIsStopped = false;
    }

    /**
     * Shuts down the executor permanently.
     *
     * @throws IllegalStateException if shutdown was called more than once
     */
    public void shutdown() {
        checkMainThread();
        // Setting the flag and cancelling under the same lock as executeInner means no task can be
        // posted between the flag change and the cancellation.
        synchronized (mLock) {
            // A second call throws IllegalStateException; unlike stop(), shutdown is one-time.
            checkState(!mIsShutdown, "Cannot shutdown executor twice");
            mIsShutdown = true;
            cancelAllPendingCalls();
        }
    }

    /**
     * Stops this executor from dispatching further runnables to the Activity UI thread
     * and cancels the pending ones, until restart() is called.
     */
    public void stop() {
        checkMainThread();
        synchronized (mLock) {
            // stop() may be called repeatedly and is undone by restart().
            mIsStopped = true;
            cancelAllPendingCalls();
        }
    }

    /**
     * May be called from any thread; only the handler's looper thread runs the task.
     */
    private void executeInner(@Nonnull final ActivityRunnable runnable) {
        checkNotNull(runnable);

        synchronized (mLock) {
            // Work arriving while stopped or shut down is dropped without notice to the caller.
            if (mIsStopped || mIsShutdown) {
                return;
            }
            ActivityUIRunnable workRunnable = new ActivityUIRunnable(mActivity, runnable);
            // Posting inside the lock keeps a concurrent stop() or shutdown() from running
            // cancelAllPendingCalls() before this post lands.
            mHandler.post(workRunnable);
        }
    }
}
