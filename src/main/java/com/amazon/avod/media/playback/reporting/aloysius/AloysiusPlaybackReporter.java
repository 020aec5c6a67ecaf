/*
 * Turns playback, ad, buffering, seek and content-download events from up to three event buses
 * into PlaybackMediaEvent records and adds them to a MediaEventQueue. The produce() method also
 * adds periodic Update records when it is polled. The expected order is: construct, call
 * initialize() to register the handlers, then call initializeVideoPlayback() to supply the players
 * and complete the latch that every handler and event build checks. A shared state tracker decides
 * when a context-switch event goes out between main and ad content. Stored dropped-frame totals
 * turn the players' cumulative counters into per-event deltas, and the consumption id provider
 * remembers which actions were logged per id so ReadyToWatch goes out once per id.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdClipVideoPlayerSetEvent;
import com.amazon.avod.media.ads.AdClipVideoPlayerUnsetEvent;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.support.Buffer;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.event.playback.AdPlaybackCompletedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPausedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPlayingEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackStartedEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AloysiusPlaybackReporter turns playback and ad playback events into Aloysius playback media events
 * and adds them to the media event queue.
 */
public class AloysiusPlaybackReporter implements AloysiusPlaybackReporterInterface, MediaEventProducer {
    /**
     * Started and completed inside initializeVideoPlayback; handlers, createMediaEvent and
     * reportPlaybackExit check it before using the players, and produce only emits once it reports
     * initialized.
     */
    @Nonnull
    private InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Read only for live streams, where it supplies the livehead (the end of the live time window)
     * of every event.
     */
    @Nullable
    private PlaybackExperienceController mPlaybackExperienceController;
    /**
     * Main content player, assigned in initializeVideoPlayback; createMediaEvent requires it to be
     * non-null even when building ad events.
     */
    @Nullable
    private VideoPlayer mVideoPlayer;
    /**
     * Ad player announced by the ad clip set event and cleared by the matching unset event; when
     * non-null, produce reports ad updates instead of main updates.
     */
    @Nullable
    private VideoPlayer mCurrentAdVideoPlayer;

    /**
     * When true, the main playhead is the player's UTC position, event timestamps are ignored for
     * the playhead, and a livehead is added to each event.
     */
    private boolean mIsLive;

    /**
     * Copied into every event built after setClientId is called; events built before that carry a
     * null client id.
     */
    private String mClientId;
    @Nonnull
    protected final MediaEventQueue mMediaEventQueue;
    @Nonnull
    protected final ConsumptionIdProvider mConsumptionIdProvider;

    private final ContentManagementEventBus mEventBus;
    private final PlaybackEventTransport mEventTransport;
    @Nullable
    private final AdEventTransport mAdEventTransport;

    /**
     * Last cumulative dropped-frame count read from the main player; createMediaEvent subtracts it
     * to report only the frames dropped since the previous main event.
     */
    private int mPrimaryTotalDroppedFrames = 0;
    /**
     * Same baseline for the ad player, kept apart from the main baseline so switching between
     * players does not mix the two counters.
     */
    private int mAdTotalDroppedFrames = 0;

    /**
     * Set by PlaybackStartEvent and cleared by reportPlaybackExit; while false the main playhead
     * is forced to 0 and produce emits no main Update events.
     */
    protected boolean mPlaybackStarted;
    /**
     * Each handler reads the tracker's current state before calling trigger, because trigger moves
     * the tracker to its next state.
     */
    protected AloysiusPlaybackStateTracker mAloysiusPlaybackStateTracker;

    public AloysiusPlaybackReporter(@Nonnull final MediaEventQueue mediaEventQueue,
            @Nullable final ContentManagementEventBus eventBus,
            @Nullable final PlaybackEventTransport eventTransport,
            @Nullable final AdEventTransport adbreakEventTransport,
            @Nonnull final ConsumptionIdProvider consumptionIdProvider,
            @Nonnull final AloysiusPlaybackStateTracker playbackStateTracker) {
        // Delegates with playback marked as not yet started.
        this(mediaEventQueue, eventBus, eventTransport, adbreakEventTransport,
                consumptionIdProvider, false, playbackStateTracker);
    }

