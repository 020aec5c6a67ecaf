package com.amazon.avod.threading;

import android.os.AsyncTask;

import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract class that allows breaking dependency on AsyncTask and improve unit testing of classes
 * relying on AsyncTasks.
 *
 * NOTE : Cannot subclass AsyncTask as some of its members are final, so this class mirrors its members
 * and delegates to an internal AsyncTask.
 *
 * @param <Params> type of the inputs to the AsyncTask
 * @param <Progress> type of the outputs during chunks of the AsyncTask
 * @param <Result> type of the outputs of the AsyncTask
 */
public abstract class ATVAndroidAsyncTask<Params, Progress, Result> {

    /**
     * cancelAsyncTaskIfNeeded always interrupts a running task.
     */
    private static final boolean MAY_INTERRUPT_IF_RUNNING = true;

    /**
     * Shared by every subclass, and used by execute() in place of AsyncTask's own default
     * executor. It is configured for five threads whose core threads may expire after a minute
     * idle.
     */
    static final ExecutorService ASYNC_TASK_EXECUTOR;
    static {
        // Do not create more than... 5 async tasks by default.
        ASYNC_TASK_EXECUTOR = ExecutorBuilder.newBuilderFor(ATVAndroidAsyncTask.class)
                .withFixedThreadPoolSize(5)
                .allowCoreThreadExpiry(1, TimeUnit.MINUTES)
                .build();
    }

    /**
     * Cancels the given task, interrupting it if running.
     *
     * @param task the task to cancel. May be null.
     */
    public static void cancelAsyncTaskIfNeeded(@Nullable final ATVAndroidAsyncTask<?, ?, ?> task) {
        // Null is tolerated so callers can pass task fields that were never assigned.
        if (task != null) {
            DLog.logf("Async task (%s) is (%s), cancelling it", task, task.getStatus());
            task.cancel(MAY_INTERRUPT_IF_RUNNING);
        }
    }

    /**
     * Cancels a list of given AsyncTasks
     *
     * @param tasksToCancel a list of AsyncTasks to cancel; null elements are skipped
     */
    public static void cancelAsyncTasksIfNeeded(@Nonnull final Iterable<? extends ATVAndroidAsyncTask<?, ?, ?>> tasksToCancel) {
        Preconditions.checkNotNull(tasksToCancel, "tasksToCancel");
        // The iterable itself must be non-null. Null elements are skipped by
        // cancelAsyncTaskIfNeeded.
        for (final ATVAndroidAsyncTask<?, ?, ?> task : tasksToCancel) {
            cancelAsyncTaskIfNeeded(task);
        }
    }

    /**
     * The wrapper keeps its own flag rather than asking the delegate. It turns true on any cancel
     * call, even one the delegate rejects.
     */
    private final AtomicBoolean mIsCancelled = new AtomicBoolean(false);

    /**
     * One delegate per wrapper. AsyncTask allows a single execution, so a wrapper cannot be
     * executed twice.
     */
    @VisibleForTesting
    InternalAsyncTask<Params, Progress, Result> mAsyncTaskDelegate = new InternalAsyncTask<Params, Progress, Result>(this);

    /**
     * Attempts to cancel execution of this task.  This attempt will
     * fail if the task has already completed, already been cancelled,
     * or could not be cancelled for some other reason. If successful,
     * and this task has not started when <tt>cancel</tt> is called,
     * this task should never run. If the task has already started,
     * then the <tt>mayInterruptIfRunning</tt> parameter determines
     * whether the thread executing this task should be interrupted in
     * an attempt to stop the task.
     *
     * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this
     * task should be interrupted; otherwise, in-progress tasks are allowed
     * to complete.
     *
     * @return <tt>false</tt> if the task could not be cancelled,
     * typically because it has already completed normally;
     * <tt>true</tt> otherwise
     *
     * @see #isCancelled
     * @see #onCancelled(Object)
     * @see AsyncTask#cancel(boolean)
     */
    public final boolean cancel(final boolean mayInterruptIfRunning) {
        // Set before delegating so UI-thread callbacks see it even when the delegate's cancel
        // returns false. A late cancel still diverts onPostExecute to onCancelled and drops
        // progress updates.
        mIsCancelled.set(true);

        // Delegate to the more simply-extendable AsyncTask implementation
        return this.mAsyncTaskDelegate.cancel(mayInterruptIfRunning);
    }

    /**
     * <p>Runs on the background thread and performs a task that should not
     * interfere with the UI flow.</p>
     *
     * Subclasses must override this method to perform the computation
     * executed by this task.
     *
     * @param params The parameters of the task.
     *
     * @return A result, defined by the subclass of this task.
     *
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #isCancelled
     * @see #publishProgress
     */
    protected abstract Result doInBackground(final Params... params);

    /**
     * Executes the task with the specified parameters on the shared default executor.
     *
     * @param params The parameters of the task.
     *
     * @return The underlying AsyncTask.
     *
     * @throws IllegalStateException If {@link #getStatus()} returns either
     *         {@link AsyncTask.Status#RUNNING} or {@link AsyncTask.Status#FINISHED}.
     *
     * @see #executeOnExecutor(java.util.concurrent.ExecutorService, Object[])
     */
    @Nonnull
    public AsyncTask<Params, Progress, Result> execute(final Params... params) {
        // Uses the shared five-thread executor, not AsyncTask's default.
        return mAsyncTaskDelegate.executeOnExecutor(ASYNC_TASK_EXECUTOR, params);
    }

