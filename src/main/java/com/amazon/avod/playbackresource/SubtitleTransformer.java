/*
 * Converts the optional wire subtitle option list into Subtitle objects, and returns an empty list
 * when the list is absent. Options are first reduced to one per timed text track id, keeping the
 * first one seen. Each remaining option is then mapped by WireTypeToSubtitle, which returns null
 * when a required field is missing, and those nulls are filtered out. The isForced flag of the
 * call is copied onto every Subtitle it produces.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackresource.SubtitleUrlLanguageOption;
import com.amazon.avod.core.Subtitle;
import com.amazon.avod.util.DLog;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Transforms the subtitleUrls received in PlaybackResourcesResponse from the PlaybackResourcesService to
 * a list of com.amazon.avod.core.Subtitle objects.
 */
public class SubtitleTransformer {

    /**
     * Order of first appearance is kept: options with ids A, B, A and one with no id yield the
     * first A followed by B.
     */
    @Nonnull
    private ImmutableList<SubtitleUrlLanguageOption> getFilteredSubtitleUrlLanguageOptions(@Nonnull final ImmutableList<SubtitleUrlLanguageOption> subtitleUrlLanguageOptions) {
        // Keeps the first option for each timedTextTrackId; options without a timedTextTrackId are dropped.
        final List<SubtitleUrlLanguageOption> filteredSubtitleUrlLanguageOptions = new ArrayList<>();

        final HashSet<String> alreadyProcessedTimeTextTrackIds = new HashSet<>();
        for (final SubtitleUrlLanguageOption subtitleUrlLanguageOption : subtitleUrlLanguageOptions) {
            if (subtitleUrlLanguageOption.timedTextTrackId.isPresent()) {
                if (!alreadyProcessedTimeTextTrackIds.contains(
                        subtitleUrlLanguageOption.timedTextTrackId.get())) {
                    // The id is recorded when its first option is kept, so every later option with
                    // the same id takes the else branch and is only logged.
                    alreadyProcessedTimeTextTrackIds.add(subtitleUrlLanguageOption.timedTextTrackId.get());
                    filteredSubtitleUrlLanguageOptions.add(subtitleUrlLanguageOption);
                } else {
                    DLog.logf("Ignoring the redundant SubtitleUrlLanguageOption object with timedTextTrackingId: %s",
                            subtitleUrlLanguageOption.timedTextTrackId);
                }
            }
        }
        return ImmutableList.copyOf(filteredSubtitleUrlLanguageOptions);
    }

    @Nonnull
    public ImmutableList<Subtitle> transform(
            @Nonnull final Optional<ImmutableList<SubtitleUrlLanguageOption>> subtitleUrlLanguageOptions,
            final boolean isForced) {
        // Absent input and input whose options are all dropped both give an empty list, never
        // null.
        if (!subtitleUrlLanguageOptions.isPresent()) {
            return ImmutableList.of();
        } else {
            return FluentIterable.from(getFilteredSubtitleUrlLanguageOptions(subtitleUrlLanguageOptions.get()))
                    .transform(new WireTypeToSubtitle(isForced))
                    .filter(Predicates.<Subtitle>notNull())
                    .toList();
        }
    }

    /**
     * Maps one wire option to a Subtitle, stamping it with the forced flag given at construction.
     */
    private static class WireTypeToSubtitle implements Function<SubtitleUrlLanguageOption, Subtitle> {
        private final boolean mIsForced;

        public WireTypeToSubtitle(boolean isForced) {
            mIsForced = isForced;
        }

        @Nullable
        @Override
        public Subtitle apply(@Nonnull SubtitleUrlLanguageOption subtitleUrlLanguageOption) {
            Preconditions.checkNotNull(subtitleUrlLanguageOption, "item from ImmutableList should not be null");

            // Six fields are required. If any is absent, all seven values (trackGroupId included)
            // are logged and null is returned, so only that option is filtered out and the rest of
            // the list is kept.
            if (!subtitleUrlLanguageOption.displayName.isPresent() || !subtitleUrlLanguageOption.languageCode.isPresent()
                    || !subtitleUrlLanguageOption.url.isPresent() || !subtitleUrlLanguageOption.type.isPresent()
                    || !subtitleUrlLanguageOption.subtype.isPresent() || !subtitleUrlLanguageOption.format.isPresent()) {
                DLog.warnf("Unusable SubtitleUrlLanguageOption: %s/%s/%s/%s/%s/%s/%s",
                        subtitleUrlLanguageOption.displayName, subtitleUrlLanguageOption.languageCode,
                        subtitleUrlLanguageOption.url, subtitleUrlLanguageOption.type,
                        subtitleUrlLanguageOption.subtype, subtitleUrlLanguageOption.format,
                        subtitleUrlLanguageOption.trackGroupId);
                return null;
            }

            // trackGroupId is the only optional field and becomes null when absent.
            return new Subtitle(
                    subtitleUrlLanguageOption.displayName.get(),
                    subtitleUrlLanguageOption.languageCode.get(),
                    subtitleUrlLanguageOption.url.get(),
                    subtitleUrlLanguageOption.type.get(),
                    subtitleUrlLanguageOption.subtype.get(),
                    subtitleUrlLanguageOption.format.get(),
                    subtitleUrlLanguageOption.trackGroupId.orNull(),
                    mIsForced);
        }
    }
}
