package com.amazon.avod.playback.session.workflow.scheduler;

import com.amazon.avod.annotate.Positive;
import com.amazon.avod.playback.session.workflow.events.TaskCompletedEvent;
import com.amazon.avod.playback.session.workflow.events.TaskFailedEvent;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A DAG executing engine.
 * By construction a DAG (Directed Acyclic Graph) is better represented as a group of edges
 * between the tasks. A node here is a implementation of a {@link Task}. Those tasks in the flow
 * connected by edges.
 */
@ThreadSafe
public class DAGTaskScheduler implements TaskScheduler {

    private final EventBus mEventBus;
    private final ExecutorService mExecutorService;
    private final int mMaxConcurrentTasks;
    /**
     * Ordered by Item.compareTo: fewest remaining dependencies first, with ties broken by UUID.
     * The order is fixed at insertion, so an Item's dependency count must not change while it sits
     * in this set.
     */
    private final SortedSet<Item> mPendingItems;
    /**
     * Items submitted to the executor and not yet reported finished; the size is capped by
     * mMaxConcurrentTasks.
     */
    private final Set<Item> mRunningItems;
    /**
     * Tasks added while STOPPING; the end-of-plan task moves them into mPendingItems once the
     * shutdown drains.
     */
    private final Set<Item> mTasksWaitingForShutdownComplete;
    /**
     * Guards the item sets, the engine state and mShouldStartImmediately. The monitor is
     * re-entrant, so the nested helpers take it again safely on the same thread.
     */
    private final Object mPendingTasksSetLock = new Object();

    private final Task mEndPlanTask;
    private EngineState mCurrentEngineState = EngineState.WAITING;

    /**
     * Helps to keep track of whether the engine should start processing tasks immediately, or wait
     * for more. This can happen when the {@code startProcessing} call is made after
     * {@code stopProcessingAndExecuteTask} i.e. the engine should stop and do a teardown, and then
     * immediately start again.
     */
    private boolean mShouldStartImmediately = false;

    /**
     * Constructor
     *
     * @param eventBus - A global event broker {@link EventBus}
     * @param maxConcurrentTasks - The number of concurrent tasks the DAG engine can run. E.g. to
     *      run everything sequential in a single thread, set to 1; To simulate a fully parallel
     *      flow, use the largest number possible, e.g. {@code Integer.MAX_VALUE}
     * @param executorService - Some {@link ExecutorService} that can handle the concurrency load
     */
    public DAGTaskScheduler(@Nonnull final EventBus eventBus,
                            @Positive final int maxConcurrentTasks,
                            @Nonnull final ExecutorService executorService) {
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
        // The cap counts every running Item, including the internal abort and end-of-plan tasks.
        mMaxConcurrentTasks = Preconditions2.checkPositive(maxConcurrentTasks, "maxConcurrentTasks");
        mPendingItems = Sets.newTreeSet();
        mRunningItems = Sets.newHashSet();
        mTasksWaitingForShutdownComplete = Sets.newHashSet();
        mEventBus.register(this);
        mEndPlanTask = new BaseTask(mEventBus) {

            @Override
            public void abort() {
            }

            @Override
            public void execute() {
                synchronized (mPendingTasksSetLock) {
                    DLog.logf("DAGTaskScheduler - Terminate complete. Tasks waiting to be scheduled: %s",
                            mTasksWaitingForShutdownComplete.size());

                    // Only when nothing else is pending is this the final end-of-plan run. An
                    // earlier run queued ahead of a replacement task leaves the state as STOPPING.
                    if (mPendingItems.isEmpty()) {
                        mPendingItems.addAll(mTasksWaitingForShutdownComplete);
                        mTasksWaitingForShutdownComplete.clear();

                        // The state switches before the completion event is posted, so the
                        // trySchedule() that this event triggers already sees RUNNING.
                        if (mShouldStartImmediately) {
                            switchStates(EngineState.RUNNING);
                            mShouldStartImmediately = false;
                        } else {
                            switchStates(EngineState.WAITING);
                        }
                    }
                }
            }

            @Override
            public void run() {
                notifyTaskStarted();
                execute();
                notifyTaskSuccess();
            }
        };
    }

