/*
 * Holds one live channel's optional id, optional display name and immutable list of schedule
 * items, and answers which item covers a given timecode. Each getScheduleItemAt call scans the
 * whole list.
 */
package com.amazon.avod.liveschedule;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data Model for Live Channel Schedule. A {@code ChannelSchedule} holds the entire list of {@link ScheduleItem}s. The model will select all
 * titles to be returned for a given playback position.
 */
public class ChannelScheduleModel {

    public final Optional<String> mChannelId;
    public final Optional<String> mChannelName;

    public final ImmutableList<ScheduleItem> mScheduledItems;

    /**
     * Package-private, so other classes get instances from the parser in this package or from
     * newEmptyChannelModel. Every argument must be non-null, and missing data is an absent
     * Optional.
     */
    ChannelScheduleModel(@Nonnull final Optional<String> channelId,
                         @Nonnull final Optional<String> channelName,
                         @Nonnull final ImmutableList<ScheduleItem> scheduledItems) {
        mChannelId = Preconditions.checkNotNull(channelId, "channelId");
        mChannelName = Preconditions.checkNotNull(channelName, "channelName");
        mScheduledItems = Preconditions.checkNotNull(scheduledItems, "scheduledItems");
    }

    /**
     * Construct an empty channel model - mainly used to populate the cache on errors.
     */
    public static ChannelScheduleModel newEmptyChannelModel(@Nullable final String channelId) {
        // A null channelId becomes absent, and with an empty list getScheduleItemAt returns absent
        // for every timecode.
        return new ChannelScheduleModel(Optional.fromNullable(channelId),
                                        Optional.<String>absent(),
                                        ImmutableList.<ScheduleItem>of());
    }

    public Optional<String> getChannelId() {
        return mChannelId;
    }

    public Optional<String> getChannelName() {
        return mChannelName;
    }

    /**
     * Each item covers the half-open range [start, end) in epoch milliseconds: for an item from
     * 1000 to 2000, timecode 1999 matches but 2000 does not.
     */
    public Optional<ScheduleItem> getScheduleItemAt(final long pivotTimecode) {
        final FluentIterable<ScheduleItem> matches = FluentIterable.from(mScheduledItems)
                .filter(new Predicate<ScheduleItem>() {
                    @Override
                    public boolean apply(@Nonnull final ScheduleItem input) {
                        return Range.closedOpen(input.getStartTime().getTime(), input.getEndTime().getTime()).contains(pivotTimecode);
                    }
                });

        // The filtered view is lazy, so size() and last() each walk the list. Overlaps only raise
        // a weak-mode report, after which the later item in list order wins. No match yields
        // absent.
        Preconditions2.checkStateWeakly(matches.size() < 2,
                                        "Timecode %s falls within multiple schedule items, taking last timecode",
                                        pivotTimecode);

        return matches.last();
    }

    public ImmutableList<ScheduleItem> getScheduledItems() {
        return mScheduledItems;
    }
}
