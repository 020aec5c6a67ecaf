/*
 * Plays the context's current ad clip once it has been prepared. On entry it sends start and mute
 * tracking events and registers volume, playback-state, buffer and content listeners on the clip's
 * player. It then starts the player, reports clip quality to QoS, applies zoom and volume scaling,
 * and can poll the player position to post time-change events. An unprepared clip fires a
 * ClipErrorTrigger instead. mHasEnterExecuted ties enter to exit, so exit's cleanup runs only
 * after enter completed its prepared branch. mExecutor is shut down in that cleanup and replaced
 * on the next entry.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.DataRate;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.config.PlaybackZoomConfig;
import com.amazon.avod.media.framework.volume.VolumeChangeListener;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.playback.PlaybackContentEventListener;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.event.playback.TimeDataChangeEvent;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This state is used to represent a state where an ad clip is playing.
 * 
 */
public class PlayClipState extends AdEnabledPlaybackState {
    /**
     * Both values are in the TimeUnit.SECONDS passed to scheduleWithFixedDelay: the first poll
     * runs at once, then each later poll runs one second after the previous one ends.
     */
    private static final long INITIAL_DELAY = 0l;
    private static final long DEFAULT_INTERVAL = 1l;
    private final TimelineMonitor mTimelineMonitor;
    private final VolumeManager mVolumeManager;
    private final AdBreakBufferEventListener mBufferEventListener;
    private final AdsConfig mAdsConfig;
    private final PlaybackZoomLevel mPlaybackZoomLevel;
    private final PlaybackEventTransport mPlaybackEventTransport;

    /**
     * Not final because exit shuts this executor down and a shut-down executor rejects new tasks,
     * so enter swaps in a new one before scheduling again.
     */
    private ScheduledExecutorService mExecutor;

    /**
     * Set only at the end of enter's prepared branch and cleared by exit, so cleanup runs once per
     * successful entry and never after the error path.
     */
    @VisibleForTesting
    boolean mHasEnterExecuted;

    public PlayClipState(
            final AdPlaybackStateMachineContext context,
            final AdsConfig adsConfig,
            final TimelineMonitor timelineMonitor,
            final VolumeManager volumeManager,
            final PlaybackEventTransport playbackEventTransport) {
        // Supplies the production collaborators: a buffer listener built from the context and its
        // state machine, the configured zoom level and a fresh single-thread scheduler.
        this(context,
                adsConfig,
                timelineMonitor,
                volumeManager,
                new AdBreakBufferEventListener(context, AdsConfig.getInstance(), context.getStateMachine()),
                PlaybackZoomConfig.getInstance().getPlaybackZoomLevel(),
                playbackEventTransport,
                Executors.newSingleThreadScheduledExecutor());
    }

    @VisibleForTesting
    PlayClipState(final AdPlaybackStateMachineContext context,
            final AdsConfig adsConfig,
            final TimelineMonitor timelineMonitor,
            final VolumeManager volumeManager,
            final AdBreakBufferEventListener adBreakBufferEventListener,
            final PlaybackZoomLevel playbackZoomLevel,
            final PlaybackEventTransport playbackEventTransport,
            final ScheduledExecutorService executor) {
        super(AdEnabledPlayerStateType.PLAYING_AD, context);
        mTimelineMonitor = timelineMonitor;
        mVolumeManager = volumeManager;
        mBufferEventListener = adBreakBufferEventListener;
        mAdsConfig = adsConfig;
        mPlaybackZoomLevel = playbackZoomLevel;
        mPlaybackEventTransport = playbackEventTransport;
        mExecutor = executor;
    }

