package com.amazon.asxr.positano.live;

import com.amazon.avod.liveschedule.ScheduleItem;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * Code which wants to be notified when a schedule item changes should implement this interface
 * and pass it to the {@link CheckForScheduleItem} constructor.
 */
public interface ScheduleItemListener {
    /**
     * Callback method invoked when schedule item changes in the {@link CheckForScheduleItem}
     *
     * @param previousItem The previous item in the ScheduleItem, if any.
     * @param newItem      The current item in the ScheduleItem, if any.
     */
    void onScheduleItemChanged(@Nonnull final Optional<ScheduleItem> previousItem, @Nonnull final Optional<ScheduleItem> newItem);
}
