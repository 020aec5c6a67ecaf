package com.amazon.avod.media.events;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Class to handle periodic events to be scheduled for {@link MediaEventProducer} classes.
 * <p>
 * This class accepts a scheduler and one or more {@link MediaEventProducer} instances.
 * Each {@link MediaEventProducer} added to this class will have its <code>produce()</code>
 * method called according to the interval specified in <code>start()</code> method.
 * Whether the schedule is started will depend on whether the cyclic event master controller is enabled.
 * <p>
 * Call the <code>start()</code> method to start the execution of all the previously added {@link MediaEventProducer}.
 */
public class PeriodicMediaEventScheduler {

    /**
     * Sentinel for "not requested". Because start(-1) stores this value, it acts like stop().
     * Other non-positive intervals are rejected once scheduling is attempted.
     */
    private static final long STOP_INTERVAL = -1L;

    /**
     * Guards the producer list, the scheduled task and the desired interval.
     */
    private final Object mMutex;
    private final ScheduledExecutorService mScheduler;
    private final List<MediaEventProducer> mProducers;
    private ScheduledFuture<?> mScheduledTask;
    private long mDesiredInterval;

    @Nonnull
    private final AloysiusCyclicEventMasterController mCyclicEventMasterController;
    private final AloysiusCyclicEventMasterController.AloysiusCyclicEventMasterListener mCyclicEventMasterListener;

    /**
     * Specifies a scheduler to execute the producers added to this class.
     * @param scheduler scheduler where the producers will be executed
     */
    public PeriodicMediaEventScheduler(@Nonnull final ScheduledExecutorService scheduler) {
        this(scheduler, AloysiusCyclicEventMasterController.getInstance());
    }

    /**
     * Specifies a scheduler and an Aloysius master controller to execute the producers that will be added to this class.
     * @param scheduler scheduler where the producers will be executed
     * @param aloysiusCyclicEventMasterController the master controller for Aloysius events
     */
    @VisibleForTesting
    PeriodicMediaEventScheduler(@Nonnull final ScheduledExecutorService scheduler,
               @Nonnull final AloysiusCyclicEventMasterController aloysiusCyclicEventMasterController) {
        mDesiredInterval = STOP_INTERVAL;
        mMutex = new Object();
        // The passed flag is ignored. The controller's current state is re-read under the mutex
        // instead.
        mCyclicEventMasterListener = new AloysiusCyclicEventMasterController.AloysiusCyclicEventMasterListener() {
            @Override
            public void masterCyclicReporterStatusChanged(final boolean isEnabled) {
                updateScheduledStatus();
            }
        };
        mProducers = Lists.newLinkedList();
        mScheduler = Preconditions.checkNotNull(scheduler, "scheduler");
        mCyclicEventMasterController =
                Preconditions.checkNotNull(aloysiusCyclicEventMasterController, "cyclicEventMasterController");
        mCyclicEventMasterController.registerListener(mCyclicEventMasterListener);
    }

    /**
     * Starts the scheduled task with the specified interval.
     * @param intervalInMillis scheduled task interval in milliseconds
     */
    private void startInternal(final long intervalInMillis) {
        // When the controller is disabled, start(0) stores the bad interval without error. This
        // exception is thrown later, from the controller listener, once the controller is enabled.
        if (intervalInMillis <= 0) {
            throw new IllegalArgumentException("intervalInMillis");
        }
        synchronized (mMutex) {
            // Cancelling first keeps at most one periodic task alive. A restart also resets the
            // phase, so the first run comes one full interval later.
            stopInternal();
            mScheduledTask = mScheduler.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Producers run in insertion order on the scheduler thread. If
                            // produce() throws, scheduleAtFixedRate suppresses every later tick
                            // until the next restart.
                            final List<MediaEventProducer> producers;
                            synchronized (mMutex) {
                                producers = Lists.newArrayList(mProducers);
                            }
                            for (final MediaEventProducer producer : producers) {
                                DLog.devf("calling produce method on %s", producer.getClass().getSimpleName());
                                producer.produce();
                            }
                        }
                    }, intervalInMillis, intervalInMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stops the internal scheduled task.
     */
    private void stopInternal() {
        synchronized (mMutex) {
            if (mScheduledTask != null) {
                // Interrupts a produce() that is in progress. The reference is kept, and
                // cancelling an already cancelled task has no effect.
                mScheduledTask.cancel(true);
            }
        }
    }

    private void updateScheduledStatus() {
        synchronized (mMutex) {
            // Runs only when a start was requested and the master controller is enabled. Either
            // condition turning false stops it.
            if (mDesiredInterval != STOP_INTERVAL && mCyclicEventMasterController.isEnabled()) {
                startInternal(mDesiredInterval);
            } else {
                stopInternal();
            }
        }
    }

    /**
     * Adds a {@link MediaEventProducer} to this scheduler.
     * @param mediaEventProducer the {@link MediaEventProducer} to be scheduled.
     */
    public void addMediaEventProducer(@Nonnull final MediaEventProducer mediaEventProducer) {
        synchronized (mMutex) {
            // Duplicates are allowed. A producer added twice is called twice per tick.
            mProducers.add(Preconditions.checkNotNull(mediaEventProducer, "mediaEventProducer"));
        }
    }

    /**
     * Removes a {@link MediaEventProducer} from this scheduler.
     * @param mediaEventProducer the {@link MediaEventProducer} to be removed from scheduling.
     */
    public boolean removeMediaEventProducer(@Nonnull final MediaEventProducer mediaEventProducer) {
        synchronized (mMutex) {
            // Removes only the first occurrence of a duplicated producer.
            return mProducers.remove(Preconditions.checkNotNull(mediaEventProducer, "mediaEventProducer"));
        }
    }

    /**
     * Starts the scheduler onto a different scheduled task interval.
     * @param intervalInMillis scheduled task interval in milliseconds
     */
    public void start(final long intervalInMillis) {
        synchronized (mMutex) {
            // The interval is remembered, so a later controller enable can resume with it.
            mDesiredInterval = intervalInMillis;
            updateScheduledStatus();
        }
    }

    /**
     * Stops the scheduler to execute all the added {@link MediaEventProducer} instances and
     * its tasks.
     */
    public void stop() {
        synchronized (mMutex) {
            mDesiredInterval = STOP_INTERVAL;
            updateScheduledStatus();
        }
    }
}
