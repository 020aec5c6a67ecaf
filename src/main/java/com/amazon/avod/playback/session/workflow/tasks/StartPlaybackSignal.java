/*
 * Completes as soon as playback has launched. It succeeds immediately if playback is already
 * running or the signal came earlier; otherwise it waits for a PlaybackLaunchedEvent. All three
 * entry points use one mutex, so the flag check, unsubscription and success notice happen as one
 * step, and a launch event produces at most one success.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.PlaybackLaunchedEvent;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * This task waits until playback has been launched, completing right away if
 * playback has already started.
 */
@ThreadSafe
public class StartPlaybackSignal extends AsyncResponseBasedTask {

    /**
     * Read and written only while mSignalMutex is held; once true, it stays true.
     */
    private boolean mStartPlaybackSignalArrived = false;
    private final Object mSignalMutex = new Object();
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;

    public StartPlaybackSignal(@Nonnull final PlaybackSession session,
                               @Nonnull final EventBus eventBus,
                               @Nonnull final ExceptionCallback exceptionCallback) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = session.getResources();
        mPlaybackSessionContext = session.getContext();
    }

    /**
     * Callers must hold mSignalMutex; both callers do, so setting the flag and unsubscribing
     * cannot interleave with a concurrent event.
     */
    private void setSignalArrived() {
        mStartPlaybackSignalArrived = true;
        mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
    }

    /**
     * Start the step.
     */
    @Override
    protected void execute() throws MediaException {
        synchronized (mSignalMutex) {
            // Subscribes only when neither this task's flag nor the session context shows playback
            // as started; either one being true completes the task at once.
            if (!mStartPlaybackSignalArrived && !mPlaybackSessionContext.isPlaybackStarted()) {
                mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);
            } else {
                notifyTaskSuccess();
            }
        }
    }

    @Override
    public void executeAbort() {
        // An abort marks the signal as arrived without reporting success, so a launch event after
        // the abort is ignored.
        synchronized (mSignalMutex) {
            if (!mStartPlaybackSignalArrived) {
                setSignalArrived();
            }
        }
    }

    @Subscribe
    public void playbackLaunchedEvent(@Nonnull final PlaybackLaunchedEvent info) {
        synchronized (mSignalMutex) {
            // Duplicate launch events find the flag already set and do nothing.
            if (!mStartPlaybackSignalArrived) {
                setSignalArrived();
                notifyTaskSuccess();
            }
        }
    }
}