    /**
     * Executes the task with the specified parameters on the given executor.
     *
     * @param exec The executor to use.
     * @param params The parameters of the task.
     *
     * @return The underlying AsyncTask.
     *
     * @throws IllegalStateException If {@link #getStatus()} returns either
     *         {@link AsyncTask.Status#RUNNING} or {@link AsyncTask.Status#FINISHED}.
     *
     * @see #execute(Object[])
     */
    @Nonnull
    public AsyncTask<Params, Progress, Result> executeOnExecutor(@Nonnull final ExecutorService exec,
                                                                 final Params... params) {
        return mAsyncTaskDelegate.executeOnExecutor(exec, params);
    }

    /**
     * Waits, if necessary, for the computation to complete, and then
     * retrieves its result.
     *
     * @return The computed result.
     *
     * @throws java.util.concurrent.CancellationException If the computation was cancelled.
     * @throws ExecutionException If the computation threw an exception.
     * @throws InterruptedException If the current thread was interrupted
     * while waiting.
     */
    public Result getResult() throws InterruptedException, ExecutionException {
        // Blocks the calling thread until the task ends. Calling it on the UI thread stalls that
        // thread.
        return mAsyncTaskDelegate.get();
    }

    /**
     * Returns the current status of this task.
     *
     * @return The current status.
     */
    public final AsyncTask.Status getStatus() {
        return mAsyncTaskDelegate.getStatus();
    }

    /**
     * Returns <tt>true</tt> if {@link #cancel(boolean)} has been called on this task.
     * If you are calling {@link #cancel(boolean)} on the task,
     * the value returned by this method should be checked periodically from
     * {@link #doInBackground(Object[])} to end the task as soon as possible.
     *
     * @return <tt>true</tt> if task was cancelled
     *
     * @see #cancel(boolean)
     */
    public final boolean isCancelled() {
        return this.mIsCancelled.get();
    }

    /**
     * <p>Applications should preferably override {@link #onCancelled(Object)}.
     * This method is invoked by the default implementation of
     * {@link #onCancelled(Object)}. This method runs on the UI
     * thread.</p>
     *
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onCancelled() {
        // Do nothing as a safe default
    }

    /**
     * <p>Runs on the UI thread after {@link #cancel(boolean)} is
     * invoked and {@link #doInBackground(Object[])} has finished.</p>
     *
     * <p>The default implementation calls {@link #onCancelled()}.
     * </p>
     *
     * @param result The result, if any, computed in
     * {@link #doInBackground(Object[])}, can be null
     *
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onCancelled(final Result result) {
        onCancelled();
    }

    /**
     * Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.<br />
     *
     * This method won't be invoked if the task was cancelled.
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     */
    protected void onPostExecute(final Result result) {
    }

    /**
     * Runs on the UI thread before {@link #doInBackground}.
     */
    protected void onPreExecute() {
    }

    /**
     * Runs on the UI thread after {@link #publishProgress}. The
     * specified values are the values passed to {@link #publishProgress}.
     *
     * @param values The values indicating progress.
     */
    protected void onProgressUpdate(final Progress... values) {
    }

    /**
     * This method can be invoked from {@link #doInBackground} to
     * publish updates on the UI thread while the background computation is
     * still running. Each call to this method will trigger the execution of
     * {@link #onProgressUpdate} on the UI thread.
     *
     * {@link #onProgressUpdate} will not be called if the task has been
     * canceled.
     *
     * @param values The progress values to update the UI with.
     *
     * @see #onProgressUpdate(Object[])
     * @see #doInBackground(Object[])
     */
    protected final void publishProgress(Progress... values) {
        this.mAsyncTaskDelegate.publishProgressExternal(values);
    }

    /**
     * AsyncTask that forwards all callbacks to the owning {@link ATVAndroidAsyncTask}.
     */
    @VisibleForTesting
    static class InternalAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
        private final ATVAndroidAsyncTask<Params, Progress, Result> mATVAndroidAsyncTask;

        InternalAsyncTask(ATVAndroidAsyncTask<Params, Progress, Result> atvAndroidAsyncTask) {
            super();

            this.mATVAndroidAsyncTask = atvAndroidAsyncTask;
        }

        @Override
        protected Result doInBackground(Params... params) {
            return this.mATVAndroidAsyncTask.doInBackground(params);
        }

        @Override
        protected void onCancelled() {
            this.mATVAndroidAsyncTask.onCancelled();
        }

        @Override
        protected void onCancelled(Result result) {
            this.mATVAndroidAsyncTask.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Result result) {
            // Checks the wrapper's flag, so a cancel arriving after doInBackground finished still
            // suppresses onPostExecute.
            if (this.mATVAndroidAsyncTask.isCancelled()) {
                // Goes through this class's override, which forwards to the owning task's
                // onCancelled(Result).
                this.onCancelled(result);
            } else {
                this.mATVAndroidAsyncTask.onPostExecute(result);
            }
        }

        @Override
        protected void onPreExecute() {
            this.mATVAndroidAsyncTask.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            // Progress published before cancellation can still be delivered afterwards. This check
            // drops it.
            if (!this.mATVAndroidAsyncTask.isCancelled()) {
                this.mATVAndroidAsyncTask.onProgressUpdate(values);
            }
        }

        /**
         * Exposes AsyncTask's protected publishProgress to the owning task, which is not an
         * AsyncTask subclass.
         */
        public void publishProgressExternal(Progress... values) {
            if (!this.mATVAndroidAsyncTask.isCancelled()) {
                super.publishProgress(values);
            }
        }
    }
}
