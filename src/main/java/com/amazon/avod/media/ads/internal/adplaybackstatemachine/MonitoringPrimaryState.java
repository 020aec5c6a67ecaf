package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
import com.amazon.avod.media.ads.internal.state.AdBreakTrigger;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerStateType;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents a state for monitoring whether a new {@link AdBreak} needs to be played
 * during primary content playback
 */
class MonitoringPrimaryState extends AdEnabledPlaybackState {

    private final TimelineMonitor mTimelineMonitor;
    private final AdBreakSelector  mBreakSelector;
    private TimelineMonitoringTask mMonitoringTask;
    private volatile Runnable mMonitoringRunnable;
    private final LiveAdTrackingManager mLiveAdTrackingManager;

    /**
     * Constructor method
     * @param context {@link AdPlaybackStateMachineContext} object
     * @param timelineMonitor {@link TimelineMonitor} object
     * @param breakSelector {@link AdBreakSelector} selector used to get an {@link AdBreak}
     * @param liveAdTrackingManager {@link LiveAdTrackingManager} used while this state is active
     */
     public MonitoringPrimaryState(final AdPlaybackStateMachineContext context,
                                   final TimelineMonitor timelineMonitor,
                                   final AdBreakSelector breakSelector,
                                   @Nonnull final LiveAdTrackingManager liveAdTrackingManager) {
        super(AdEnabledPlayerStateType.MONITORING_FOR_AD_BREAK, context);
        mTimelineMonitor = timelineMonitor;
        mBreakSelector = breakSelector;
        // Only this dependency is null-checked, because enter and exit always call it.
        mLiveAdTrackingManager = Preconditions.checkNotNull(liveAdTrackingManager, "liveAdTrackingManager");
    }

    /**
     * Automatically start monitoring for the next AdBreak that needs preloading (aka cached).
     * If no break needs preloading then no monitoring task is scheduled.
     *
     * @param playbackPosition current playback position
     */
    private void setNextBreak(final TimeSpan playbackPosition) {
        // Returns null when no break remains after the position; then no task is scheduled.
        final AdBreak nextBreak = mBreakSelector.selectNextBreak(getContext().getPlan(),
                playbackPosition);

        // Only monitor for breaks that could potentially need to be preloaded...
        // This also ensures that this state will only receive mid-rolls and post-rolls.
        if (nextBreak != null && nextBreak.getAdPositionType() != AdPositionType.PRE_ROLL) {
            // Pre-roll breaks are neither preloaded nor monitored here, so this state only
            // triggers mid-rolls and post-rolls.
            final VideoPlayer videoPlayer = getContext().getVideoPlayerProxy();

            // Start warming up the cache for the next AdBreak.
            nextBreak.preload(TimeSpan.fromMilliseconds(videoPlayer.getCurrentPosition()),
                    getContext().shouldStoreInPersistentCache(nextBreak.getAdPositionType()),
                    getConsumptionId()
            );
            // The task fires at the break's start time. It records the player position at firing,
            // which can be later than the start time, before sending the trigger.
            mMonitoringRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mMonitoringRunnable != this) {
                        return;
                    }
                    nextBreak.setAdTriggeredTimeStamp(TimeSpan.fromMilliseconds(videoPlayer.getCurrentPosition()));
                    doTrigger(new AdBreakTrigger(nextBreak));
                    DLog.devf("Monitoring State triggering adBreak from position = %d",
                            videoPlayer.getCurrentPosition());
                }
            };
            mMonitoringTask = new TimelineMonitoringTask(mMonitoringRunnable, nextBreak.getStartTime());

            // The field is replaced on every enter, so it holds only the task for the most recent
            // next break.
            mTimelineMonitor.scheduleTask(videoPlayer, mMonitoringTask);
        }

        // Check if mid roll aggressive caching is enabled or not
        if (getContext().getAdsConfig().isMidRollAggressiveCachingEnabled()) {
            // Kick off pre-loading for all the midrolls
            aggressivelyLoadAllMidRolls(nextBreak, playbackPosition, getContext());
        }
    }

    /**
     * This method helps to preloads (caches) all midroll AdBreaks.
     *
     * @param nextBreak {@link AdBreak} to be skipped from being aggressively preloaded.
     * @param playbackPosition current playback position.
     * @param context {@link AdPlaybackStateMachineContext}
     */
    @VisibleForTesting
    public void aggressivelyLoadAllMidRolls(@Nullable final AdBreak nextBreak,
                                             @Nonnull final TimeSpan playbackPosition,
                                             @Nonnull final AdPlaybackStateMachineContext context) {

        // nextBreak is excluded because it was already preloaded with its own persistent-cache
        // choice. When nextBreak is null, every later break is preloaded. There is no
        // position-type filter, so post-rolls after the position are loaded too.
        for (final AdBreak adBreak: context.getPlan().getBreaks()) {
            // For each midroll other than the "nextBreak" and ignore the breaks which are before the current position trigger a preloading
            if (nextBreak != adBreak && adBreak.getStartTime().greaterThan(playbackPosition)) {
                // These breaks are never stored in the persistent cache, unlike nextBreak.
                adBreak.preload(
                        TimeSpan.fromMilliseconds(context.getPrimaryPlayer().getCurrentPosition()),
                        false,
                        getConsumptionId()
                );
            }
        }
    }

    /**
     * @param trigger Trigger that is activating this state
     *
     * Callback method when this state gets active
     */
    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        // Setup the next AdBreak to be monitored...
        setNextBreak(TimeSpan.fromMilliseconds(getContext().getVideoPlayerProxy().getCurrentPosition()));


        // Initialize the Live Ad Tracking manager.
        // Start tracking the live ad beacons.
        mLiveAdTrackingManager.init();

    }

    /**
     * deInit pairs with the init call in enter, so tracking runs only while this state is active.
     */
    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        // A task scheduled during this activation must not trigger once the state is left.
        mMonitoringRunnable = null;
        mMonitoringTask = null;

        // De-initialize the Live Ad Tracking Manager when the state is exited.
        mLiveAdTrackingManager.deInit();
    }

}