    private static class CallAbortTask extends BaseTask {
        private final Set<Task> mTasks;

        public CallAbortTask(final EventBus eventBus, final Set<Task> tasks) {
            super(eventBus);
            mTasks = tasks;
        }

        @Override
        public void abort() {
        }

        @Override
        public void execute() {
            // mTasks is the running set captured when the stop began.
            for (final Task t : mTasks) {
                t.abort();
            }
        }

        @Override
        public void run() {
            notifyTaskStarted();
            execute();
            notifyTaskSuccess();
        }
    }

    /**
     * This method will add task depending on any node that is currently running in the DAG.
     * If the dependency set is not running at the moment, then the task might be run though
     * unnecessary.
     *
     * @param task a {@link Task} to be added to the execution path.
     * @return true if the task was added to the queue as pending. false otherwise.
     */
    private boolean addTaskDependingOnRunningTasks(@Nonnull final Task task) {
        Preconditions.checkNotNull(task, "task");

        synchronized (mPendingTasksSetLock) {
            final Set<Task> dependencySet = getRunningTasks();
            // getRunningTasks() returns a fresh set, so the Item may shrink it without touching
            // mRunningItems.
            return mPendingItems.add(new Item(task, dependencySet));
        }
    }

    /**
     * This method will add task depending on any node that is currently running in the DAG
     * and any other nodes in the pending queue. If the dependency set is not running/scheduled at
     * the moment, then the task might be run though unnecessary.
     *
     * @param task a {@link Task} to be added to the execution path.
     * @return true if the task was added to the queue as pending. false otherwise.
     */
    private boolean addTaskDependingOnScheduledTasks(@Nonnull final Task task) {
        Preconditions.checkNotNull(task, "task");

        synchronized (mPendingTasksSetLock) {
            final Set<Task> dependencySet = getRunningTasks();

            // The new task waits for every running and pending task, including an end-of-plan task
            // already queued, so it runs after all of them.
            for (final Item item : mPendingItems) {
                dependencySet.add(item.getTask());
            }
            return mPendingItems.add(new Item(task, dependencySet));
        }
    }

    /**
     * Adds the new {@link Task} to the pending items, or, while the engine is stopping, to the
     * tasks waiting for the shutdown to complete.
     *
     * @param task            the newly added {@link Task}
     * @param dependencyNodes the prior running tasks, this newly added task depends on.
     * @return true if the new {@link Task} was added to some queue, false otherwise.
     */
    private boolean addTaskToPendingItems(@Nonnull final Task task,
                                          @Nonnull final Set<Task> dependencyNodes) {
        // STOPPING parks new tasks until the end-of-plan task releases them; WAITING adds them
        // straight to the pending set.
        return (mCurrentEngineState == EngineState.STOPPING)
                ? mTasksWaitingForShutdownComplete.add(new Item(task, dependencyNodes))
                : mPendingItems.add(new Item(task, dependencyNodes));
    }

    /**
     * Get the set of tasks currently in the running state.
     *
     * @return a {@link Set} of running {@link Task}
     */
    private Set<Task> getRunningTasks() {
        synchronized (mPendingTasksSetLock) {
            final Set<Task> dependencySet = Sets.newHashSet();

            for (final Item item : mRunningItems) {
                dependencySet.add(item.getTask());
            }
            return dependencySet;
        }
    }

    /**
     * Marks the passed {@link Task} as complete and removes all its incoming edges. If removing edges
     * results in a {@link Task} with no incoming edges then that {@link Task} should be scheduled to
     * run.
     *
     * @param finishedTask - A {@link Task} that is complete.
     */
    private void markCompleted(@Nonnull final Task finishedTask) {
        synchronized (mPendingTasksSetLock) {
            final Iterator<Item> itemOuterIterator = mPendingItems.iterator();
            final List<Item> toReAddToTreeSet = Lists.newArrayList();

            while (itemOuterIterator.hasNext()) {
                final Item item = itemOuterIterator.next();
                // removeDependency() changes the Item's sort key, so changed Items are taken out
                // and re-added. Mutating them in place would leave the TreeSet misordered.
                if (item.removeDependency(finishedTask)) {
                    toReAddToTreeSet.add(item);
                    itemOuterIterator.remove();
                }
            }

            mPendingItems.addAll(toReAddToTreeSet);
        }
    }

