package com.amazon.avod.media.playback.monitoring;

import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Monitors the video time of playback to perform a certain task when the
 * playback time matches. For example:  Monitor video time ~12345ms to perform
 * image download(s).
 *
 * <p>Usage:
 * <pre>
 * final TimelineMonitor monitor = new TimelineMonitor();
 * final TimelineMonitoringTask task =
 *      new TimelineMonitoringTask(runnable, new TimeSpan(1000, TimeUnit.MILLISECONDS));
 * monitor.scheduleTask(player, task);
 *
 * ...
 * or
 * monitor.removeTask(player, task);
 *
 * ...
 * monitor.shutdown();
 * </pre>
 */
@ThreadSafe
public class TimelineMonitor {

    /**
     * Weak keys let a player that is no longer referenced elsewhere drop out, together with its
     * tasks. Guava weak-key maps compare keys by identity, not equals().
     */
    private final ConcurrentMap<VideoPlayer, MonitoringContext> mMonitoredPlayers = new MapMaker().weakKeys().makeMap();

    private final ScheduledExecutorService mScheduledExecutor;

    private final ScheduledFuture<?> mMonitoringFuture;

    public TimelineMonitor() {

        final ScheduledExecutorService scheduleExecutor =
                ScheduledExecutorBuilder.newBuilderFor(TimelineMonitor.class)
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build();

        this.mScheduledExecutor = Preconditions.checkNotNull(scheduleExecutor);
        // mMonitoringTask is a field initializer, so it is already assigned here. Polling starts
        // immediately and then repeats every 200 ms. scheduleAtFixedRate never overlaps runs, and
        // a run that overruns delays the next one.
        this.mMonitoringFuture =
                this.mScheduledExecutor.scheduleAtFixedRate(this.mMonitoringTask, 0, 200, TimeUnit.MILLISECONDS);
    }

