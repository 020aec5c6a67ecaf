/*
 * Turns a wire-format channel schedule into a ChannelScheduleModel, using an optional lookback in
 * seconds and an optional linear parental-control response. parse builds one
 * ScheduleItemTransformer per call and maps every scheduled entry through it, and entries the
 * transformer rejects come back as null and are dropped. Each kept entry gets cover art from its
 * title, its start and end times, the lookback as its DVR window and, when a matching
 * time-restricted program is found in the restriction response, a PIN restriction. The decoration
 * transformer is created lazily and reused for all entries handled by one ScheduleItemTransformer.
 */
package com.amazon.avod.liveschedule;

import com.amazon.atv.parentalcontrols.GetLinearRestrictionsResponse;
import com.amazon.atv.parentalcontrols.RestrictedProgram;
import com.amazon.atv.parentalcontrols.RestrictionReason;
import com.amazon.atv.schedule.ChannelSchedule;
import com.amazon.atv.schedule.ChannelScheduleEntry;
import com.amazon.atv.schedule.ScheduleTime;
import com.amazon.atv.schedule.TimeZone;
import com.amazon.atv.title.Title;
import com.amazon.atv.title.v1.TitleV1;
import com.amazon.avod.contentrestriction.Restrictions;
import com.amazon.avod.contentrestriction.RestrictionsBuilder;
import com.amazon.avod.core.ContentRestrictionDataModel;
import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.constants.RestrictionType;
import com.amazon.avod.servicetypes.transformers.coverarttitlemodel.TitleDecorationTransformer;
import com.amazon.avod.servicetypes.transformers.discovery.TransformException;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parses {@link ChannelSchedule}s into {@link ChannelScheduleModel}s.
 */
public class ChannelScheduleParser {
    /**
     * An absent schedule yields an empty list rather than an error. Lists.transform is a lazy
     * view, so the transformer runs once per entry while copyOf iterates the filtered view, and
     * the notNull filter drops the entries that apply rejected.
     */
    private <T extends ChannelScheduleEntry> ImmutableList<ScheduleItem> getTransformedSchedule(final Optional<ImmutableList<T>> scheduledItems,
            @Nonnull final ScheduleItemTransformer transformer) {
        if (!scheduledItems.isPresent()) {
            return ImmutableList.of();
        }

        final List<ScheduleItem> transformedSchedule = Lists.transform(scheduledItems.get(), transformer);
        return ImmutableList.copyOf(Iterables.filter(transformedSchedule, Predicates.notNull()));
    }


    /**
     * @param wireType The {@link ChannelSchedule} to parse.
     *
     * @return The {@link ChannelScheduleModel} for the given {@link ChannelSchedule}.
     */
    @Nonnull
    public ChannelScheduleModel parse(@Nonnull final ChannelSchedule wireType,
                                      @Nonnull final Optional<Long> lookbackSec,
                                      @Nonnull final Optional<GetLinearRestrictionsResponse> getLinearRestrictionsResponseOptional) {
        Preconditions.checkNotNull(wireType, "wireType");
        Preconditions.checkNotNull(lookbackSec, "lookbackSec");
        // The restriction optional is not checked here, but the transformer constructor rejects
        // null. The lookback becomes each item's DVR window.
        final ScheduleItemTransformer scheduleItemTransformer = new ScheduleItemTransformer(lookbackSec, getLinearRestrictionsResponseOptional);
        final ImmutableList<ScheduleItem> scheduledItems = getTransformedSchedule(wireType.scheduled, scheduleItemTransformer);
        return new ChannelScheduleModel(wireType.channelID, wireType.channelName, scheduledItems);
    }

    @VisibleForTesting
    static class ScheduleItemTransformer implements Function<ChannelScheduleEntry, ScheduleItem> {

        private final Optional<Long> mLookbackSeconds;
        private final Supplier<TitleDecorationTransformer> mTitleDecorationTransformerSupplier;
        private final Optional<GetLinearRestrictionsResponse> mGetLinearRestrictionsResponseOptional;

        /**
         * Suppliers.memoize means a TitleDecorationTransformer is built only when the first
         * present title is decorated. That one instance then serves every later entry of this
         * transformer.
         */
        ScheduleItemTransformer(@Nonnull final Optional<Long> lookbackSec,
                                @Nonnull final Optional<GetLinearRestrictionsResponse> getLinearRestrictionsResponseOptional) {
            this(lookbackSec, getLinearRestrictionsResponseOptional, Suppliers.memoize(new TitleDecorationTransformerSupplier()));
        }

