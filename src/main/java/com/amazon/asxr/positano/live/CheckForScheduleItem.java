/*
 * Each call to run looks up which schedule item covers the player's current UTC position and tells
 * the listener when that item changes. onNewSchedule swaps in a schedule that may come from
 * another thread, so it sits in a volatile field; run does nothing until one has arrived. The
 * first run with a schedule always reports a change from absent to the found item, even when none
 * is found. Later runs report only when the Optional differs from the last one seen. mCurrentItem
 * has no synchronization, so run calls must come from one thread at a time.
 */
package com.amazon.asxr.positano.live;

import com.amazon.avod.liveschedule.ChannelScheduleModel;
import com.amazon.avod.liveschedule.ScheduleItem;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Class to continually determine whether or not we've entered into a new schedule item
 */
public class CheckForScheduleItem implements Runnable, StreamRefresher.ScheduleRefreshListener {
    private final ScheduleItemListener mScheduleItemListener;
    private final VideoPlayer mVideoPlayer;

    /**
     * null means no check has run yet, which differs from absent, meaning no item was found at
     * that position.
     */
    private Optional<ScheduleItem> mCurrentItem = null;
    private volatile ChannelScheduleModel mCurrentSchedule;

    public CheckForScheduleItem(@Nonnull final ScheduleItemListener scheduleItemListener, @Nonnull final VideoPlayer videoPlayer) {
        mScheduleItemListener = Objects.requireNonNull(scheduleItemListener);
        mVideoPlayer = Objects.requireNonNull(videoPlayer);
    }

    /**
     * Notify our schedule listeners
     *
     * @param previousItem The previous item in the ScheduleItem, if any.
     * @param newItem      The current item in the ScheduleItem, if any.
     */
    private void broadcastListeners(@Nonnull final Optional<ScheduleItem> previousItem, @Nonnull final Optional<ScheduleItem> newItem) {
        mScheduleItemListener.onScheduleItemChanged(previousItem, newItem);
    }

    @Override
    public void onNewSchedule(@Nonnull final ChannelScheduleModel newChannelSchedule) {
        Objects.requireNonNull(newChannelSchedule);
        DLog.logf("Received new channel schedule for id %s", newChannelSchedule.getChannelId().orNull());
        // Takes effect on the next run; mCurrentItem is kept, so a new schedule that yields the
        // same item at the current position fires no callback.
        mCurrentSchedule = newChannelSchedule;
    }

    @Override
    public void run() {
        if (mCurrentSchedule != null) {
            final Optional<ScheduleItem> newItem = mCurrentSchedule.getScheduleItemAt(mVideoPlayer.getCurrentPositionUTC());

            // First check: for example, a position with no item still sends (absent, absent) to
            // the listener.
            if (mCurrentItem == null) {
                DLog.logf("Starting playback, first schedule item received %s", newItem.orNull());
                broadcastListeners(Optional.absent(), newItem);
                mCurrentItem = newItem;
            } else if (!mCurrentItem.equals(newItem)) {
                DLog.logf("Ending current schedule item %s", mCurrentItem.orNull());
                DLog.logf("Beginning new schedule item %s", newItem.orNull());
                // mCurrentItem is no longer the item we are consuming
                broadcastListeners(mCurrentItem, newItem);
                // Stored after broadcasting, so the listener receives the old item as
                // previousItem.
                mCurrentItem = newItem;
            }
        }
    }
}
