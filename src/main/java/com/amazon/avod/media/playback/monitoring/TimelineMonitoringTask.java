package com.amazon.avod.media.playback.monitoring;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A {@link TimelineMonitoringTask} is used to perform a callback when
 * the provided watch point is reached while a VideoPlayer is playing content.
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
public class TimelineMonitoringTask {

    private final Runnable mTask;
    private final TimeSpan mVideoTime;
    private final boolean mIsStrictMode;
    private final boolean mShouldRemoveAfterExecutingTask;

    /**
     * Simplified constructor which assumes normal (non-strict) mode and
     * keeps the task scheduled after it has been executed.
     *
     * @param task
     *            The task to run.
     * @param time
     *            The video time span the task will be run on.
     */
    public TimelineMonitoringTask(@Nonnull final Runnable task, @Nonnull final TimeSpan time) {

        // Non-strict and kept after running, so the task fires every time playback crosses its
        // time.
        this(task, time, false, false);
    }

    /**
     * @param task
     *            The task to run.
     * @param time
     *            The video time span the task will be run on.
     * @param isStrictMode
     *            flag indicates whether the task will run in strict mode or not.
     * @param shouldRemoveAfterExecutingTask
     *            flag indicates whether the task will be removed from scheduled tasks or not.
     */
    public TimelineMonitoringTask(@Nonnull final Runnable task, @Nonnull final TimeSpan time,
            final boolean isStrictMode, final boolean shouldRemoveAfterExecutingTask) {

        this.mTask = Preconditions.checkNotNull(task);
        this.mVideoTime = Preconditions.checkNotNull(time);
        this.mIsStrictMode = isStrictMode;
        this.mShouldRemoveAfterExecutingTask = shouldRemoveAfterExecutingTask;
    }

    /**
     * Tests whether the provided value is within the range represented by
     * the additional two arguments.
     *
     * @param start Start of range to test, inclusive.
     * @param end End of range to test, exclusive.
     * @param number Value to check to see if it falls in the [start, end) range.
     * @return Whether the number is in the range.
     */
    private boolean isInRange(final long start, final long end, final long number) {

        // Half-open ranges let consecutive windows such as [1000, 1200) and [1200, 1400) share a
        // boundary without firing a task at 1200 twice.
        return number >= start && number < end;
    }

    @Nonnull
    @SuppressWarnings("unused")
    public TimeSpan getScheduledTime() {
        return this.mVideoTime;
    }

    @Nonnull
    public Runnable getTask() {
        return this.mTask;
    }

    /**
     * Indicate whether the provided time range intersects the scheduled task
     * time.
     *
     * @param startTime Start of the time range to test.
     * @param endTime End of the time range to test.
     * @return If time range will cause task execution.
     */
    public boolean isExpired(final long startTime, final long endTime) {

        final long scheduledTimeInMillis = this.mVideoTime.getTotalMilliseconds();

        // Strict mode ignores startTime and checks only the trailing interval. With the default
        // 200 and endTime 5000, it matches times 4800 to 4999. After a forward jump from 1000 to
        // 9000, a non-strict task at 3000 fires but a strict one does not. A backward seek gives
        // an empty non-strict window.
        return this.mIsStrictMode ? this.isInRange(endTime
                - TimelineMonitoringTaskConfigs.getInstance().getStrictModeTrustIntervalInMillis(), endTime,
                scheduledTimeInMillis) : this.isInRange(startTime, endTime, scheduledTimeInMillis);
    }

    public boolean shouldRemoveAfterExecutingTask() {
        return this.mShouldRemoveAfterExecutingTask;
    }

    /**
     * {@link TimelineMonitoringTaskConfigs} help configures related to {@link TimelineMonitoringTask}.
     */
    public static class TimelineMonitoringTaskConfigs extends MediaConfigBase {
        /**
         * The holder class defers creation until the first getInstance() call. JVM class
         * initialization makes that creation happen only once across threads.
         */
        private static class InstanceHolder {
            private static final TimelineMonitoringTaskConfigs mInstance = new TimelineMonitoringTaskConfigs();
        }

        private TimelineMonitoringTaskConfigs() {
        }

        public static TimelineMonitoringTaskConfigs getInstance() {
            return InstanceHolder.mInstance;
        }

        /**
         * The default of 200 equals the monitor's polling period. A larger value lets one
         * scheduled time match on several consecutive polls.
         */
        private final ConfigurationValue<Integer> mStrictModeTrustIntervalInMillis = newIntConfigValue(
                "playback.timelinemonitor.strictmode_trustIntervalInMillis", 200);

        /**
         * The time interval in the window of (currentPos - millis, currentPos) on which timeline monitoring tasks are
         * executed when strict mode is enabled.
         *
         * @return The time interval in millis
         */
        public int getStrictModeTrustIntervalInMillis() {
            return mStrictModeTrustIntervalInMillis.getValue();
        }
    }
}