        /**
         * Lets tests supply their own decoration transformer. All three arguments must be
         * non-null.
         */
        @VisibleForTesting
        ScheduleItemTransformer(@Nonnull final Optional<Long> lookbackSec,
                                @Nonnull final Optional<GetLinearRestrictionsResponse> getLinearRestrictionsResponseOptional,
                                @Nonnull final Supplier<TitleDecorationTransformer> titleDecorationTransformerSupplier) {
            mLookbackSeconds = Preconditions.checkNotNull(lookbackSec, "lookbackSec");
            mTitleDecorationTransformerSupplier = Preconditions.checkNotNull(titleDecorationTransformerSupplier,
                    "titleDecorationTransformerSupplier");
            mGetLinearRestrictionsResponseOptional = Preconditions.checkNotNull(getLinearRestrictionsResponseOptional,
                    "getLinearRestrictionsResponseOptional");

        }

        /**
         * Determines if the two times are close enough to be in the acceptable presentation range
         */
        private boolean fuzzyTimeMatch(@Nonnull final ChannelScheduleEntry entry,
                                       @Nonnull final RestrictedProgram restrictedProgram) {
            // A missing schedule start or program start counts as a match, so only the restriction
            // reason and the title identifiers then decide whether a program applies.
            if (!entry.time.isPresent() || !entry.time.get().startTime.isPresent() || restrictedProgram.startTime == null) {
                // If either start time could not be determined, we just assume that we have the time match here.
                return true;
            }

            // Check to see if this is in an acceptable presentation range start times
            // to ensure we get the correct pin indication for this title/presentation
            // We do this by qualifying the match if the difference between the start times are very close.
            long scheduleMillis = entry.time.get().startTime.get().getTime();
            // The program start is compared directly with Date.getTime(), so both values are
            // treated as epoch milliseconds.
            long programMillis = restrictedProgram.startTime;
            final long maxTimeDifferenceMillis = 1000000L;

            // The comparison is strict: starts 600,000 ms apart match, while starts exactly
            // 1,000,000 ms apart do not.
            return (Math.abs(scheduleMillis - programMillis) < maxTimeDifferenceMillis);
        }

        private Optional<CoverArtTitleModel> getCoverArtTitleModel(final Optional<Title> titleV1Optional) {
            if (!titleV1Optional.isPresent()) {
                return Optional.absent();
            }

            try {
                // Only a TransformException is caught: it is logged as a warning and the method
                // falls through to absent. The entry still becomes a schedule item, just without
                // cover art.
                final TitleV1 titleV1 = (TitleV1) titleV1Optional.get();
                final Optional<CoverArtTitleModel> coverArtTitleModelOptional = Optional.of(mTitleDecorationTransformerSupplier.get().transform(titleV1));
                return coverArtTitleModelOptional;
            } catch (final TransformException te) {
                DLog.warnf("Exception when parsing Title from response: %s", te.getMessage());
            }

            // If an exception has occurred, return an absent value
            return Optional.absent();
        }

        /**
         * Reads the customer PIN length from the response metadata and returns 0 when metadata,
         * customerPin or length is missing. It calls get() on the response unchecked, relying on
         * getRestrictions having already confirmed the response is present.
         */
        private int getPinLength() {
            if (mGetLinearRestrictionsResponseOptional.get().metadata.isPresent() && mGetLinearRestrictionsResponseOptional.get().metadata.get().customerPin.isPresent() && mGetLinearRestrictionsResponseOptional.get().metadata.get().customerPin.get().length.isPresent()) {
                return mGetLinearRestrictionsResponseOptional.get().metadata.get().customerPin.get().length.get().intValue();
            }
            // PIN length is 0 if no info is present in metadata
            return 0;
        }