    @VisibleForTesting
    TimelineMonitor(final ScheduledExecutorService scheduledExecutorService) {

        this.mScheduledExecutor = Preconditions.checkNotNull(scheduledExecutorService);
        // The executor is injected so tests control when the polling task runs.
        this.mMonitoringFuture =
                this.mScheduledExecutor.scheduleAtFixedRate(this.mMonitoringTask, 0, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * The list is only copied into a CopyOnWriteArrayList, so every task list starts empty.
     */
    private static List<TimelineMonitoringTask> newTaskList() {
        return Lists.newLinkedList();
    }

    /**
     * <p>This method can be called on any thread.
     *
     * @param player The player to remove the task from.
     * @param task The task to remove if scheduled.
     */
    public void removeTask(final VideoPlayer player, final TimelineMonitoringTask task) {
        Preconditions.checkNotNull(player);
        Preconditions.checkNotNull(task);
        Preconditions.checkState(!this.mScheduledExecutor.isShutdown(), "Cannot call after shutdown()");

        final MonitoringContext monitoringContext = this.mMonitoredPlayers.get(player);
        // No context means the player was never scheduled or was already stopped, so there is
        // nothing to remove.
        if (monitoringContext != null) {
            monitoringContext.getTasks().remove(task);
        }
    }

    /**
     * Adds a task to be scheduled against the timeline of the provided VideoPlayer instance.
     *
     * <p>This method can be called on any thread.
     *
     * @param player The player to add a task to.
     * @param task The task to schedule, must not have already been executed if attempting to use it again.
     */
    public void scheduleTask(final VideoPlayer player, final TimelineMonitoringTask task) {
        Preconditions.checkNotNull(player);
        Preconditions.checkNotNull(task);
        Preconditions.checkState(!this.mScheduledExecutor.isShutdown(), "Cannot call after shutdown()");

        MonitoringContext monitoringContext = this.mMonitoredPlayers.get(player);

        if (monitoringContext == null) {
            final MonitoringContext newContext = new MonitoringContext(player);
            // Two threads can both build a context. The one that loses putIfAbsent adopts the
            // winner's context, so its task is not added to a discarded one.
            monitoringContext = this.mMonitoredPlayers.putIfAbsent(player, newContext);
            if (monitoringContext == null) {
                monitoringContext = newContext;
            }
        }
        // Adding a task twice makes it run twice per matching poll; removeTask removes only one
        // occurrence.
        monitoringContext.getTasks().add(task);
    }

    /**
     * Shuts down the TimelineMonitor, stopping timeline monitoring, removing
     * all tasks, and ensuring that any further calls against the monitor will fail.
     *
     * <p>This method can be called on any thread.
     */
    public void shutdown() {
        // cancel(false) does not interrupt a poll already in progress, which can still finish its
        // current pass.
        this.mMonitoredPlayers.clear();
        this.mMonitoringFuture.cancel(false);
        this.mScheduledExecutor.shutdown();
    }

    /**
     * Stop tracking the timeline of the given player.
     *
     * <p>This method can be called on any thread.
     *
     * @param player The player to stop tracking.
     */
    public void stopMonitoring(final VideoPlayer player) {
        Preconditions.checkNotNull(player);
        Preconditions.checkState(!this.mScheduledExecutor.isShutdown(), "Cannot call after shutdown()");

        // Removing the context also drops every task scheduled for this player.
        this.mMonitoredPlayers.remove(player);
    }

    /*
     * Method that runs every so often to process TimelineMonitoringTask implementations.
     */
    @VisibleForTesting
    protected final Runnable mMonitoringTask = new Runnable() {
        private final List<TimelineMonitoringTask> mScheduledTasks = Lists.newLinkedList();

        @Override
        public void run() {
            for (final Map.Entry<VideoPlayer, MonitoringContext> entry : TimelineMonitor.this.mMonitoredPlayers.entrySet()) {
                final MonitoringContext monitoringContext = entry.getValue();
                // update() must run before reading the new time: the window checked is [previous
                // poll, this poll). If polls land at 1000 and 1200, a task at 1000 fires now and a
                // task at 1200 waits for the next poll. If the player is gone, the time does not
                // move and the window is empty.
                final long oldTime = monitoringContext.update();

                final long currentTime = monitoringContext.getCurrentPlayerTimeMilliseconds();
                // The task list is copy-on-write, so this loop sees a snapshot and the removal
                // below cannot disturb it.
                for (final TimelineMonitoringTask memo : monitoringContext.getTasks()) {
                    if (memo.isExpired(oldTime, currentTime)) {
                        this.mScheduledTasks.add(memo);
                    }
                }

                for (final TimelineMonitoringTask memo : this.mScheduledTasks) {
                    // Tasks run on the monitor thread, one player at a time. Under the
                    // ScheduledExecutorService contract, an exception escaping here suppresses all
                    // later polls.
                    memo.getTask().run();

                    if (memo.shouldRemoveAfterExecutingTask()) {
                        monitoringContext.getTasks().remove(memo);
                    }
                }
                // Cleared per player so one player's matches are never rerun against the next
                // player.
                this.mScheduledTasks.clear();
            }
        }
    };

    /*
     * Collection of fields that the monitoring task requires to execute its work.
     */
    private static class MonitoringContext {
        private long mCurrentPlayerTimeMilliseconds;
        private final List<TimelineMonitoringTask> mTasks;
        /**
         * Held weakly because this context is the map value. A strong reference from value to key
         * would keep the weak-keyed entry alive forever.
         */
        private final WeakReference<VideoPlayer> mPlayer;

        public MonitoringContext(final VideoPlayer player) {
            // Copy-on-write lets the polling thread iterate while other threads add or remove
            // tasks.
            this.mTasks = Lists.newCopyOnWriteArrayList(newTaskList());
            this.mPlayer = new WeakReference<>(player);
            // Seeds the time at creation, so the first window starts at the position where the
            // first task was scheduled.
            this.update();
        }

        public long getCurrentPlayerTimeMilliseconds() {
            return this.mCurrentPlayerTimeMilliseconds;
        }

        public List<TimelineMonitoringTask> getTasks() {
            return this.mTasks;
        }

        /*
         * Refreshes the current player time and returns the previously stored time.
         */
        public long update() {
            final long oldTime = this.mCurrentPlayerTimeMilliseconds;
            final VideoPlayer player = this.mPlayer.get();
            if (player != null) {
                this.mCurrentPlayerTimeMilliseconds = player.getCurrentPosition();
            }

            return oldTime;
        }
    }
}
