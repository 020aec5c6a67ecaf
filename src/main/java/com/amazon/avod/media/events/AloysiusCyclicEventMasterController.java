package com.amazon.avod.media.events;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ListeningScheduledThreadPoolExecutor;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.playback.threading.WeakReferenceSet;
import com.amazon.avod.util.DLog;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This has the responsibility of enabling/disabling all ALOYSIUS cyclic reporters.
 */
public class AloysiusCyclicEventMasterController {
    private static final AloysiusCyclicEventMasterController INSTANCE =
            new AloysiusCyclicEventMasterController();

    /**
     * Listener for when Aloysius cyclic events are enabled.
     */
    public interface AloysiusCyclicEventMasterListener {
        /**
         * On state toggle, it will be called.
         *
         * @param enabled if the master controller is enabled.
         */
        void masterCyclicReporterStatusChanged(boolean enabled);
    }

    private boolean mMasterCyclicReportersEnabled = false;
    private final Set<AloysiusCyclicEventMasterListener> mListeners = WeakReferenceSet.build();
    private final Object mMutex = new Object();
    /**
     * Fixed pool size of one, so notifications run one at a time, in scheduling order, off the
     * caller's thread.
     */
    private final ListeningScheduledThreadPoolExecutor mExecutorService = ScheduledExecutorBuilder.newBuilderFor(
            AloysiusCyclicEventMasterController.class.getSimpleName())
            .withFixedThreadPoolSize(1).withProfilerTraceLevel(
                    Profiler.TraceLevel.DEBUG).buildListeningExecutor();

    @VisibleForTesting
    AloysiusCyclicEventMasterController() {
    }

    /**
     * @return The unique instance of {@link AloysiusCyclicEventMasterController}
     */
    public static AloysiusCyclicEventMasterController getInstance() {
        return INSTANCE;
    }

    /**
     * Callers already hold mMutex. Re-entering synchronized on the same thread is allowed.
     * Listeners are only notified when the state actually changes, so repeated start or stop calls
     * do nothing.
     */
    private void triggerListeners(final boolean enabled) {
        synchronized (mMutex) {
            if (mMasterCyclicReportersEnabled != enabled) {
                mMasterCyclicReportersEnabled = enabled;
                for (final AloysiusCyclicEventMasterListener listener : mListeners) {
                    mExecutorService.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // Delivers the value captured when the task was scheduled, so each
                            // queued notification reports its own state change in order.
                            listener.masterCyclicReporterStatusChanged(enabled);
                        }
                    }, 0, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    @VisibleForTesting
    ListeningScheduledThreadPoolExecutor getExecutorService() {
        return mExecutorService;
    }

    @VisibleForTesting
    Set<AloysiusCyclicEventMasterListener> getListeners() {
        return mListeners;
    }

    /**
     * @return Whether the ALOYSIUS cyclic reporters are suppose to be enabled or not.
     */
    public boolean isEnabled() {
        synchronized (mMutex) {
            return mMasterCyclicReportersEnabled;
        }
    }

    /**
     * It will trigger all listeners as being true.
     */
    public void onPlaybackStarted() {
        synchronized (mMutex) {
            DLog.devf("AloysiusCyclicEventMasterController onPlaybackStarted");
            triggerListeners(true);
        }
    }

    /**
     * It will trigger all listeners as being false.
     */
    public void onPlaybackStopped() {
        synchronized (mMutex) {
            DLog.devf("AloysiusCyclicEventMasterController onPlaybackStopped");
            triggerListeners(false);
        }
    }

    /**
     * Registers the given listener.  Thread-safe.
     */
    public void registerListener(final AloysiusCyclicEventMasterListener listener) {
        synchronized (mMutex) {
            mListeners.add(listener);
            // Runs the listener synchronously on the caller's thread while mMutex is held. The new
            // listener immediately learns the current state.
            listener.masterCyclicReporterStatusChanged(mMasterCyclicReportersEnabled);
        }
    }

    /**
     * Unregisters the given listener.  Thread-safe.
     */
    public void unregisterListener(final AloysiusCyclicEventMasterListener listener) {
        synchronized (mMutex) {
            // Notifications already scheduled for this listener may still run after removal.
            mListeners.remove(listener);
        }
    }
}