        private Optional<Restrictions> getRestrictions(@Nonnull final ChannelScheduleEntry entry) {

            // No title id, no restriction response or no program list means no restriction is
            // attached.
            if (!entry.titleId.isPresent() || !mGetLinearRestrictionsResponseOptional.isPresent() || !mGetLinearRestrictionsResponseOptional.get().programs.isPresent()) {
                return Optional.absent();
            }

            final String titleId = entry.titleId.get();
            RestrictionType playbackRestriction = null;
            // Programs are checked in response order, and the first one that passes the time,
            // reason and identifier tests decides the result.
            for (RestrictedProgram restrictedProgram : mGetLinearRestrictionsResponseOptional.get().programs.get()) {

                // Skip this program if no time range matches
                if (!fuzzyTimeMatch(entry, restrictedProgram)) {
                    continue;
                }

                // Skip this program if it has no time-restricted rating restriction
                if (!restrictedProgram.restriction.isPresent() || !RestrictionReason.TIME_RESTRICTED_RATING.equals(
                        restrictedProgram.restriction.get().reason)) {
                    continue;
                }

                // If we find a title match, we can stop processing here
                if (!Iterators.contains(restrictedProgram.identifiers.iterator(), titleId)) {
                    continue;
                }

                // Reaching here means time, reason and identifiers all matched, the identifiers by
                // exact string equality. The break after this switch leaves the for loop, so an
                // unknown restriction type also ends the search and yields absent instead of
                // trying later programs.
                switch (restrictedProgram.restriction.get().type) {
                    case PIN_SETUP_REQUIRED:
                        playbackRestriction = RestrictionType.NEEDS_TIME_RESTRICTED_PIN_SETUP;
                        break;
                    case PIN_REQUIRED:
                        playbackRestriction = RestrictionType.NEEDS_TIME_RESTRICTED_PIN_ENTRY;
                        break;
                    default:
                        playbackRestriction = null; //Unknown restriction type
                        break;

                }
                break;
            }

            // Null here covers both the case of no matching program and the case of an
            // unrecognized restriction type.
            if (playbackRestriction == null) {
                return Optional.absent();
            }

            // Example: a matched PIN_REQUIRED program with a customer PIN length of 4 in the
            // metadata yields NEEDS_TIME_RESTRICTED_PIN_ENTRY with PIN length 4. Without that
            // metadata the length is 0.
            final RestrictionsBuilder restrictionsBuilder = new RestrictionsBuilder();
            restrictionsBuilder.setPlaybackRestriction(playbackRestriction);
            restrictionsBuilder.setPlaybackPinLength(getPinLength());
            return Optional.of(restrictionsBuilder.build());
        }

        @Nullable
        @Override
        public ScheduleItem apply(@Nonnull final ChannelScheduleEntry input) {
            // Cover art is derived before the time checks, so a title is decorated even for an
            // entry that is then rejected.
            final Optional<CoverArtTitleModel> coverArtTitleModelOptional = getCoverArtTitleModel(input.title);
            ScheduleItem scheduleItem = null;
            // Entries missing the time block, the start or the end return null and are filtered
            // out by getTransformedSchedule.
            if (input.time.isPresent() && input.time.get().startTime.isPresent() && input.time.get().endTime.isPresent()) {
                final ScheduleTime time = input.time.get();
                final TimeZone timezoneAlias = time.timezone.orNull();
                // Only an absent zone, GMT or UTC is accepted. Any other zone hits failWeakly, and
                // if that returns, the entry stays null and is dropped.
                if ((timezoneAlias == null) || (timezoneAlias == TimeZone.GMT)
                        || (timezoneAlias == TimeZone.UTC)) {
                    // The restriction model combines the title card with the result of
                    // getRestrictions, and mLookbackSeconds becomes the item's DVR window in
                    // seconds.
                    scheduleItem = new ScheduleItem(coverArtTitleModelOptional,
                            ContentRestrictionDataModel.newBuilder().buildFromTitleCard(input.title, getRestrictions(input)),
                            input.titleId,
                            time.startTime.get(),
                            time.endTime.get(),
                            mLookbackSeconds);
                } else {
                    // The time zone abbreviation can't be converted to UTC, so report it and skip this entry.
                    Preconditions2.failWeakly("shortened time zone returned by content schedule service. Unable to parse into UTC, so display time will be wrong");
                }
            }

            return scheduleItem;
        }
    }

    /**
     * Builds a new TitleDecorationTransformer on every get(). The memoizing wrapper in
     * ScheduleItemTransformer is what limits it to one per transformer.
     */
    private static class TitleDecorationTransformerSupplier implements Supplier<TitleDecorationTransformer> {
        @Override
        public TitleDecorationTransformer get() {
            return new TitleDecorationTransformer();
        }
    }
}