    /**
     * Pop the first item on the ordered set, iff the {@link Item} has no pending
     * dependency.
     *
     * @return return a value if the top entry has an empty dependency set,
     * otherwise return null.
     */
    @Nullable
    private Item popDependency() {
        synchronized (mPendingTasksSetLock) {
            Item front;

            if (mPendingItems.size() <= 0) {
                front = null;
            } else {
                front = mPendingItems.first();
                // The set is ordered by dependency count, so if the first Item still has
                // dependencies, no Item is ready.
                if (front.getDependencySetSize() == 0) {
                    mPendingItems.remove(front);
                } else {
                    front = null;
                }
            }

            return front;
        }
    }

    /**
     * When a {@link Task} is finished execution, this method is called to remove that finished
     * {@link Task} from the list of active running {@link Task}s.
     *
     * @param finishedTask - a {@link Task} that has run to completion.
     */
    private void removeFinishedTask(@Nonnull final Task finishedTask) {
        synchronized (mPendingTasksSetLock) {
            final Iterator<Item> itemInnerIterator = mRunningItems.iterator();

            while (itemInnerIterator.hasNext()) {
                final Task item = itemInnerIterator.next().getTask();
                // Only tasks this scheduler submitted are marked complete; events for other tasks
                // on the bus have no effect here.
                if (finishedTask.equals(item)) {
                    markCompleted(finishedTask);
                    itemInnerIterator.remove();
                    break;
                }
            }
        }
    }

    private void switchStates(final EngineState desiredState) {
        DLog.logf("DAGTaskScheduler - Transition from %s TO %s", mCurrentEngineState, desiredState);
        mCurrentEngineState = desiredState;
    }

    /**
     * This method introduces an upper bound for the number of concurrent tasks run.
     * If the thread count is exceeded, pending tasks continue to queue up for processing.
     */
    private void trySchedule() {
        synchronized (mPendingTasksSetLock) {
            // WAITING and ERROR hold everything back; RUNNING and STOPPING drain ready Items up to
            // the concurrency cap.
            if ((mCurrentEngineState != EngineState.WAITING) && (mCurrentEngineState != EngineState.ERROR)) {
                while (mRunningItems.size() < mMaxConcurrentTasks) {
                    final Item item = popDependency();
                    if (item == null) {
                        break;
                    }
                    // Recorded as running before submission, so even an executor that runs the
                    // task on this thread posts a completion event that finds it here.
                    mRunningItems.add(item);
                    DLog.logf("DAG submitting %s thread count %s < thread max %s", item.getTask()
                                    .getClass(), mRunningItems.size(), mMaxConcurrentTasks);

                    mExecutorService.submit(item.getTask());
                }
            }
        }
    }

    @Override
    public boolean addTask(@Nonnull final Task task, @Nonnull final Task... dependenciesParam) {
        Preconditions.checkNotNull(task, "task");
        Preconditions.checkNotNull(dependenciesParam, "dependencies");

        synchronized (mPendingTasksSetLock) {
            // Only WAITING and STOPPING accept tasks, so a plan is added before startProcessing().
            // A dependency is cleared only by a later event for it, so a dependency that has
            // already finished keeps the task from ever becoming ready.
            if (!mCurrentEngineState.isAcceptingTasks()) {
                DLog.errorf("DAGTaskScheduler - Trying to addTask while not accepting tasks. This is probably a bug.");
                return false;
            }

            // Copied into a new set that the Item owns and shrinks as dependencies complete.
            return addTaskToPendingItems(task, Sets.newHashSet(dependenciesParam));
        }
    }