    private void scheduleTimeDataChangeEvent() {
        // Starts at -1 so the first poll always posts; later polls post only on change, e.g. a
        // player paused at 5000 posts 5000 once. The AtomicLong lets the lambda update the
        // captured value across runs.
        final AtomicLong lastCurrentTime = new AtomicLong(-1);
        Runnable runner = () -> {
            // The clip is looked up on every run, so the task follows whatever clip the context
            // reports at that moment.
            AdManagerBasedAdClip adClip = getContext().getCurrentAdClip();
            long currentTime = adClip.getPlayer().getCurrentPosition();

            if (currentTime != lastCurrentTime.get()) {
                mPlaybackEventTransport.postEvent(new TimeDataChangeEvent(currentTime));
                lastCurrentTime.set(currentTime);
            }
        };

        // The configured interval only decides whether polling happens; the period used here is
        // always DEFAULT_INTERVAL seconds.
        mExecutor.scheduleWithFixedDelay(runner, INITIAL_DELAY, DEFAULT_INTERVAL, TimeUnit.SECONDS);
    }

    @Override
    public void enter(Trigger<PlayerTriggerType> trigger) {
        // Find the current ad clip
        AdManagerBasedAdClip adClip = getContext().getCurrentAdClip();
        // Entering with no current clip throws NullPointerException before any events or listeners
        // are set up.
        Preconditions.checkNotNull(adClip);
        if (!adClip.isPrepared()) {
            DLog.warnf("Skipping ad due to entering PlayClipState while clip is not yet prepared");
            // The error path leaves mHasEnterExecuted false, so exit will not stop listeners or an
            // executor that were never started.
            doTrigger(new ClipErrorTrigger(adClip, AdError.FILE_NOT_AVAILABLE,
                    "Entered PlayClipState with the clip not prepared"));
        } else {
            adClip.sendStartEvent(getContext().getOfferType());
            adClip.scheduleTimelineEvents(mTimelineMonitor);
            // The volume listener reports only later changes, so a clip that starts at zero volume
            // needs its mute event sent here.
            if (this.mVolumeManager.getCurrentVolume() == 0) {
                adClip.sendMuteEvent(getContext().getOfferType());
            }
            this.mVolumeManager.startListening(mVolumeChangeListener);
            mBufferEventListener.onStartingClip();

            final VideoPlayer player = adClip.getPresentation().getPlayer();
            player.addListener(mStateEventListener);
            player.addListener(mBufferEventListener);
            player.addListener(mPlaybackContentEventListener);
            player.start();
            reportAdClipQualityToQos();

            if (player.getPlaybackExperienceController() != null) {
                // Zoom is skipped only when the config honors the scalable property and the media
                // file says it is not scalable; e.g. honor=true with isScalable=false skips it,
                // while a null isScalable always applies it.
                if (adClip.getSelectedMediaFile().isScalable() == null
                        || !mAdsConfig.getHonorAdScalableProperty()
                        || (mAdsConfig.getHonorAdScalableProperty() && adClip.getSelectedMediaFile().isScalable())) {
                    player.getPlaybackExperienceController().setZoomLevel(mPlaybackZoomLevel);
                }

                // Volume scaling applies whenever the player has an experience controller,
                // independent of the zoom decision.
                player.getPlaybackExperienceController().scaleVolume(mAdsConfig.getAdVolumeScaleFactor());
            }

            final TimeSpan interval = mAdsConfig.getTimeDataChangeEventSchedulerInterval();
            // A zero or negative configured interval turns polling off entirely.
            if (interval.getTotalSeconds() > 0) {
                if (mExecutor.isShutdown()) {
                    mExecutor = Executors.newSingleThreadScheduledExecutor();
                }
                scheduleTimeDataChangeEvent();
            }

            mHasEnterExecuted = true;
        }
    }

    @Override
    public void exit(Trigger<PlayerTriggerType> trigger) {
        // Sent for any skip trigger, even if enter took the error path, using whichever clip is
        // current at exit.
        if(trigger.getType() == AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP) {
            getContext().getCurrentAdClip().sendSkipClipEvent(getContext().getOfferType());
        }
        if (mHasEnterExecuted) {
            this.mVolumeManager.stopListening();
            mBufferEventListener.onEndingClip();
            mExecutor.shutdown();
            mHasEnterExecuted = false;
        }
    }

