/*
 * Translates callbacks from the Sye player into two outputs: calls on the playback listener proxy
 * and events posted on the playback event transport, each stamped with the current position read
 * from the timeline holder. Two flags track the session. mHasStarted is set once in
 * onTimeToFirstFrame and separates initial loading from later stalls. mInterrupted pairs each
 * unexpected buffer start, raised from Stalled, Error or AIS, with a single buffer end on the next
 * Playing state. Egress monitoring begins in onEgressAllocated, which schedules a timed check on
 * the executor; onEgressContact sets the flag that check reads, and teardown or a contactless
 * Error or AIS state cancels it. onVideoTracks must run before onVideoTrackChange so that the
 * resolution array exists.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.event.playback.AudioTrackChangeEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.sye.events.SyeErrorEvent;
import com.amazon.avod.playback.sye.events.SyePlaybackStartEvent;
import com.amazon.avod.playback.sye.events.SyeUDPBlockEvent;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SyeConfig;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener;
import com.valvovik.sye.syeClient.playerListeners.IEgressInfoListener;
import com.valvovik.sye.syeClient.playerListeners.IErrorListener;
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener;
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener;
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener;
import com.valvovik.sye.syeClient.video.ISyeVideoTrack;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Forwards Sye player events to the playback listener proxy and the playback event bus.
 */