    public AloysiusPlaybackReporter(@Nonnull final MediaEventQueue mediaEventQueue,
            @Nullable final ContentManagementEventBus eventBus,
            @Nullable final PlaybackEventTransport eventTransport,
            @Nullable final AdEventTransport adbreakEventTransport,
            @Nonnull final ConsumptionIdProvider consumptionIdProvider,
            boolean isPlaybackStarted,
            @Nonnull final AloysiusPlaybackStateTracker playbackStateTracker) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mConsumptionIdProvider = Preconditions.checkNotNull(consumptionIdProvider, "consumptionIdProvider");
        // The bus and both transports may be null; initialize and terminate skip any that are.
        mEventBus = eventBus;
        mEventTransport = eventTransport;
        mAdEventTransport = adbreakEventTransport;
        mPlaybackStarted = isPlaybackStarted;
        mAloysiusPlaybackStateTracker = Preconditions.checkNotNull(playbackStateTracker, "stateTracker");
    }

    /**
     * For AdBreak it returns the ad player's position, or 0 when no ad player is set. For Feature
     * it returns 0 until playback has started, then the main player's UTC position for live or its
     * plain position otherwise. The main player must be set even for the ad case.
     */
    private long getPlayheadFromPlayerInMillis(final PlaybackMediaEvent.ContentContext contentContext) {
        long playhead = 0;
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(mVideoPlayer, "mVideoPlayer");

        switch (contentContext) {
            case AdBreak:
                // set playhead to a value only if not null
                if (mCurrentAdVideoPlayer != null) {
                    playhead = mCurrentAdVideoPlayer.getCurrentPosition();
                } else {
                    playhead = 0L;
                }
                break;
            default:
                if (mPlaybackStarted) {
                    playhead = (mIsLive ? mVideoPlayer.getCurrentPositionUTC()  : mVideoPlayer.getCurrentPosition());
                } else {
                    playhead = 0L;
                }
        }
        return playhead;
    }

    /**
     * Builds one event from the current player state. The playhead comes from the player for live
     * streams; otherwise it comes from the event timestamp when present (a 12.5 s timestamp gives
     * 12500) and falls back to the player. Dropped frames, frame rate and buffers come from the ad
     * player's statistics only for AdBreak with an ad player set; otherwise they come from the
     * main player's.
     */
    @VisibleForTesting
    protected PlaybackMediaEvent createMediaEvent(final PlaybackMediaEvent.Action action, final PlaybackMediaEvent.ContentContext contentContext, final Optional<TimeSpan> eventTimeStamp) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(mVideoPlayer, "mVideoPlayer");

        final PlaybackMediaEvent.Builder mediaEventBuilder = new PlaybackMediaEvent.Builder();
        final long playhead;
        if (mIsLive) {
            playhead = getPlayheadFromPlayerInMillis(contentContext);
            Preconditions.checkNotNull(mPlaybackExperienceController, "mPlaybackExperienceController");
            // Livehead is set only for live streams; otherwise it stays null and the NON_NULL rule
            // on the field leaves it out of serialized output.
            mediaEventBuilder.livehead(mPlaybackExperienceController.getLiveTimeWindowEndMillis());
        } else {
            playhead = eventTimeStamp.isPresent() ? eventTimeStamp.get().getTotalMilliseconds() : getPlayheadFromPlayerInMillis(contentContext);
        }

        // Records the action name against the current consumption id; the ReadyToWatch handlers
        // later ask the provider whether that name was already logged for the id.
        mConsumptionIdProvider.eventLoggedForId(mConsumptionIdProvider.getConsumptionId(), action.name());

        mediaEventBuilder.action(action)
                .playhead(playhead)
                .consumptionId(mConsumptionIdProvider.getConsumptionId())
                .contentContext(contentContext);

        if (mClientId != null) {
            mediaEventBuilder.clientId(mClientId);
        }

        PlayerStatistics playerStatistics;

        // An AdBreak event with no ad player set falls through to the else branch, so it uses
        // main-player statistics and the main dropped-frame baseline.
        if(PlaybackMediaEvent.ContentContext.AdBreak.equals(contentContext) && mCurrentAdVideoPlayer != null) {
            try {
                playerStatistics = mCurrentAdVideoPlayer.getPlayerStatistics();
            }catch (IllegalStateException e) {
                // A player that throws IllegalStateException still yields an event, built from the
                // empty statistics.
                DLog.exceptionf(e, "Exception caught when creating Aloysius playback media event.");
                playerStatistics = PlayerStatistics.EMPTY_PLAYER_STATS;
            }

            RendererPerformanceData rendererPerformanceData = playerStatistics.getRendererPerformanceData();
            final int currentDroppedFrames = rendererPerformanceData.getTotalRenderDropNum();

            // A lower count than the stored total means the counter restarted, which happens when
            // a new ad player is set; in that case the new ad player's own count is reported
            // instead of a difference.
            if(currentDroppedFrames < mAdTotalDroppedFrames) {
                mediaEventBuilder.droppedFrames(Math.max(0, currentDroppedFrames));
            } else {
                // Example: with a stored total of 40, a reading of 52 reports 12 and stores 52; a
                // new ad player then reading 5 reports 5 and stores 5.
                mediaEventBuilder.droppedFrames(Math.max(0, currentDroppedFrames - mAdTotalDroppedFrames));
            }
            // The stored total is clamped at 0, so a negative counter reading cannot push later
            // deltas above the real count.
            mAdTotalDroppedFrames = Math.max(0, currentDroppedFrames);
            mediaEventBuilder.averageFrameRate(rendererPerformanceData.getAverageFramesPerSecond());
            mediaEventBuilder.frontBuffer(playerStatistics.getFrontBuffers());
            mediaEventBuilder.backBuffer(playerStatistics.getBackBuffer());
            mediaEventBuilder.rendererBuffer(rendererPerformanceData.getRendererBuffers());
        } else {
            try {
                playerStatistics = mVideoPlayer.getPlayerStatistics();
            } catch (IllegalStateException e) {
                DLog.exceptionf(e, "Exception caught when creating Aloysius playback media event.");
                playerStatistics = PlayerStatistics.EMPTY_PLAYER_STATS;
            }

            RendererPerformanceData rendererPerformanceData = playerStatistics.getRendererPerformanceData();
            final int currentDroppedFrames = rendererPerformanceData.getTotalRenderDropNum();
            // Unlike the ad branch there is no restart case: with a baseline of 30, a reading of
            // 45 reports 15, while a reading of 10 reports 0 and lowers the baseline to 10.
            mediaEventBuilder.droppedFrames(Math.max(0, currentDroppedFrames - mPrimaryTotalDroppedFrames));
            mPrimaryTotalDroppedFrames = Math.max(0, currentDroppedFrames);
            // The builder rejects a negative or NaN frame rate with IllegalArgumentException,
            // which would escape the calling handler.
            mediaEventBuilder.averageFrameRate(rendererPerformanceData.getAverageFramesPerSecond());
            mediaEventBuilder.frontBuffer(playerStatistics.getFrontBuffers());
            mediaEventBuilder.backBuffer(playerStatistics.getBackBuffer());
            mediaEventBuilder.rendererBuffer(rendererPerformanceData.getRendererBuffers());
        }

        return mediaEventBuilder.build();
    }

    /**
     * Replaces any earlier ad player without touching the ad dropped-frame baseline; a lower count
     * from the new player is caught by the restart case in createMediaEvent.
     */
    @Subscribe
    public void handleAdClipVideoPlayerSet(final AdClipVideoPlayerSetEvent adClipVideoPlayerSetEvent) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            mCurrentAdVideoPlayer = adClipVideoPlayerSetEvent.getVideoPlayer();
        }
    }

    @Subscribe
    public void handleAdClipVideoPlayerUnset(final AdClipVideoPlayerUnsetEvent adClipVideoPlayerUnsetEvent) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            // Compares by identity, so an unset event for an older ad player arriving after a
            // newer one was set leaves the newer player in place.
            if (mCurrentAdVideoPlayer == adClipVideoPlayerUnsetEvent.getVideoPlayer()) {
                if (mCurrentAdVideoPlayer != null) {
                    mCurrentAdVideoPlayer = null;
                }
            }
        }
    }

    /**
     * Sends a Context event into AdBreak only when the tracker leaves MainPlaying and reports a
     * move to the ad player; other ad starts only advance the tracker.
     */
    @Subscribe
    public void handleAdPlaybackStartedEvent(final AdPlaybackStartedEvent adPlaybackStartedEvent) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            final AloysiusPlaybackStateTracker.PlaybackState playerCurrentState = mAloysiusPlaybackStateTracker.getPlayerCurrentState();
            final AloysiusPlaybackStateTracker.TransitioningTo transitiongTo =
                    mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.AdBegin);

            if (transitiongTo == AloysiusPlaybackStateTracker.TransitioningTo.AdPlayer &&
                    playerCurrentState == AloysiusPlaybackStateTracker.PlaybackState.MainPlaying) {
                // No timestamp is given, so a non-live playhead comes from the ad player, or is 0
                // if none is set yet.
                mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Context, PlaybackMediaEvent.ContentContext.AdBreak, Optional.<TimeSpan>absent()));
                DLog.devf("PlaybackEvent : sending context switch event for ad begin");
            }
        }
    }

    /**
     * Treated as a main pause in the tracker. A Stop is queued whatever the prior state, unlike
     * handleSeekStart, which sends Stop only from MainPlaying.
     */
    @Subscribe
    public void handleBufferStartEvent(final BufferStartEvent bufferStartEvent) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainPause);

            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.Feature, Optional.of(bufferStartEvent.getEventTimeStamp())));
            DLog.devf("PlaybackEvent : BufferStartEvent sending stop for Main");
        }
    }

    /**
     * Only audio and video fragments update the consumption id, taken from the session id in the
     * fragment's content URL.
     */
    @Subscribe
    public void handleFragmentDownloadedEvent(final ContentEventFragmentDownloaded contentEventFragmentDownloaded) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            FragmentInformationHolder fragmentInformationHolder = contentEventFragmentDownloaded.getFragmentInformationHolder();
            if (fragmentInformationHolder.isVideo() || fragmentInformationHolder.isAudio()) {
                final String sessionId = fragmentInformationHolder.getContentUrl().getSessionId();
                mConsumptionIdProvider.setConsumptionId(sessionId);
            }
        }
    }

    /**
     * Events without a content URL leave the consumption id unchanged.
     */
    @Subscribe
    public void handleNewContentDownloadedEvent(final NewContentDownloadedEvent contentDownloadedEvent) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            if (contentDownloadedEvent.getContentUrl() != null) {
                final String sessionId = contentDownloadedEvent.getContentUrl().getSessionId();
                mConsumptionIdProvider.setConsumptionId(sessionId);
            }
        }
    }

    @Subscribe
    public void handlePauseEvent(final PauseEvent pauseEvent) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainPause);

            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.Feature, Optional.of(pauseEvent.getEventTimeStamp())));
            DLog.devf("PlaybackEvent : PauseEvent sending stop for Main");
        }
    }

    /**
     * Ad completion queues an AdBreak Stop without triggering the state tracker.
     */
    @Subscribe
    public void handlePlaybackCompletedEvent(final AdPlaybackCompletedEvent adPlaybackCompletedEvent) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.AdBreak, Optional.<TimeSpan>absent()));
        }
    }

    /**
     * Ad ReadyToWatch goes out only if no ReadyToWatch was logged for the current id. The ad and
     * main handlers share that check, so whichever loads first for an id suppresses the other.
     */
    @Subscribe
    public void handlePlaybackLoadedEvent(final AdPlaybackLoadedEvent adPlaybackLoadedEvent) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            if (!mConsumptionIdProvider.hasLoggedEventForId(mConsumptionIdProvider.getConsumptionId(),
                    PlaybackMediaEvent.Action.ReadyToWatch.name())) {
                mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.ReadyToWatch, PlaybackMediaEvent.ContentContext.AdBreak, Optional.<TimeSpan>absent()));
            }
        }
    }

    /**
     * The consumption id from the event is stored before the duplicate check, so both the check
     * and the event use the new id.
     */
    @Subscribe
    public void handlePlaybackLoadedEvent(final PlaybackLoadedEvent playbackLoadedEvent) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            mConsumptionIdProvider.setConsumptionId(playbackLoadedEvent.getConsumptionId());
            if (!mConsumptionIdProvider.hasLoggedEventForId(mConsumptionIdProvider.getConsumptionId(),
                    PlaybackMediaEvent.Action.ReadyToWatch.name())) {
                mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.ReadyToWatch, PlaybackMediaEvent.ContentContext.Feature, Optional.of(playbackLoadedEvent.getEventTimeStamp())));
            }
        }
    }

    /**
     * Ad pause queues an AdBreak Stop without triggering the state tracker.
     */
    @Subscribe
    public void handlePlaybackPausedEvent(final AdPlaybackPausedEvent adPlaybackPausedEvent) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.AdBreak, Optional.<TimeSpan>absent()));
            DLog.devf("PlaybackEvent : Pause sending Main PlaybackStopEvent");
        }
    }

    /**
     * Ad playing queues an AdBreak Start without triggering the state tracker.
     */
    @Subscribe
    public void handlePlaybackPlayingEvent(final AdPlaybackPlayingEvent adPlaybackPlayingEvent) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Start, PlaybackMediaEvent.ContentContext.AdBreak, Optional.<TimeSpan>absent()));
        }
    }

    @Subscribe
    public void handlePlaybackStartEvent(final PlaybackStartEvent playbackStartedEvent) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            // Set before any event is built so the main playhead is no longer forced to 0 for
            // these and later events.
            mPlaybackStarted = true;

            final AloysiusPlaybackStateTracker.PlaybackState playerCurrentState = mAloysiusPlaybackStateTracker.getPlayerCurrentState();
            final AloysiusPlaybackStateTracker.TransitioningTo transitiongTo =
                    mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainStart);

            // Coming back from AdPlaying, a Feature Context event is queued ahead of the Start so
            // the receiver sees the switch before playback resumes.
            if (transitiongTo == AloysiusPlaybackStateTracker.TransitioningTo.MainPlayer &&
                    playerCurrentState == AloysiusPlaybackStateTracker.PlaybackState.AdPlaying) {
                mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Context, PlaybackMediaEvent.ContentContext.Feature, Optional.of(playbackStartedEvent.getEventTimeStamp())));
                DLog.devf("PlaybackEvent : sending switch event during switch");
            }

            DLog.devf("PlaybackEvent : Start sending Main PlaybackStartEvent");
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Start, PlaybackMediaEvent.ContentContext.Feature, Optional.of(playbackStartedEvent.getEventTimeStamp())));
        }
    }

    @Subscribe
    public void handleResumeEvent(final ResumeEvent resumeEvent) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            DLog.devf("PlaybackEvent : ResumeEvent received");
            // The state before the trigger decides the output: from AdPlaying both Context and
            // Start are queued, from any other state except MainPlaying only Start, and from
            // MainPlaying nothing.
            final AloysiusPlaybackStateTracker.PlaybackState playerCurrentState = mAloysiusPlaybackStateTracker.getPlayerCurrentState();
            mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainResume);

            if (playerCurrentState == AloysiusPlaybackStateTracker.PlaybackState.AdPlaying) {
                mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Context, PlaybackMediaEvent.ContentContext.Feature, Optional.of(resumeEvent.getEventTimeStamp())));
                DLog.devf("PlaybackEvent : ResumeEvent sending context switch to main from ad");
            }

            if (playerCurrentState != AloysiusPlaybackStateTracker.PlaybackState.MainPlaying) {
                mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Start, PlaybackMediaEvent.ContentContext.Feature, Optional.of(resumeEvent.getEventTimeStamp())));
                DLog.devf("PlaybackEvent : ResumeEvent sending main player start event");
            }
        }
    }

    /**
     * Stop is sent only when main content was playing, so a seek during a pause or buffering does
     * not add a second Stop.
     */
    @Subscribe
    public void handleSeekStart(final SeekStartEvent seekStartEvent) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            final AloysiusPlaybackStateTracker.PlaybackState playerCurrentState = mAloysiusPlaybackStateTracker.getPlayerCurrentState();
            mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainPause);

            if (playerCurrentState == AloysiusPlaybackStateTracker.PlaybackState.MainPlaying) {
                mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.Feature,
                        Optional.of(seekStartEvent.getEventTimeStamp())));

            }
        }
    }

    /**
     * Registers this object on each non-null bus or transport; terminate removes the same
     * registrations.
     */
    @Override
    public void initialize() {
        synchronized (this) {
            if (mEventBus != null) {
                mEventBus.registerEventBusHandler(this);
            }
            if (mEventTransport != null) {
                mEventTransport.registerEventBusHandler(this);
            }
            if (mAdEventTransport != null) {
                mAdEventTransport.registerEventBusHandler(this);
            }
        }
    }

    // supplies the player dependencies after construction and completes initialization
    public void initializeVideoPlayback(
            @Nonnull final VideoPlayer videoPlayer,
            @Nullable final PlaybackExperienceController playbackExperienceController,
            final boolean isLive) {
        // Live playback needs the controller because createMediaEvent reads the live window end
        // for every live event; checkState throws IllegalStateException otherwise.
        Preconditions.checkState((playbackExperienceController != null || !isLive), "playbackExperienceController must be nonnull for live streams");
        // The fields are assigned between start and complete, so they are in place once the latch
        // reports initialized.
        mInitializationLatch.start(30L, TimeUnit.SECONDS);
        mVideoPlayer = Preconditions.checkNotNull(videoPlayer, "videoPlayer");
        mPlaybackExperienceController = playbackExperienceController;
        mIsLive = isLive;
        mInitializationLatch.complete();
    }

    /**
     * Queues an update event for the ad player if one is set, otherwise for the main player once playback has started.
     */
    @Override
    public void produce() {
        synchronized (this) {
            // Calls made before initializeVideoPlayback completes return without queuing anything.
            if (mInitializationLatch.isInitialized()) {
                        if (mCurrentAdVideoPlayer != null) {
                            mMediaEventQueue.add(createMediaEvent(
                                    PlaybackMediaEvent.Action.Update,
                                    PlaybackMediaEvent.ContentContext.AdBreak,
                                    Optional.<TimeSpan>absent()));
                        } else {
                            // A main Update is queued only after playback has started and a
                            // consumption id is known.
                            if (mPlaybackStarted && mConsumptionIdProvider.getConsumptionId() != null) {
                                mMediaEventQueue.add(createMediaEvent(
                                    PlaybackMediaEvent.Action.Update,
                                PlaybackMediaEvent.ContentContext.Feature,
                                        Optional.<TimeSpan>absent()));
                            }
                        }
            }
        }
    }

    /**
     * Reports leaving main playback. The started flag is cleared first, so with an absent
     * timestamp a non-live Exit carries playhead 0. No Exit is sent if the tracker was still
     * Uninitialized, meaning main playback never began.
     */
    public void reportPlaybackExit(@Nonnull final Optional<com.amazon.avod.media.TimeSpan> eventTimeStamp) {
        synchronized (this) {
            Preconditions.checkNotNull(eventTimeStamp, "eventTimeStamp");
            mInitializationLatch.checkInitialized();
            mPlaybackStarted = false;

            final AloysiusPlaybackStateTracker.PlaybackState playerCurrentState = mAloysiusPlaybackStateTracker.getPlayerCurrentState();
            mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainStop);

            if (playerCurrentState != AloysiusPlaybackStateTracker.PlaybackState.Uninitialized) {
                mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Exit, PlaybackMediaEvent.ContentContext.Feature, eventTimeStamp));
                DLog.devf("PlaybackEvent : sending exit for Main");
            }
        }
    }

    /**
     * Not synchronized; the id is picked up by events built after this call.
     */
    public void setClientId(@Nonnull final String clientId) {
        mClientId = Preconditions.checkNotNull(clientId, "clientId");
    }

    /**
     * Unregisters from each non-null bus or transport registered in initialize.
     */
    @Override
    public void terminate() {
        synchronized (this) {
            if (mEventBus != null) {
                mEventBus.unregisterEventBusHandler(this);
            }
            if (mEventTransport != null) {
                mEventTransport.unregisterEventBusHandler(this);
            }
            if (mAdEventTransport != null) {
                mAdEventTransport.unregisterEventBusHandler(this);
            }
        }
    }

    @VisibleForTesting
    protected static class PlaybackMediaEvent implements MediaEvent {

        /**
         * Action names double as the keys that createMediaEvent logs with the consumption id
         * provider.
         */
        enum Action {
            ReadyToWatch, Open, Start, Stop, Context, Update, Exit,
        }

        enum ContentContext {
            Feature, AdBreak,
        }

        /**
         * Groups the front, back and renderer buffer lists. Its constructor rejects null, so
         * building an event without setting all three buffer lists on the Builder throws
         * NullPointerException.
         */
        @VisibleForTesting
        static class Buffers {
            private final List<Buffer> mFront;
            private final List<Buffer> mBack;
            private final List<Buffer> mRenderer;

            private Buffers(@Nonnull final List<Buffer> front,
                            @Nonnull final List<Buffer> back,
                            @Nonnull final List<Buffer> renderer) {
                mFront = Preconditions.checkNotNull(front, "front");
                mBack = Preconditions.checkNotNull(back, "back");
                mRenderer = Preconditions.checkNotNull(renderer, "renderer");
            }

            @Nullable
            public List<Buffer> getBack() {
                return mBack;
            }

            @Nonnull
            public List<Buffer> getFront() {
                return mFront;
            }

            @Nonnull
            public List<Buffer> getRenderer() {
                return mRenderer;
            }
        }

        private final Action mAction;
        private final long mPlayhead;
        /**
         * Boxed so that non-live events carry null and are left out of serialized output.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private final Long mLivehead;
        private final String mConsumptionId;
        private final ContentContext mContentContext;
        private final Buffers mBuffers;
        private final int mDroppedFrames;
        private final double mAverageFrameRate;
        private final String mClientId;

        /**
         * Copies every builder field; changing the builder afterwards does not change this event's
         * scalar fields.
         */
        private PlaybackMediaEvent(@Nonnull final Builder builder) {
            mAction = Preconditions.checkNotNull(builder, "builder").mAction;
            mPlayhead = builder.mPlayhead;
            mLivehead = builder.mLivehead;
            mConsumptionId = builder.mConsumptionId;
            mContentContext = builder.mContentContext;
            mBuffers = new Buffers(builder.mFrontBuffers, builder.mBackBuffers, builder.mRendererBuffers);
            mDroppedFrames = builder.mDroppedFrames;
            mAverageFrameRate = builder.mAverageFrameRate;
            mClientId = builder.mClientId;
        }

        @Nonnull
        public Action getAction() {
            return mAction;
        }

        public double getAverageFrameRate() {
            return  mAverageFrameRate;
        }

        @Nonnull
        public Buffers getBuffers() {
            return mBuffers;
        }

        @Nullable
        public String getClientId() {
            return mClientId;
        }

        @Nullable
        public String getConsumptionId() {
            return mConsumptionId;
        }

        @Nullable
        public ContentContext getContentContext() {
            return mContentContext;
        }

        public int getDroppedFrames() {
            return mDroppedFrames;
        }

        @Nullable
        public Long getLivehead() {
            return mLivehead;
        }

        @Override
        public MediaEvent.MediaEventType getMediaEventType() {
            return MediaEventType.Playback;
        }

        public long getPlayhead() {
            return  mPlayhead;
        }

        /**
         * Fields left unset keep Java defaults: playhead, dropped frames and frame rate are 0, and
         * livehead, client id and consumption id are null. Action and content context are checked
         * only when their setters are called.
         */
        protected static class Builder {

            private Action mAction;
            private double mAverageFrameRate;
            private List<Buffer> mBackBuffers;
            private String mClientId;
            private String mConsumptionId;
            private ContentContext mContentContext;
            private int mDroppedFrames;
            private List<Buffer> mFrontBuffers;
            private Long mLivehead;
            private long mPlayhead;
            private List<Buffer> mRendererBuffers;

            public Builder action(@Nonnull final Action action) {
                mAction = Preconditions.checkNotNull(action, "action type");
                return this;
            }

            /**
             * checkArgument throws IllegalArgumentException for a negative value, and also for NaN
             * since NaN fails the comparison.
             */
            public Builder averageFrameRate(@Nonnegative final double averageFrameRate) {
                Preconditions.checkArgument(averageFrameRate >= 0, "averageFrameRate must be non negative");
                mAverageFrameRate = averageFrameRate;
                return this;
            }

            protected Builder backBuffer(@Nonnull final List<Buffer> buffers) {
                mBackBuffers = Preconditions.checkNotNull(buffers, "back buffers");
                return this;
            }

            public PlaybackMediaEvent build() {
                return new PlaybackMediaEvent(this);
            }

            public Builder clientId(@Nullable final String clientId) {
                mClientId = clientId;
                return this;
            }

            public Builder consumptionId(@Nullable final String consumptionId) {
                mConsumptionId = consumptionId;
                return this;
            }

            public Builder contentContext(@Nonnull final ContentContext contentContext) {
                mContentContext = Preconditions.checkNotNull(contentContext, "contentContext");
                return this;
            }

            /**
             * createMediaEvent clamps deltas with Math.max before calling this, so its values
             * always pass the check.
             */
            public Builder droppedFrames(@Nonnegative final int droppedFrames) {
                Preconditions.checkArgument(droppedFrames >= 0, "droppedFrames must be non negative");
                mDroppedFrames = droppedFrames;
                return this;
            }

            protected Builder frontBuffer(@Nonnull final List<Buffer> buffers) {
                mFrontBuffers = Preconditions.checkNotNull(buffers, "front buffers");
                return this;
            }

            /**
             * Boxed into the Long field; a negative live window end is rejected here with
             * IllegalArgumentException.
             */
            public Builder livehead(@Nonnegative final long livehead) {
                Preconditions.checkArgument(livehead >= 0, "livehead must be non negative");
                mLivehead = livehead;
                return this;
            }

            /**
             * A negative position from the player or a negative event timestamp fails this check
             * and aborts the event build.
             */
            public Builder playhead(@Nonnegative final long playhead) {
                Preconditions.checkArgument(playhead >= 0, "playhead must be non negative");
                mPlayhead = playhead;
                return this;
            }

            protected Builder rendererBuffer(@Nonnull final List<Buffer> buffers) {
                mRendererBuffers = Preconditions.checkNotNull(buffers, "renderer buffers");
                return this;
            }
        }
    }
}
