package com.amazon.avod.playback.session.workflow.scheduler;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.TraceKey;
import com.amazon.avod.playback.session.workflow.events.TaskCompletedEvent;
import com.amazon.avod.playback.session.workflow.events.TaskFailedEvent;
import com.amazon.avod.playback.session.workflow.events.TaskStartedEvent;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Abstract implementations of {@link Task}
 */
public abstract class BaseTask implements Task {

    /**
     * Record the clock time.
     */
    private final Stopwatch mStopwatch =  Stopwatch.createUnstarted(Tickers.systemTicker());
    private final EventBus mEventBus;
    private final String mClassName;
    private TraceKey mTraceKey;

    /**
     * Constructor
     *
     * @param eventBus - {@link EventBus}
     */
    protected BaseTask(@Nonnull final EventBus eventBus) {
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
        mClassName = this.getClass().getSimpleName();
    }

    /**
     * Called when the task starts. It starts a profile
     * to measure the length of the task.
     */
    private void startProfiler() {
        // Stopwatch.start() throws on a stopwatch that is already running, and a stopped one keeps
        // its elapsed time, so every restart resets it first.
        mStopwatch.reset();
        mStopwatch.start();
        DLog.logf("DAG notifyTaskStarted: %s", mClassName);
        // Only one trace key is kept, so stopProfiler() ends the trace begun by the latest start.
        mTraceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "Task-%s", mClassName);
    }

    /**
     * Called when the task terminates.
     *
     * @param outcome - {@link String} descriptive outcome.
     */
    private void stopProfiler(final String outcome) {
        // Guarded because Stopwatch.stop() throws when the stopwatch is not running; the log then
        // reports whatever time has accumulated.
        if (mStopwatch.isRunning()) {
            mStopwatch.stop();
        }
        DLog.logf("DAG notifyTask%s: %s duration: %s",
                outcome, mClassName, mStopwatch.elapsed(TimeUnit.MILLISECONDS));

        Profiler.endTrace(mTraceKey);
    }

    /**
     * The execute() method represents a generic task. Classes deriving from {@link BaseTask}
     * must implement this method. The outcome of the task is reported through
     * {@link BaseTask#notifyTaskFailure()} and {@link BaseTask#notifyTaskSuccess()}.
     *
     * @throws MediaException if something fails during the execution of the task.
     */
    protected abstract void execute() throws MediaException;

    /**
     * Base {@link BaseTask} failure terminator.
     */
    protected final void notifyTaskFailure() {
        stopProfiler("Failure");
        // The profiler stops before posting, so the logged duration excludes the work that
        // subscribers such as the scheduler do on this event.
        mEventBus.post(new TaskFailedEvent(this));
    }

    /**
     * Base {@link BaseTask} initiation factor. This method must be called when
     * a {@link Task} initiates otherwise the initiation event is never posted.
     */
    protected final void notifyTaskStarted() {
        startProfiler();
        // Posted after the stopwatch starts, so subscriber work on this event counts toward the
        // task's duration.
        mEventBus.post(new TaskStartedEvent(this));
    }

    /**
     * Base {@link BaseTask} successful completion terminator.
     */
    protected final void notifyTaskSuccess() {
        // The outcome is spliced into the log line after "notifyTask", e.g. "DAG
        // notifyTaskSuccess: <class> duration: 12".
        stopProfiler("Success");
        mEventBus.post(new TaskCompletedEvent(this));
    }

}
