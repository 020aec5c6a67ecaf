/*
 * Task that decides whether the main player's prepared signal is forwarded now. It reads the start
 * time from the session's video specification and the ad plan from the context. It then asks its
 * own break selector for the next break from that time. It calls the lifecycle handler's
 * onPrepared with the context's data source unless a pre-roll is queued.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.util.DLog;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Calls onPrepared once the main player is prepared, unless a non-empty pre-roll break at time zero will play
 * first; then {@link AdPlayerTriggeredOnPrepared} calls it instead.
 */
public class MainPlayerTriggeredOnPrepared extends SimpleTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;
    private final AdBreakSelector mBreakSelector = new AdBreakSelector();

    public MainPlayerTriggeredOnPrepared(@Nonnull EventBus eventBus,
                                         @Nonnull ExceptionCallback exceptionCallback,
                                         @Nonnull PlaybackSessionResources playbackSessionResources,
                                         @Nonnull PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    /**
     * True only when playback starts at zero and the next break from that start begins at zero and holds clips.
     */
    private boolean hasPreloadedPreroll() {
        // Throws NullPointerException when no video specification is set, so this task must run
        // after the specification is in the context.
        final TimeSpan startTime = checkNotNull(mPlaybackSessionContext.getVideoSpec(), "VideoSpec").getStartTime();
        final AdBreak adBreak = mBreakSelector.selectNextBreak(mPlaybackSessionContext.getAdPlan(), startTime);

        // Start 0 s with a break at 0 s holding two clips gives true. Start 30 s, no break, a
        // break at 5 s, or a break at 0 s with no clips each give false, and onPrepared is then
        // called by this task.
        if (startTime.isZero() && adBreak != null && adBreak.getStartTime().equals(TimeSpan.ZERO)) {
            return !adBreak.getClips().isEmpty();
        }
        return false;
    }

    @Override
    protected void execute() throws MediaException {
        if (!hasPreloadedPreroll()) {
            DLog.logf("MainPlayerTriggeredOnPrepared, no pre-roll plays first - calling onPrepared");
            mPlaybackSessionResources.getVideoPlayerLifecyleEventHandler().onPrepared(mPlaybackSessionContext.getDataSource());
        }
    }
}