@ThreadSafe
public class SyeEventForwarder implements IStateChangeListener, IVideoTrackListener, IAudioTrackListener,
                                          ITeardownListener, IErrorListener, IEgressInfoListener {
    // All possible resolutions
    private VideoResolution[] mResolutions = null;
    /**
     * Set only in onTimeToFirstFrame and never cleared. Before it is set, Loading reports initial
     * loading and egress monitoring may start; after it, Stalled, Error and AIS report unexpected
     * buffering instead.
     */
    private boolean mHasStarted = false;
    /**
     * True from an unexpected buffer start until the next Playing state. Repeated Stalled, Error
     * or AIS states therefore report one buffer start, and Playing reports one matching buffer
     * end.
     */
    private boolean mInterrupted = false;

    /**
     * Volatile because onEgressContact writes it and the task running on the executor reads it.
     */
    private volatile boolean mHasContactedEgress = false;
    /**
     * Holds the pending egress check so that teardown and contactless Error or AIS states can
     * cancel it; it stays null until onEgressAllocated schedules the check.
     */
    private volatile ScheduledFuture<?> mEgressCheckFuture = null;
    /**
     * Started by the first allocation and not stopped here, so its running state keeps later
     * allocations from scheduling a second check; its elapsed time is logged on contact.
     */
    private Stopwatch mEgressContactingStopwatch = Stopwatch.createUnstarted(Tickers.androidTicker());

    private final PlaybackListenerProxy mPlaybackListenerProxy;
    private final PlaybackEventTransport mPlaybackEventBus;
    private final SyeTimelineHolder mTimelineHolder;
    private final SyeCdnSelector mSyeCdnSelector;
    private final ScheduledExecutorService mExecutor;
    private final SyeConfig mConfig;
    private final PlaybackMediaEventReporters mReporters;

    public SyeEventForwarder(@Nonnull final PlaybackListenerProxy playbackListenerProxy,
                             @Nonnull final PlaybackEventTransport eventTransport,
                             @Nonnull final SyeTimelineHolder timelineHolder,
                             @Nonnull final SyeCdnSelector syeCdnSelector,
                             @Nonnull final ScheduledExecutorService executor,
                             @Nonnull final SyeConfig config,
                             @Nonnull final PlaybackMediaEventReporters reporters) {
        // Every dependency is required; a null argument fails construction with a
        // NullPointerException naming that argument.
        mPlaybackListenerProxy = Preconditions.checkNotNull(playbackListenerProxy, "playbackListenerProxy");
        mPlaybackEventBus = Preconditions.checkNotNull(eventTransport, "eventTransport");
        mTimelineHolder = Preconditions.checkNotNull(timelineHolder, "timelineHolder");
        mSyeCdnSelector = Preconditions.checkNotNull(syeCdnSelector, "syeCdnSelector");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mConfig = Preconditions.checkNotNull(config, "config");
        mReporters = Preconditions.checkNotNull(reporters, "reporters");
    }

    // audio track change
    @Override
    public void onAudioTrackChange(ISyeAudioTrack oldTrack, ISyeAudioTrack newTrack) {
        // The timeline holder returns a pending seek target if one is set, otherwise the player's
        // position, or 0 before any timeline update.
        final long currentPlaybackTimeMillis = mTimelineHolder.getCurrentPosUtcMillis();
        // the audio format is always reported as stereo
        mPlaybackListenerProxy.onAudioQualityChanged(newTrack.getBitrate(), AudioFormat.STEREO,
                                                     new PlaybackEventContext(currentPlaybackTimeMillis));

        final TimeSpan position = TimeSpan.fromMilliseconds(currentPlaybackTimeMillis);
        // The new track's language is used for both track-id arguments of the event, alongside the
        // URL set id of the CDN currently selected.
        final String audioTrackId = newTrack.getLanguage();
        mReporters.getAloysiusInteractionReporter().reportAudioTrackChange();
        mPlaybackEventBus.postEvent(
                new AudioTrackChangeEvent(position, audioTrackId,
                                          mSyeCdnSelector.getCdn().getUrlSetId(), audioTrackId));
    }

    // audio track list
    @Override
    public void onAudioTracks(List<ISyeAudioTrack> syeAudioTrackList) {
    }

    // We don't block the setup thread, but start monitoring Egress for failure from the supplied `executor`.
    @Override
    public void onEgressAllocated(final int syeEgressId) {
        // Only the first allocation before start schedules a check; later allocations see the
        // running stopwatch and do nothing. With a threshold of 3000 ms, for example, the task
        // runs 3 s after allocation and reports UDP blocked unless onEgressContact has run by
        // then.
        if (!mHasStarted && !mEgressContactingStopwatch.isRunning()) {
            mEgressContactingStopwatch.start();
            mEgressCheckFuture = mExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // When contact arrived in time the task does nothing; otherwise it posts the
                    // block event and reports a UDP-blocked error to the proxy.
                    if (!mHasContactedEgress) {
                        mPlaybackEventBus.postEvent(new SyeUDPBlockEvent());
                        mPlaybackListenerProxy.onError(SyeMediaErrorCodeExtra.UDP_BLOCKED);
                    }
                }
            }, mConfig.getEgressContactTimeThresholdMillis(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onEgressContact(int syeStreamId) {
        // we don't need to do further monitoring once we start streaming
        if (!mHasStarted) {
            // Contact after start is ignored, because the flag only matters to the pre-start check
            // and to Error or AIS handling.
            DLog.logf("Contacted Egress after %s ms", mEgressContactingStopwatch.elapsed(TimeUnit.MILLISECONDS));
            mHasContactedEgress = true;
        }
    }

    //player error
    @Override
    public void onError(SyePlayerError error, String errorMessage) {
        DLog.errorf("%s: %s", error, errorMessage);
        // Each player error goes first to the proxy, wrapped with its message, and then to the
        // event bus.
        mPlaybackListenerProxy.onError(new SyeMediaErrorCode(error, errorMessage));
        mPlaybackEventBus.postEvent(new SyeErrorEvent(error, errorMessage));
    }

    /**
     * Retry notices are dropped; nothing is reported until onError or a state change arrives.
     */
    @Override
    public void onErrorRetry(SyePlayerError error, String errorMessage, int secondsToRetry) {
        // no-op
    }

    //player state change: normal flow
    @Override
    public void onStateChange(SyePlayerState oldState, SyePlayerState newState) {
        DLog.logf("Sye playback state: moving from state %s to state %s", oldState, newState);
        // One position is read per state change and reused for every event it produces, so all of
        // those events share a timestamp.
        final long currentPlaybackTimeMillis = mTimelineHolder.getCurrentPosUtcMillis();
        TimeSpan timeStamp = TimeSpan.fromMilliseconds(currentPlaybackTimeMillis);
        switch (newState) {
            case Loading:
                // at the beginning when doing initial loading
                if (!mHasStarted) {
                    mPlaybackListenerProxy.onBufferStart(
                            PlaybackBufferEventType.INITIAL_LOADING,
                            new PlaybackEventContext(currentPlaybackTimeMillis),
                            null);
                }
                break;
            case Playing:
                //resume from error pause when buffering during playback
                if (mHasStarted) {
                    // Runs on every Playing state after start, whether or not a stall was
                    // reported. It reports resume, then, if a stall was reported, the end of the
                    // unexpected buffer.
                    mPlaybackListenerProxy.onResume(new PlaybackEventContext(currentPlaybackTimeMillis));
                    mPlaybackEventBus.postEvent(new ResumeEvent(timeStamp));
                    if (mInterrupted) {
                        mPlaybackListenerProxy.onBufferEnd(
                                PlaybackBufferEventType.UNEXPECTED,
                                new PlaybackEventContext(currentPlaybackTimeMillis));
                    }
                    // Cleared on every Playing state after start, so the next stall or error opens
                    // a new buffer.
                    mInterrupted = false;
                }

                // Only a move from Loading to Playing before the first-frame callback posts the
                // loaded event; Playing reached from another state before start posts nothing.
                if (!mHasStarted && (oldState == SyePlayerState.Loading)) {
                    mPlaybackEventBus.postEvent(new PlaybackLoadedEvent(timeStamp));
                }
                break;
            case Stopped:
                // Stopped is forwarded as a pause; stop is reported only from onTeardown.
                mPlaybackListenerProxy.onPause(new PlaybackEventContext(currentPlaybackTimeMillis));
                mPlaybackEventBus.postEvent(new PauseEvent(timeStamp));
                break;
            case Stalled:
                // Stalls before start are not reported, and the mInterrupted guard keeps a Stalled
                // that follows an Error or another Stalled from reporting a second buffer start.
                if (mHasStarted && !mInterrupted) {
                    mPlaybackListenerProxy.onBufferStart(
                            PlaybackBufferEventType.UNEXPECTED,
                            new PlaybackEventContext(currentPlaybackTimeMillis),
                            null);
                    mPlaybackEventBus.postEvent(new BufferStartEvent(timeStamp, false, null));
                    mInterrupted = true;
                }
                break;

            case Error:
            case AIS:
                // We can only assume UDP is blocked if we have no contact with Egress and are in Error state.
                if (!mHasContactedEgress) {
                    // Reading the volatile field once into a local ensures the null check and the
                    // cancel act on the same future; cancel(false) lets a check that is already
                    // running finish.
                    final ScheduledFuture<?> egressCheck = mEgressCheckFuture;
                    if (egressCheck != null) {
                        egressCheck.cancel(false);
                    }
                    // UDP blocked is reported at once instead of waiting for the timer, and again
                    // on each Error or AIS state while no contact has been made.
                    mPlaybackEventBus.postEvent(new SyeUDPBlockEvent());
                    mPlaybackListenerProxy.onError(SyeMediaErrorCodeExtra.UDP_BLOCKED);
                }

                // This follows the same buffer-start rule as Stalled, applied after the UDP check
                // above.
                if (mHasStarted && !mInterrupted) {
                    mPlaybackListenerProxy.onBufferStart(
                            PlaybackBufferEventType.UNEXPECTED,
                            new PlaybackEventContext(currentPlaybackTimeMillis),
                            null);
                    mPlaybackEventBus.postEvent(new BufferStartEvent(timeStamp, false, null));
                    mInterrupted = true;
                }

                break;
            default:
                break;
        }
    }

    //player finish clean-up
    @Override
    public void onTeardown() {
        final long currentPlaybackTimeMillis = mTimelineHolder.getCurrentPosUtcMillis();
        // Cancelling first keeps the timed check from reporting UDP blocked after the stop and
        // terminate calls below.
        final ScheduledFuture<?> egressCheck = mEgressCheckFuture;
        if (egressCheck != null) {
            egressCheck.cancel(false);
        }
        // Order is stop to the proxy, then the stop event, then terminated, all at the same
        // position.
        mPlaybackListenerProxy.onStop(new PlaybackEventContext(currentPlaybackTimeMillis));
        TimeSpan timestamp = TimeSpan.fromMilliseconds(currentPlaybackTimeMillis);
        mPlaybackEventBus.postEvent(new PlaybackStopEvent(timestamp));
        mPlaybackListenerProxy.onTerminated();
    }

    //player pre-roll done
    @Override
    public void onTimeToFirstFrame(int inSeconds, int warnings) {
        // Only the first call runs the start sequence: prepared, start, end of the initial-loading
        // buffer, started, then the start event. Later calls only log a restart.
        if (!mHasStarted) {
            mHasStarted = true;
            final long currentPlaybackTimeMillis = mTimelineHolder.getCurrentPosUtcMillis();
            TimeSpan timestamp = TimeSpan.fromMilliseconds(currentPlaybackTimeMillis);
            mPlaybackListenerProxy.onPrepared(PlaybackDataSource.STREAMING);
            mPlaybackListenerProxy.onStart(new PlaybackEventContext(currentPlaybackTimeMillis));
            mPlaybackListenerProxy.onBufferEnd(
                    PlaybackBufferEventType.INITIAL_LOADING,
                    new PlaybackEventContext(currentPlaybackTimeMillis));
            mPlaybackListenerProxy.onStarted(PlaybackDataSource.STREAMING);
            mPlaybackEventBus.postEvent(new SyePlaybackStartEvent(timestamp));
            DLog.logf("Started sye player");
        } else {
            DLog.logf("Sye player restarted");
        }
    }

    // video track change
    @Override
    public void onVideoTrackChange(ISyeVideoTrack oldTrack, ISyeVideoTrack newTrack) {
        // must have been set by onVideoTracks beforehand
        Preconditions.checkState(mResolutions != null && mResolutions.length > 0,
                "mResolutions must be set before this state");

        final long currentPlaybackTimeMillis = mTimelineHolder.getCurrentPosUtcMillis();
        // The new track's resolution is passed together with the full array collected by
        // onVideoTracks.
        mPlaybackListenerProxy.onVideoQualityChanged(newTrack.getBitrate(),
                                                     new VideoResolution(newTrack.getWidth(), newTrack.getHeight()),
                                                     mResolutions,
                                                     new PlaybackEventContext(currentPlaybackTimeMillis));
    }


    // video track list
    @Override
    public void onVideoTracks(List<ISyeVideoTrack> syeVideoTrackList) {
        // An empty list leaves any earlier resolutions in place, so a later track change still
        // passes the check in onVideoTrackChange.
        if (syeVideoTrackList.isEmpty()) {
            DLog.warnf("ignore updating video resolutions as videoTracks is empty");
            return;
        }

        // The set drops tracks whose resolutions are equal under VideoResolution's equality, and
        // the array order follows the hash set rather than the track list.
        final Set<VideoResolution> resolutions = Sets.newHashSet();
        for (int i = 0; i < syeVideoTrackList.size(); ++i) {
            final ISyeVideoTrack track = syeVideoTrackList.get(i);
            resolutions.add(new VideoResolution(track.getWidth(), track.getHeight()));
        }
        // Initialize it once and use it for track change
        this.mResolutions = resolutions.toArray(new VideoResolution[resolutions.size()]);
    }
}
