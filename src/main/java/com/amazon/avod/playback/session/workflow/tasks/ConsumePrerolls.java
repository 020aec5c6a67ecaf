/*
 * Registers itself on the playback event transport, starts ad-enabled playback, and then waits for
 * a PrerollCompleteEvent. The first such event unregisters the task and reports success.
 * mPrerollComplete, guarded by mSignalMutex, makes this happen at most once across execute, the
 * event handler and abort.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.PrerollCompleteEvent;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A task that launches the ad-enabled playback and completes once a {@link PrerollCompleteEvent} arrives.
 */
public class ConsumePrerolls extends AsyncResponseBasedTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;
    /**
     * Never reset once true. If abort came first, execute skips both registration and launch.
     */
    private boolean mPrerollComplete = false;
    private final Object mSignalMutex = new Object();

    public ConsumePrerolls(@Nonnull final EventBus eventBus,
                           @Nonnull final ExceptionCallback exceptionCallback,
                           @Nonnull final PlaybackSessionResources playbackSessionResources,
                           @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    // Must be called while holding mSignalMutex.
    private void setSignalArrived() {
        mPrerollComplete = true;
        mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void execute() throws MediaException {
        synchronized (mSignalMutex) {
            if (!mPrerollComplete) {
                // Registering before launchPlayback puts the subscription in place before playback
                // can raise the completion event.
                mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);

                checkNotNull(mPlaybackSessionContext.getAdEnabledPlaybackManager(), "adEnabledPlaybackManager").launchPlayback();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeAbort() {
        synchronized (mSignalMutex) {
            if (!mPrerollComplete) {
                // No success is reported here, because AsyncResponseBasedTask.abort calls
                // notifyTaskSuccess itself after executeAbort.
                setSignalArrived();
            }
        }
    }

    /**
     * Register callback for {@link PrerollCompleteEvent}
     * @param prerollCompleteEvent the event signalling that the pre-roll has completed
     */
    @Subscribe
    public void prerollCompleteEvent(final PrerollCompleteEvent prerollCompleteEvent) {
        synchronized (mSignalMutex) {
            if (!mPrerollComplete) {
                // Only the first event both unregisters and reports success, so a repeated event,
                // or one arriving after abort, is ignored.
                setSignalArrived();
                notifyTaskSuccess();
            }
        }
    }
}
