package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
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
 * Monitors primary content and triggers an adbreak if time is within a breaks range.
 */
@Deprecated
class MonitoringPrimaryState extends AdEnabledPlaybackState {

    private TimelineMonitoringTask mMonitoringTask;
    private volatile int mMonitoringGeneration;
    private final TimelineMonitor mTimelineMonitor;
    private final AdBreakSelector mBreakSelector;
    private final LiveAdTrackingManager mLiveAdTrackingManager;


    public MonitoringPrimaryState(final AdPlaybackStateMachineContext context,
                                  final TimelineMonitor timelineMonitor,
                                  final AdBreakSelector breakSelector,
                                  @Nonnull final LiveAdTrackingManager liveAdTrackingManager
    ) {
        super(AdEnabledPlayerStateType.MONITORING_FOR_AD_BREAK, context);
        mTimelineMonitor = timelineMonitor;
        mBreakSelector = breakSelector;
        mLiveAdTrackingManager = Preconditions.checkNotNull(liveAdTrackingManager, "liveAdTrackingManager");
    }

    /**
     * If no break follows startPoint, nothing is scheduled, but aggressive caching below still
     * runs with a null current break.
     */
    private void setNextBreak(final TimeSpan startPoint) {
        
        final AdBreak nextBreak = mBreakSelector.selectNextBreak(getContext().getPlan(), startPoint);
        final int generation = ++mMonitoringGeneration;
        final VideoPlayer videoPlayer = getContext().getPrimaryPlayer();

        if (nextBreak != null) {
            // Persistent caching is decided by the context for each ad position type, and the
            // preload is passed the player's position at scheduling time.
            nextBreak.preload(TimeSpan.fromMilliseconds(getContext().getPrimaryPlayer().getCurrentPosition()), getContext().shouldStoreInPersistentCache(nextBreak.getAdPositionType()), getConsumptionId());

            // Schedule an event to trigger a break when the interrupt position is reached.
            mMonitoringTask = new TimelineMonitoringTask(new Runnable() {

                @Override
                public void run() {
                    if (generation != mMonitoringGeneration) {
                        return;
                    }
                    // This records the position at the moment the task runs, which is not
                    // necessarily the break's scheduled start time.
                    nextBreak.setAdTriggeredTimeStamp(TimeSpan.fromMilliseconds(videoPlayer.getCurrentPosition()));
                    doTrigger(new AdBreakTrigger(nextBreak));
                    DLog.devf("Monitoring State triggering adBreak from position = %d", videoPlayer.getCurrentPosition());
                }
            }, nextBreak.getStartTime());

            mTimelineMonitor.scheduleTask(getContext().getPrimaryPlayer(), mMonitoringTask);
        }
        // This branch is independent of whether a next break was found.
        if (getContext().getAdsConfig().isMidRollAggressiveCachingEnabled()) {
            aggressivelyLoadAllMidRolls(nextBreak, startPoint, getContext());
        }
    }

    /**
     * Attempts to read ALL midrolls that start after the provided timespan, and store them into cache.
     *
     * @param currentBreak the current ad break in play, or null. Will not be preloaded here.
     * @param startPoint the timespan position after which we should go for all midrolls
     * @param context the context to load all the midrolls into
     */
    @VisibleForTesting
    public void aggressivelyLoadAllMidRolls(@Nullable final AdBreak currentBreak, @Nonnull final TimeSpan startPoint, @Nonnull final AdPlaybackStateMachineContext context) {
        Preconditions.checkNotNull(context, "context");
        for (AdBreak nextBreak : context.getPlan().getBreaks()) {
            // Ignore the current, playing break
            if (nextBreak.equals(currentBreak)) {
                continue;
            }
            // Ignore breaks which are in the past
            if (nextBreak.getStartTime().greaterThan(startPoint)) {
                // These preloads are never persisted, whatever the break's position type, unlike
                // the next-break preload in setNextBreak.
                nextBreak.preload(TimeSpan.fromMilliseconds(context.getPrimaryPlayer().getCurrentPosition()), false /* Don't persist in cache */, getConsumptionId());
            }
        }
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> transition) {
        // Monitoring starts from the player's current position, in milliseconds, at the moment
        // this state is entered.
        setNextBreak(TimeSpan.fromMilliseconds(getContext().getPrimaryPlayer().getCurrentPosition()));
        // init() here is paired with deInit() in exit().
        mLiveAdTrackingManager.init();
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> transition) {
        mMonitoringGeneration++;
        mLiveAdTrackingManager.deInit();
    }
}
