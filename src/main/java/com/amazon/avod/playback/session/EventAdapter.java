package com.amazon.avod.playback.session;

import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.HighFrameRatePlayerPerformanceEvaluator;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.config.DeviceRebootErrorConfig;
import com.amazon.avod.playback.config.EventAdapterConfig;
import com.amazon.avod.playback.event.AudioQualityChangeEvent;
import com.amazon.avod.playback.event.LiveTimeWindowRestrictedEvent;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.event.PlaybackMetadataAvailableEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.BufferStatusEvent;
import com.amazon.avod.playback.event.playback.BufferStopEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.InitialLoadingEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackCompletedEvent;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.PlaybackNeedsTerminationEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.SeekEndEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.event.playback.SeekUpdateEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.playback.event.playback.TimeDataChangeEvent;
import com.amazon.avod.playback.smoothstream.RestartBeginEvent;
import com.amazon.avod.playback.smoothstream.RestartEndEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Registers to various playback event types and translates to the appropiate {@link PlaybackListener} callbacks.
 */
/* package */ class EventAdapter {
    /**
     * The owning {@link AmazonVideoPlayer}.
     */
    private final AmazonVideoPlayer mOwner;

    /**
     * A {@link PlaybackListenerProxy} to be used to trigger the calls to the PlaybackListener.
     */
    private final PlaybackListenerProxy mListenerProxy;

    /**
     * A {@link PlaybackEventTransport} to be used to register to events from other playback components.
     */
    private final PlaybackEventTransport mPlaybackEventTransport;

    /**
     * A {@link BaseDrmSystem} for cross-checking auto reset errors.
     */
    private final BaseDrmSystem mDrmSystem;

    /**
     * Whether we should forward our events to the listener(s) or not. We will generally not want to send events if these are indicating a restart is in progress
     * (e.g. SeekStart, BufferStart, etc).
     */
    private boolean mForwardPlaybackEvents;

    /**
     * Configuration for errors that may require a device reboot.
     */
    private final DeviceRebootErrorConfig mDeviceRebootErrorConfig;

    /**
     * Indicates whether an {@link InitialLoadingEvent} has already been forwarded to the listener.
     */
    private boolean mHasSentInitialLoadingEvent;

    /**
     * Indicates whether a {@link PlaybackStartEvent} has been posted by the event transport.
     */
    private boolean mHasSentPlaybackStartEvent;

    /**
     * The cause of the most recent restart.
     */
    private PlaybackRestartEvent mPlaybackRestartEvent;

    /**
     * Performance evaluator for playback sessions with high frame rate content.
     */
    private final HighFrameRatePlayerPerformanceEvaluator mHighFrameRatePlayerPerformanceEvaluator;

    /**
     * Specific-purpose configuration for event adatper.
     */
    private final EventAdapterConfig mConfig;

    /* package */ EventAdapter(
            @Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final PlaybackListenerProxy listenerProxy,
            @Nonnull final PlaybackEventTransport playbackEventTransport,
            @Nonnull final AmazonVideoPlayer owner,
            @Nonnull final DeviceRebootErrorConfig deviceRebootErrorConfig,
            @Nonnull final HighFrameRatePlayerPerformanceEvaluator highFrameRatePlayerPerformanceEvaluator,
            @Nonnull final EventAdapterConfig eventAdapterConfig) {
        mDrmSystem = drmSystem;
        mListenerProxy = listenerProxy;
        mPlaybackEventTransport = playbackEventTransport;
        // The adapter registers itself with the transport, so every @Subscribe method below is
        // driven by events posted there, including events this class posts itself.
        mPlaybackEventTransport.registerEventBusHandler(this);
        mOwner = owner;
        mDeviceRebootErrorConfig = deviceRebootErrorConfig;
        mHighFrameRatePlayerPerformanceEvaluator = Preconditions.checkNotNull(highFrameRatePlayerPerformanceEvaluator, "highFrameRatePlayerPerformanceEvaluator");
        // Forwarding starts on. Only handleRestartBeginEvent turns it off, and only
        // handlePlaybackStartEvent turns it back on; a fatal error leaves it off.
        mForwardPlaybackEvents = true;
        mConfig = Preconditions.checkNotNull(eventAdapterConfig, "eventAdapterConfig");
    }

    /**
     * Helper method for the StartEndEvents to extract the {@link PlaybackEventContext}.
     * @param event The {@link PlaybackEvent} to extract context from.
     * @return A {@link PlaybackEventContext} for the input event.
     */
    private PlaybackEventContext getEventContext(final PlaybackEvent event) {
        // The context carries the event's own timestamp in milliseconds, not the player's
        // position. Restart callbacks build theirs from mOwner.getCurrentPosition() instead.
        return new PlaybackEventContext(event.getEventTimeStamp().getTotalMilliseconds());
    }

    /**
     * Helper method containing the logic to run upon the end of a restart (e.g. seek, video change, etc.).
     * @param success        Whether the restart was successful or not.
     */
    private void onRestartEnd(final boolean success) {
        // This is only called while forwarding is off. handleRestartBeginEvent turns forwarding
        // off and stores a cause that RestartBeginEvent guarantees is non-null, so
        // mPlaybackRestartEvent is set here.
        mOwner.onRestartEnd(success);
        mPlaybackEventTransport.postEvent(new RestartEndEvent(success));

        // Dispatch on the restart type
        switch (mPlaybackRestartEvent.getType()) {
            // Each case closes what the matching case in handleRestartBeginEvent opened: types 0
            // and 11 complete the audio track change, and types 1, 2 and 3 end a buffer of the
            // same type that was started.
            case 0:
            case 11:
                mListenerProxy.onAudioTrackChangeCompleted(success ? AudioTrackChangeListener.Status.SUCCESS : AudioTrackChangeListener.Status.FAILURE);
                break;
            case 1:
            case 2:
                mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.LIVE_ORIGIN_FAILOVER, new PlaybackEventContext(mOwner.getCurrentPosition()));
                break;
            case 3:
                mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.LIVE_KEY_ROTATION, new PlaybackEventContext(mOwner.getCurrentPosition()));
                break;
            // Types 4 and 5 open nothing when the restart begins. When it ends they post a buffer
            // stop or a seek end on the transport, so every subscriber, this class included,
            // receives them.
            case 4:
                mPlaybackEventTransport.postEvent(new BufferStopEvent(TimeSpan.fromMilliseconds(mOwner.getCurrentPosition()), false));
                break;
            case 5:
                // The seek runs from the position recorded before the restart to where the player
                // is now.
                mPlaybackEventTransport.postEvent(new SeekEndEvent(
                        TimeSpan.fromMilliseconds(mPlaybackRestartEvent.getTimeBeforeRestartMillis()), TimeSpan.fromMilliseconds(mOwner.getCurrentPosition()), false));
                break;
            default:
                break;
        }
    }

    /**
     * A {@link PlaybackEvent} that will notify any listeners that the audio quality has changed.
     * @param audioQualityChangeEvent The triggering even.
     */
    @Subscribe
    public void handleAudioQualityChangeEvent(final AudioQualityChangeEvent audioQualityChangeEvent) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onAudioQualityChanged(audioQualityChangeEvent.getBitrate(), audioQualityChangeEvent.getAudioFormat(),
                    getEventContext(audioQualityChangeEvent));
        }
    }

    /**
     * A {@link PlaybackEvent} that will notify any listeners that we have started buffering.
     * @param bufferStartEvent The triggering even.
     */
    @Subscribe
    public void handleBufferStartEvent(final BufferStartEvent bufferStartEvent) {
        // A buffer start inside the cached region is not reported; handleBufferStatusEvent reports
        // the edge when playback leaves that region.
        if (!mForwardPlaybackEvents) {
            return;
        }
        if (bufferStartEvent.isInCachedRegion()) {
            return;
        }
        mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.UNEXPECTED, getEventContext(bufferStartEvent), bufferStartEvent.getBufferingAnalysis());
    }

    /**
     * A {@link PlaybackEvent} that will notify any listeners of buffer progress. It will also notify the listener if we need to either stop or start buffering,
     * depending on whether we are currently in the cached region.
     * @param bufferStatusEvent The triggering even.
     */
    @Subscribe
    public void handleBufferStatusEvent(final BufferStatusEvent bufferStatusEvent) {
        // Progress is dropped during a restart along with the region edges.
        if (!mForwardPlaybackEvents) {
            return;
        }

        // Notify the listener to update the current buffered progress.
        mListenerProxy.onBufferProgress(bufferStatusEvent.getProgressPercent());

        // Only a change of region is reported: entering ends the buffer, leaving starts one
        // without analysis, and no change sends nothing beyond progress.
        if ((!bufferStatusEvent.wasInCachedRegion()) && (bufferStatusEvent.isNowInCachedRegion())) {
            // We are now in the cached region, so let the listener know.
            mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.UNEXPECTED, getEventContext(bufferStatusEvent));
        } else if ((bufferStatusEvent.wasInCachedRegion()) && (!bufferStatusEvent.isNowInCachedRegion())) {
            // We are no longer in the cached region, so let the listener know.
            mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.UNEXPECTED, getEventContext(bufferStatusEvent), null);
        }
    }

    /**
     * A {@link PlaybackEvent} that will notify any listeners that we have stopped buffering.
     * @param bufferStopEvent The triggering even.
     */
    @Subscribe
    public void handleBufferStopEvent(final BufferStopEvent bufferStopEvent) {
        // This mirrors handleBufferStartEvent, so each forwarded start has a matching forwarded
        // end.
        if ((!mForwardPlaybackEvents) || (bufferStopEvent.isInCachedRegion())) {
            return;
        }
        mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.UNEXPECTED, getEventContext(bufferStopEvent));
    }

    /**
     * A {@link PlaybackEvent} that will notify all listeners that playback has completed.
     * @param playbackCompletedEvent The triggering even.
     */
    @Subscribe
    public void handleCompletedEvent(final PlaybackCompletedEvent playbackCompletedEvent) {
        if (!mForwardPlaybackEvents) {
            return;
        }

        // The checks run in order and the first match wins. Either jitter path ends the event on
        // the listener instead of running the owner's normal completion.
        if (mConfig.shouldJitterClosePlayerSignal() && playbackCompletedEvent.isPlayerCloseDriven()) {
            DLog.errorf("Jittering playback completed based on close player signal");
            mListenerProxy.onEventEnd();
        } else if (mConfig.shouldJitterStaticManifestEnd() && !playbackCompletedEvent.getContext().getManifest().isDynamic()
                && playbackCompletedEvent.getContext().getSpecification().isLiveStream()) {
            DLog.errorf("Jittering playback completed based on last frame in static live manifest");
            mListenerProxy.onEventEnd();
        } else {
            mOwner.notifyCompletedHelper();
        }
    }

    /**
    * A {@link PlaybackEvent} that will handle any error situations (e.g. notify any listeners, release player, etc).
     * @param playbackErrorEvent The triggering even.
    */
    @Subscribe
    public void handleErrorEvent(final FatalPlaybackErrorEvent playbackErrorEvent) {
        final MediaException playbackException = playbackErrorEvent.getPlaybackException();
        // The translated exception decides the error reported to the listener, while the original
        // exception is what terminate receives.
        final MediaException replacementException = mDrmSystem.handlePossibleAutoResetException(playbackException);
        DLog.errorf("MediaException caught!  initial exception: %s, translated to: %s", playbackException, replacementException);
        // An error during a restart first closes that restart as failed. Listeners then see the
        // audio track result, buffer end or seek end before the error. Forwarding stays off
        // afterwards.
        if (!mForwardPlaybackEvents) {
            onRestartEnd(false);
        }
        mOwner.notifyErrorHelper(mDeviceRebootErrorConfig.getPlaybackError(replacementException));
        mOwner.terminate(false, playbackException);
    }

    /**
     * A {@link PlaybackEvent} that will instruct the player to terminate it's mediaplayer.
     * @param playbackNeedsTerminationEvent The triggering event.
     */
    @Subscribe
    public void handleErrorEvent(final @Nonnull PlaybackNeedsTerminationEvent playbackNeedsTerminationEvent) {
        // Termination here reports no error to the listener and does not close a restart that is
        // in progress.
        Preconditions.checkNotNull(playbackNeedsTerminationEvent, "event");
        DLog.logf("terminating playback based on PlaybackNeedsTerminationEvent with cause %s", playbackNeedsTerminationEvent.getCause());
        mOwner.terminate(false, playbackNeedsTerminationEvent.getCause());
    }

    /**
     * A {@link PlaybackEvent} that communicates an error condition which is possibly recoverable from.  The error should be
     * forwarded but the player will remain in a loading state unless the error is retried successfully.
     * @param playbackErrorEvent The triggering even.
     */
    @Subscribe
    public void handleErrorEvent(@Nonnull final RetriablePlaybackErrorEvent playbackErrorEvent) {
        // This handler neither terminates nor restarts. Codes other than the three connection
        // buffering errors produce no callback at all.
        final MediaException playbackException = playbackErrorEvent.getPlaybackException();
        final MediaInternalErrorCode errorCode = playbackException.getErrorCode();

        // Only inform the user of certain errors
        if (errorCode == PlaybackException.PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION
                || errorCode == PlaybackException.PlaybackError.PLAYBACK_CONTENT_BUFFERING_CONNECTION_RESTRICTED
                || errorCode == PlaybackException.PlaybackError.DOWNLOAD_CONTENT_BUFFERING_CONNECTION_RESTRICTED) {
            mOwner.onContentBufferingError(playbackException, errorCode);
        }
    }

    /**
     * A {@link PlaybackEvent} that starts the initial loading buffer on the listener; only the first one is forwarded.
     * @param initialLoadingEvent The InitialLoadingEvent
     */
    @Subscribe
    public void handleInitialLoadingEvent(final InitialLoadingEvent initialLoadingEvent) {
        // This is not gated by forwarding, and the flag is never cleared, so every later loading
        // event, including one during a restart, is dropped.
        if (!mHasSentInitialLoadingEvent) {
            mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.INITIAL_LOADING, getEventContext(initialLoadingEvent), null);
            mHasSentInitialLoadingEvent = true;
        }
    }

    /**
     * A {@link PlaybackEvent} that contains information when a certain time window is restricted based on live playback constraints
     * (ie too close to real time, to far from real time).
     * @param playbackEvent The triggering event.
     */
    @Subscribe
    public void handleLiveTimeWindowRestrictedEvent(final LiveTimeWindowRestrictedEvent playbackEvent) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onTimeWindowRestricted(playbackEvent.getDurationMillis());
        }
    }

    /**
     * A {@link PlaybackEvent} that will notify any listeners that playback has paused.
     * @param playbackEvent The triggering even.
     */
    @Subscribe
    public void handlePauseEvent(final PauseEvent playbackEvent) {
        // Always forward pause and resume events
        mListenerProxy.onPause(getEventContext(playbackEvent));
    }

    /**
     * A {@link PlaybackEvent} that will notify any listeners that very basic playback metadata is available.
     * @param playbackMetadataAvailableEvent The triggering even.
     */
    @Subscribe
    public void handlePlaybackMetadataAvailableEvent(final PlaybackMetadataAvailableEvent playbackMetadataAvailableEvent) {
        // Forward during a restart too if the config asks for it
        if (mDeviceRebootErrorConfig.shouldForwardPlaybackMetadataAvailableEventDuringRestart() || mForwardPlaybackEvents) {
            mListenerProxy.onContentMetadataAvailable(playbackMetadataAvailableEvent.getAvailableResolutions(), playbackMetadataAvailableEvent.getVideoFramerateFps());
        }
    }

    /**
     * A {@link PlaybackEvent} that will notify any listeners that playback has started (ie completed pre-buffering).
     * @param playbackStartEvent The triggering even.
     */
    @Subscribe
    public void handlePlaybackStartEvent(final PlaybackStartEvent playbackStartEvent) {
        // The first start closes the INITIAL_LOADING buffer opened by handleInitialLoadingEvent
        // and fires the one-time start callbacks. Later starts skip this block.
        if (!mHasSentPlaybackStartEvent) {
            final PlaybackEventContext eventContext = getEventContext(playbackStartEvent);
            mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.INITIAL_LOADING, eventContext);
            mListenerProxy.onStart(eventContext);
            mListenerProxy.onDynamicRangeChange(playbackStartEvent.isHdr());
            mOwner.notifyStartedHelper();
            mHasSentPlaybackStartEvent = true;
        }

        // A start while forwarding is off means a restart finished successfully. The restart is
        // closed before forwarding is turned back on.
        if (!mForwardPlaybackEvents) {
            onRestartEnd(true);
            mForwardPlaybackEvents = true;
        }
    }

    /**
     * A {@link PlaybackEvent} that will notify any listeners that playback has stopped.
     * @param playbackStopEvent The triggering even.
     */
    @Subscribe
    public void handlePlaybackStopEvent(final PlaybackStopEvent playbackStopEvent) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onStop(getEventContext(playbackStopEvent));
        }
    }

    /**
     * A {@link PlaybackEvent} that will notify any listeners that we have successfully prepared the content to start playing.
     * @param playbackLoadedEvent The triggering even.
     */
    @Subscribe
    public void handlePreparedEvent(final PlaybackLoadedEvent playbackLoadedEvent) {
        // onPrepared runs on every loaded event, including those after a restart; listeners hear
        // of it from the workflow's OnPrepared tasks, not from here.
        mOwner.onPrepared();
    }

    /**
     * An internal event asking the owning player to restart.
     * @param playbackRestartEvent The triggering even.
     */
    @Subscribe
    public void handleRequestRestartEvent(final PlaybackRestartEvent playbackRestartEvent) {
        // Listener callbacks for a restart come from handleRestartBeginEvent, not from this
        // request.
        mOwner.restart(playbackRestartEvent);
    }

    /**
     * A {@link PlaybackEvent} that will notify any listeners that the content has restarted and they should wait until that finishes to send any more events.
     * Examples include a content change or seek request.
     */
    @Subscribe
    public void handleRestartBeginEvent(final RestartBeginEvent restartBeginEvent) {
        DLog.logf("Event adapter received RestartBeginEvent of type " + restartBeginEvent.getCause().getTypeString());
        // Forwarding goes off first. Quality, buffer, progress, stop and time-window events are
        // then dropped until a start or a fatal error closes the restart.
        mForwardPlaybackEvents = false;

        mOwner.onRestartBegin();

        // The cause is kept for onRestartEnd, which dispatches on the same type.
        mPlaybackRestartEvent = restartBeginEvent.getCause();

        // Dispatch on the restart type
        switch (mPlaybackRestartEvent.getType()) {
            case 0:
            case 11: {
                // Only the first audio track id of each spec is reported; an empty list becomes
                // absent.
                mListenerProxy.onAudioTrackChangeStarted(restartBeginEvent.getOldSpec().getAudioTrackIds().size() == 0
                                                             ? Optional.<String> absent()
                                                             : Optional.of(restartBeginEvent.getOldSpec().getAudioTrackIds().get(0)),
                        (restartBeginEvent.getNewSpec().getAudioTrackIds().size() == 0)
                      ? Optional.<String> absent()
                      : Optional.of(restartBeginEvent.getNewSpec().getAudioTrackIds().get(0)));
                break;
            }
            case 1:
            case 2:
                // A restart has no event timestamp, so the current position is used. onRestartEnd
                // later ends a buffer of the same type.
                mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.LIVE_ORIGIN_FAILOVER, new PlaybackEventContext(mOwner.getCurrentPosition()), null);
                break;
            case 3:
                mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.LIVE_KEY_ROTATION, new PlaybackEventContext(mOwner.getCurrentPosition()), null);
                break;
            default:
                break;
        }
    }

    /**
     * A {@link PlaybackEvent} that will notify any listeners that playback has resumed (ie it has started again after a pause event).
     * @param playbackEvent The triggering even.
     */
    @Subscribe
    public void handleResumeEvent(final ResumeEvent playbackEvent) {
        mListenerProxy.onResume(getEventContext(playbackEvent));
    }

    /**
     * A {@link PlaybackEvent} that will notify any listeners that the seek operation has completed.
     * @param seekEndEvent The triggering even.
     */
    @Subscribe
    public void handleSeekEndEvent(final SeekEndEvent seekEndEvent) {
        // Seek events are forwarded even during a restart. The buffer end is skipped in the cached
        // region, matching handleSeekStartEvent.
        mOwner.onSeekEnd();
        final PlaybackEventContext eventContext = getEventContext(seekEndEvent);
        if (!seekEndEvent.isInCachedRegion()) {
            mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.SEEK, eventContext);
        }

        // Inform the listeners seek has completed.
        mListenerProxy.onSeekEnd(eventContext);
    }

    /**
     * A {@link PlaybackEvent} that will notify any listeners that a seek operation is about to begin and they should start any related listener events.
     * @param seekStartEvent The triggering even.
     */
    @Subscribe
    public void handleSeekStartEvent(final SeekStartEvent seekStartEvent) {
        final PlaybackEventContext eventContext = getEventContext(seekStartEvent);
        // A seek that starts inside the cached region opens no buffer; handleSeekUpdateEvent opens
        // one if the seek later leaves that region.
        if (!seekStartEvent.isInCachedRegion()) {
            mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.SEEK, eventContext, null);
        }

        // Notify the listener seek is starting.
        mListenerProxy.onSeekStart(seekStartEvent.getTargetTime(), eventContext);
    }

    /**
     * A {@link PlaybackEvent} that will notify any listeners that the seek operation has updated and depending on whether we are in the cached region or not,
     * will start/stop a buffer.
     * @param seekUpdateEvent The triggering even.
     */
    @Subscribe
    public void handleSeekUpdateEvent(final SeekUpdateEvent seekUpdateEvent) {
        // Inform the listener that a seek position update occurred and if we are now (or no longer) in the cached region, to start/stop a buffer.
        final PlaybackEventContext eventContext = getEventContext(seekUpdateEvent);
        if ((seekUpdateEvent.wasInCachedRegion()) && (!seekUpdateEvent.isNowInCachedRegion())) {
            mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.SEEK, eventContext, null);
        } else if ((!seekUpdateEvent.wasInCachedRegion()) && (seekUpdateEvent.isNowInCachedRegion())) {
            mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.SEEK, eventContext);
        }
    }

    /**
     * Feeds renderer performance data to the high frame rate evaluator and forwards the last submitted audio time to the listener.
     * @param event The triggering even.
     */
    @Subscribe
    public void handleStatusEvent(final @Nonnull StatusEvent event) {
        Preconditions.checkNotNull(event, "StatusEvent");

        // The evaluator is fed on every status event, regardless of the forwarding state.
        mHighFrameRatePlayerPerformanceEvaluator.processPerformanceData(event.getEventTimeStamp(), event.getRendererPerformanceData());

        // The conversion truncates, so 2,999,999 ns gives 2 ms. This feeds the same
        // onTimeDataChange as handleTimeDataChangeEvent, which passes the playhead position
        // instead.
        final long lastSubmittedAudioToNativeMillis = TimeUnit.MILLISECONDS.convert(event.getLastSubmittedAudioToNativeInNanos(), TimeUnit.NANOSECONDS);
        mListenerProxy.onTimeDataChange(lastSubmittedAudioToNativeMillis);
    }

    /**
     * An event for notifying subscribers that time/playhead data has changed.
     * @param timeDataChangeEvent The triggering event.
     */
    @Subscribe
    public void handleTimeDataChangeEvent(final @Nonnull TimeDataChangeEvent timeDataChangeEvent) {
        Preconditions.checkNotNull(timeDataChangeEvent, "timeDataChangeEvent");
        mListenerProxy.onTimeDataChange(timeDataChangeEvent.getPlaybackCurrentPosition());
    }

    /**
     * A {@link PlaybackEvent} that will notify any listeners that the video quality has changed.
     * @param videoQualityChangeEvent The triggering even.
     */
    @Subscribe
    public void handleVideoQualityChangeEvent(final VideoQualityChangeEvent videoQualityChangeEvent) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onVideoQualityChanged(videoQualityChangeEvent.getBitrate(), videoQualityChangeEvent.getResolution(),
                    videoQualityChangeEvent.getAvailableResolutions(), getEventContext(videoQualityChangeEvent));
        }
    }
}
