package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.playback.sye.events.BitstreamEvent;
import com.amazon.avod.playback.sye.events.SyePlaybackStartEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * An {@link AloysiusPlaybackReporter} for playback experiences powered by the SYE engine. This class
 * provides aloysius artifacts (bitstream, heartbeat, context switch and start events).
 */
public class SyeAloysiusPlaybackReporter extends AloysiusPlaybackReporter {

    /**
     * Instantiates a new {@link SyeAloysiusPlaybackReporter} with the given arguments.
     *
     * @param mediaEventQueue The queue used to store the aloysius artifacts for dispatch by {@link com.amazon.avod.media.events.MediaEventDispatcher}.
     * @param playbackEventTransport The playback event transport passed to the base reporter
     * @param sessionId The consumption ID to be used in artifacts.
     */
    public SyeAloysiusPlaybackReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                       @Nonnull final PlaybackEventTransport playbackEventTransport,
                                       @Nonnull final String sessionId) {
        // No content event bus or ad transport is given, so this reporter sees neither. The
        // consumption ID is built directly from sessionId.
        super(mediaEventQueue, null, playbackEventTransport, null,
                    new ConsumptionIdProvider(sessionId), true,
                    AloysiusPlaybackStateTracker.getInstance());
    }

    @Subscribe
    public void handleBitstreamEvent(final BitstreamEvent event) {
        // All three entry points lock this instance, so a heartbeat Update never lands between the
        // context switch and start events.
        synchronized (this) {
            mMediaEventQueue.add(event);
        }
    }

    @Subscribe
    public void handleSyePlaybackStartEvent(final SyePlaybackStartEvent syePlaybackStartEvent) {
        synchronized (this) {
            mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainStart);
            // Set before the events are queued, under the same lock that heartbeats take.
            mPlaybackStarted = true;

            // we need to forcefully send a context switch event here
            final PlaybackMediaEvent.Action contextSwitchAction = PlaybackMediaEvent.Action.Context;
            final PlaybackMediaEvent.ContentContext contentContext = PlaybackMediaEvent.ContentContext.Feature;
            // The context switch event must precede the start event. Both carry the start event's
            // own timestamp, not the time of handling.
            mMediaEventQueue.add(createMediaEvent(contextSwitchAction, contentContext, Optional.of(syePlaybackStartEvent.getEventTimeStamp())));
            DLog.devf("PlaybackEvent : sending switch event during switch");

            final PlaybackMediaEvent.Action action = PlaybackMediaEvent.Action.Start;
            mMediaEventQueue.add(createMediaEvent(action, contentContext, Optional.of(syePlaybackStartEvent.getEventTimeStamp())));
            DLog.devf("PlaybackEvent : ResumeEvent sending main player start event");
        }
    }

    /**
     * Heartbeat: called periodically by the scheduler, this passes an Update event into the queue.
     */
    @Override
    public void produce() {
        synchronized (this) {
            if (!mPlaybackStarted) {
                return;
            }
            final PlaybackMediaEvent.Action action = PlaybackMediaEvent.Action.Update;
            final PlaybackMediaEvent.ContentContext contentContext = PlaybackMediaEvent.ContentContext.Feature;
            // Unlike the start sequence, a heartbeat carries no explicit timestamp.
            mMediaEventQueue.add(createMediaEvent(action, contentContext, Optional.<TimeSpan>absent()));
            DLog.devf("PlaybackEvent : sending Update event");
        }
    }
}