    /**
     * Method responsible for consuming a {@link TaskCompletedEvent} event.
     * This event is posted automatically and no daemon should call it. The {@link TaskCompletedEvent}
     * contains information regarding the {@link Task}, i.e. which task finished. Upon receiving the
     * {@link TaskCompletedEvent}, if the {@link DAGTaskScheduler} is in the {@link EngineState#ERROR}
     * state, then nothing gets executed.
     *
     * @param taskCompletedEvent the {@link TaskCompletedEvent} containing information regarding the
     *                           {@link Task} that just finished processing.
     */
    @Subscribe
    public void onTaskCompleted(@Nonnull final TaskCompletedEvent taskCompletedEvent) {
        Preconditions.checkNotNull(taskCompletedEvent, "taskCompletedEvent");

        synchronized (mPendingTasksSetLock) {
            final Task task = taskCompletedEvent.getTask();

            removeFinishedTask(task);
        }

        trySchedule();
    }

    /**
     * Method responsible for consuming a {@link TaskFailedEvent} event.
     * This event is posted automatically and no daemon should call it. The {@link TaskFailedEvent}
     * contains information regarding the {@link Task}, i.e. which task failed. Unless the engine is
     * stopping, {@link DAGTaskScheduler} moves into {@link EngineState#ERROR}.
     *
     * @param taskFailedEvent the {@link TaskFailedEvent} containing information regarding the
     *                               {@link Task} that just failed.
     */
    @Subscribe
    public void onTaskFailed(@Nonnull final TaskFailedEvent taskFailedEvent) {
        Preconditions.checkNotNull(taskFailedEvent, "taskFailedEvent");

        synchronized (mPendingTasksSetLock) {
            final Task task = taskFailedEvent.getTask();

            // A failed task still unblocks its dependants, so during STOPPING the replacement and
            // end-of-plan tasks proceed after an aborted task fails.
            removeFinishedTask(task);

            if (mCurrentEngineState != EngineState.STOPPING) {
                DLog.errorf("DAGTaskScheduler - %s FAILED. DAG is in ERROR state. " +
                        "Look for a STOPPING event, otherwise it's a bug", task.getClass().getSimpleName());
                // In ERROR, trySchedule() is skipped and pending Items stay queued.
                switchStates(EngineState.ERROR);
                return;
            }
        }

        trySchedule();
    }

    @Override
    public void startProcessing() {
        synchronized (mPendingTasksSetLock) {
            switch (mCurrentEngineState) {
                case WAITING:
                    mShouldStartImmediately = true;
                    switchStates(EngineState.RUNNING);
                    trySchedule();
                    break;
                case ERROR:
                    // Throws IllegalStateException. Only a stop call moves the engine out of
                    // ERROR.
                    Preconditions.checkState(false, "EngineState.ERROR");
                    break;
                case STOPPING:
                    // Deferred: the end-of-plan task reads this flag and switches to RUNNING
                    // instead of WAITING.
                    mShouldStartImmediately = true;
                    break;
                case RUNNING:
                    DLog.warnf("DAGTaskScheduler - Calling startProcessing twice. This is probably a bug.");
                    break;
            }
        }
    }

    @Override
    public void stopProcessing() {
        stopProcessingAndExecuteTask(null);
    }