    @VisibleForTesting
    final VolumeChangeListener mVolumeChangeListener = new VolumeChangeListener() {
        @Override
        public void onVolumeChange(int oldVolume, int newVolume) {
            AdClip adClip = getContext().getCurrentAdClip();
            if (adClip != null) {
                // Only crossings of the minimum volume are reported: with a minimum of 0, going
                // from 0 to 3 sends unmute, 3 to 0 sends mute, and 3 to 5 sends nothing.
                if (oldVolume == mVolumeManager.getMinimumVolume() && newVolume != mVolumeManager.getMinimumVolume()) {
                    adClip.sendUnmuteEvent(getContext().getOfferType());
                }
                if (oldVolume != mVolumeManager.getMinimumVolume() && newVolume == mVolumeManager.getMinimumVolume()) {
                    adClip.sendMuteEvent(getContext().getOfferType());
                }
            }
        }
    };

    @VisibleForTesting
    final PlaybackStateEventListener mStateEventListener = new PlaybackStateEventListener() {
        @Override
        public void onStart(PlaybackEventContext context) {}

        @Override
        public void onStop(PlaybackEventContext context) {}

        @Override
        public void onPause(PlaybackEventContext context) {
            AdClip adClip = getContext().getCurrentAdClip();
            if (adClip != null) {
                adClip.sendPauseEvent(getContext().getOfferType());
            }
        }

        @Override
        public void onResume(PlaybackEventContext context) {
            AdClip adClip = getContext().getCurrentAdClip();
            if (adClip != null) {
                adClip.sendResumeEvent(getContext().getOfferType());
            }
        }

        @Override
        public void onSeekStart(TimeSpan toTime, PlaybackEventContext context) {}

        @Override
        public void onSeekEnd(PlaybackEventContext context) {}
    };

    private final PlaybackContentEventListener mPlaybackContentEventListener = new PlaybackContentEventListener() {
        @Override
        public void onContentMetadataAvailable(VideoResolution[] videoResolutions, double totalDuration) {}

        @Override
        public void onContentDownloaded() {
            DLog.devf("Ads file is downloaded, allow to download primary content");
            // Lifts the buffered-content restriction that PreparingClipState places on the primary
            // player for clips that were not preloaded.
            getContext().getPrimaryPlayer().getPlaybackExperienceController().setRestrictPlaybackToBufferedContent(false);
        }
    };

    @VisibleForTesting
    void reportAdClipQualityToQos() {
        AdManagerBasedAdClip adClip = getContext().getCurrentAdClip();

        VideoPresentation presentation = adClip.getPresentation();
        final VideoResolution videoResolution = presentation.getSpecification().getAttributes().getResolution();
        DataRate adBitrate = presentation.getSpecification().getAttributes().getBitrate();

        PlaybackEventReporter reporter = presentation.getReporter();
        String adResolution = adClip.getSelectedMediaFile().toString();
        String isDraper = getContext().getPlan().isDraper() ? "Draper" : "Non-Draper";
        AdSkipInfo skipInfo = adClip.getAdSkipInfo();
        // Skippable needs skip info whose minimum ad length does not exceed the clip duration in
        // milliseconds; e.g. a minimum of 5000 with a 30000 ms clip gives true.
        boolean isSkippable = (skipInfo != null)
                && (skipInfo.getMinAdLength() <= adClip.getDuration().getTotalMilliseconds());
        String msg = String.format("Skippable: %b, AdType: %s, MediaFile: %s", isSkippable, isDraper, adResolution);
        DLog.logf(msg);
        reporter.reportMetric(
                new MetricsBuilder()
                    .eventType(QOSEventName.Information.toString())
                    .eventSubtype("AdClipPlaybackInfo")
                    .clientWidth(videoResolution.getWidth())
                    .clientHeight(videoResolution.getHeight())
                    .adBitrate((int) adBitrate.getBitsPerSecond())
                    .note(msg));
    }
}
