/*
 * Caches the latest timeline info from the Sye player and serves it through the same timeline
 * interface. Before any update it returns defaults: position 0, live position 0, Live type and no
 * timeline. A seek position set by the caller overrides the current position until the next
 * timeline update clears it.
 */
package com.amazon.avod.playback.sye.listeners;

import com.valvovik.sye.syeClient.generated.enums.PlaybackType;
import com.valvovik.sye.syeClient.playerListeners.ITimelineListener;
import com.valvovik.sye.syeClient.timeshift.ISyeTimelineInfo;

public class SyeTimelineHolder implements ITimelineListener, ISyeTimelineInfo {

    private static final long INVALID_TIME = -1L;

    private ISyeTimelineInfo mTimeline;
    private long mSeekingPosUtcMillis = INVALID_TIME;

    @Override
    public long getCurrentPosUtcMillis() {
        // For example, after setSeekingPosUtcMillis(5000) this returns 5000 until onTimelineUpdate
        // resets the sentinel; after that it returns the player's own position.
        return mSeekingPosUtcMillis != INVALID_TIME
                ? mSeekingPosUtcMillis
                : (mTimeline == null) ? 0 : mTimeline.getCurrentPosUtcMillis();
    }

    @Override
    public long getLivePosUtcMillis() {
        return (mTimeline == null) ? 0 : mTimeline.getLivePosUtcMillis();
    }

    @Override
    public PlaybackType getPlaybackType() {
        return (mTimeline == null) ? PlaybackType.Live : mTimeline.getPlaybackType();
    }

    @Override
    public boolean getShowTimeline() {
        return (mTimeline == null) ? false : mTimeline.getShowTimeline();
    }

    @Override
    public void onTimelineUpdate(ISyeTimelineInfo syeTimelineInfo) {
        mTimeline = syeTimelineInfo;
        mSeekingPosUtcMillis = INVALID_TIME;
    }

    public void setSeekingPosUtcMillis(long seekPosUtcMillis) {
        mSeekingPosUtcMillis = seekPosUtcMillis;
    }


}