    /**
     * Sets this {@link DAGTaskScheduler} into the {@link EngineState#STOPPING} state.
     * If the engine is not already stopping, it calls {@code abort()} on any currently running
     * {@link Task}. The given {@code taskToSchedule}, if any, runs after the running {@link Task}s
     * have finished, followed by the end-of-plan task.
     *
     * @param taskToSchedule the {@link Task} to schedule
     */
    @Override
    public void stopProcessingAndExecuteTask(@Nullable final Task taskToSchedule) {
        synchronized (mPendingTasksSetLock) {
            // A stop cancels any restart requested earlier, so startProcessing() must be called
            // again after it.
            mShouldStartImmediately = false;
            if (mCurrentEngineState == EngineState.STOPPING) {
                DLog.warnf("DAGTaskScheduler - Trying to stop DAG engine while stopped. Emptying task buffer and moving on.");

                mTasksWaitingForShutdownComplete.clear();

                if (taskToSchedule != null) {
                    addTaskDependingOnScheduledTasks(taskToSchedule);
                    // mEndPlanTask is one shared instance, so it can be pending twice. The earlier
                    // copy's completion clears it from the replacement task's dependencies.
                    mPendingItems.add(new Item(mEndPlanTask, Sets.newHashSet(taskToSchedule)));
                }
            } else {
                switchStates(EngineState.STOPPING);

                mPendingItems.clear();

                if (!mRunningItems.isEmpty()) {
                    // With no dependencies this Item sorts first and is scheduled ahead of the
                    // rest.
                    mPendingItems.add(new Item(new CallAbortTask(mEventBus, getRunningTasks()), Collections.<Task>emptySet()));
                }

                if (taskToSchedule != null) {
                    // The replacement task waits for the running tasks to finish, and the
                    // end-of-plan task waits for the replacement.
                    addTaskDependingOnRunningTasks(taskToSchedule);
                    mPendingItems.add(new Item(mEndPlanTask, Sets.newHashSet(taskToSchedule)));
                } else {
                    addTaskDependingOnRunningTasks(mEndPlanTask);
                }
            }
        }

        trySchedule();
    }

    private enum EngineState {
        WAITING(true),
        RUNNING(false),
        STOPPING(true),
        ERROR(false);

        private final boolean mAcceptingTasks;

        EngineState(final boolean acceptingTasks) {
            mAcceptingTasks = acceptingTasks;
        }

        public boolean isAcceptingTasks() {
            return mAcceptingTasks;
        }
    }

    /**
     * The {@link Item} class is responsible for holding a {@link Task} and its
     * dependencies. It provides useful methods for ordering the execution of {@link Task}.
     */
    private static class Item implements Comparable<Item> {
        /**
         * Random per Item, giving identity and the ordering tie-break; adding the same task twice
         * makes two Items.
         */
        private final UUID mUUID = UUID.randomUUID();
        private final Task mTask;
        private final Set<Task> mDependencySet;

        /**
         * Constructor
         *
         * @param task          {@link Task} to be executed.
         * @param dependencySet {@link Set} containing the dependencies(prerequisite tasks),
         *                         necessary for executing the current {@link Task}
         */
        public Item(@Nonnull final Task task,
                    @Nonnull final Set<Task> dependencySet) {
            mTask = task;
            // Stored, not copied: removeDependency() shrinks this set, so callers pass a set they
            // no longer use.
            mDependencySet = dependencySet;
        }

        @Override
        public int compareTo(@Nonnull final Item item) {
            int result;
            // Consistent with equals(): only the same UUID compares 0, so distinct Items never
            // collapse in the TreeSet, even when they hold the same task.
            if (equals(item)) {
                result = 0;
            } else {
                // Sizes are non-negative ints, so the difference cannot overflow. For example, 1
                // dependency against 3 gives -2, which places this Item earlier.
                result = this.getDependencySetSize() - item.getDependencySetSize();

                if (result == 0) {
                    result = this.getId().compareTo(item.getId());
                }
            }

            return result;
        }

        @Override
        public boolean equals(final Object o) {
            final boolean result;
            if (this == o) {
                result = true;
            } else if (o == null || getClass() != o.getClass()) {
                result = false;
            } else {
                final Item other = (Item) o;
                result = mUUID.equals(other.mUUID);
            }

            return result;
        }

        public int getDependencySetSize() {
            return mDependencySet.size();
        }

        public UUID getId() {
            return mUUID;
        }

        public Task getTask() {
            return mTask;
        }

        @Override
        public int hashCode() {
            return mUUID.hashCode();
        }

        /**
         * Removes the dependency {@link Task} from the list of dependencies.
         *
         * @param task {@link Task} to be removed.
         * @return {@code true} iff then mDependencySet contained the 'dependency'
         * and it was removed, or {@code false} if it didn't
         * exist in the set.
         */
        public boolean removeDependency(@Nonnull final Task task) {
            return mDependencySet.remove(task);
        }
    }
}
