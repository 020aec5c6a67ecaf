package com.amazon.avod.playbackclient.utils;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.core.AudioLanguageAsset;
import com.amazon.avod.core.Item;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.downloadservice.internal.DownloadServiceConfig;
import com.amazon.avod.playbackclient.audiotrack.AudioTrackPreference;
import com.amazon.avod.util.IETFUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class for MultiTrackAudio. Contains methods to assist in getting the preferred
 * or best track for a specified configuration.
 */
public class MultiTrackAudioUtils {

    /**
     * The two language constants are the true and false values of the single matchLanguageOnly
     * flag; they only name the choice in the strategy list.
     */
    @VisibleForTesting
    static final boolean USE_LANGUAGE_ONLY = true;
    @VisibleForTesting
    static final boolean USE_FULL_LANGUAGE_CODE = false;

    /**
     * Same pattern for the format flag: true uses the requested format, false forces STEREO.
     */
    private static final boolean USE_REQUESTED_FORMAT = true;
    private static final boolean USE_STEREO_FORMAT = false;

    /**
     * Same pattern for the subtype flag: true uses the preference's subtype, false forces DIALOG.
     */
    private static final boolean USE_PREFERRED_SUBTYPE = true;
    private static final boolean USE_DIALOG_SUBTYPE = false;

    /**
     * Ordered list of track-selection strategies. Each strategy encapsulates a combination of a
     * scheme for specifying the language and a scheme for determining the desired audio-format.
     */
    private static final ImmutableList<MatchStrategy> AUDIO_TRACK_SELECTION_STRATEGIES =
            ImmutableList.of(
                    /*
                     * First match on the full language code and the preferred subtype (which need
                     * not be 'dialog') in the requested format.
                     */
                    new BasicMatchStrategy(
                            USE_FULL_LANGUAGE_CODE,
                            USE_PREFERRED_SUBTYPE,
                            USE_REQUESTED_FORMAT),

                    /*
                     * Then match on the language only (ignoring dialect) with the preferred subtype.
                     */
                    new BasicMatchStrategy(
                            USE_LANGUAGE_ONLY,
                            USE_PREFERRED_SUBTYPE,
                            USE_REQUESTED_FORMAT),

                    /*
                     * Next try 'dialog' tracks in the requested format, first on the full
                     * language code, then language-only.
                     */
                    new BasicMatchStrategy(
                            USE_FULL_LANGUAGE_CODE,
                            USE_DIALOG_SUBTYPE,
                            USE_REQUESTED_FORMAT),

                    new BasicMatchStrategy(
                            USE_LANGUAGE_ONLY,
                            USE_DIALOG_SUBTYPE,
                            USE_REQUESTED_FORMAT),

                    /*
                     * Fall back to stereo, trying the same language and subtype combinations.
                     */
                    new BasicMatchStrategy(
                            USE_FULL_LANGUAGE_CODE,
                            USE_PREFERRED_SUBTYPE,
                            USE_STEREO_FORMAT),
                    new BasicMatchStrategy(
                            USE_LANGUAGE_ONLY,
                            USE_PREFERRED_SUBTYPE,
                            USE_STEREO_FORMAT),
                    new BasicMatchStrategy(
                            USE_FULL_LANGUAGE_CODE,
                            USE_DIALOG_SUBTYPE,
                            USE_STEREO_FORMAT),
                    new BasicMatchStrategy(
                            USE_LANGUAGE_ONLY,
                            USE_DIALOG_SUBTYPE,
                            USE_STEREO_FORMAT),
                    new OriginalAudioMatchStrategy(DownloadServiceConfig.INSTANCE)
            );


    /**
     * Get the audio track for the given {@link Item} based on the provided {@link AudioTrackPreference} and {@link AudioFormat}.
     * The most preferred audio track (per the passed in preferences) will always be first in the list with fallback tracks being added after.
     *
     * @param item -- the item of interest
     * @param audioTrackPreference the source of the preferred chromeless language and track subtype
     * @param preferredAudioFormat the audio format to match, if available
     *
     * @return ordered list of best match audio-track ids to default/fallback to, can be empty if no matches.
     */
    @Nonnull
    public static ImmutableList<String> getPreferredAudioTrackIds(
            @Nonnull final Item item,
            @Nonnull final AudioTrackPreference audioTrackPreference,
            @Nonnull final AudioFormat preferredAudioFormat) {
        // The other arguments are checked by the overload.
        Preconditions.checkNotNull(item, "item");

        // Only assets mapped under the item's own title id are used, and copying them into a set
        // drops equal duplicates.
        final ImmutableSet<AudioLanguageAsset> audioLanguageAssets = ImmutableSet.copyOf(item.getAudioLanguageAssetMap(item.getTitleId()).values());
        return getPreferredAudioTrackIds(audioLanguageAssets, audioTrackPreference, preferredAudioFormat);
    }

    /**
     * Get the audio track based on the provided {@link AudioTrackPreference} and {@link AudioFormat}
     * from a list of {@link AudioLanguageAsset}s.
     *
     * @param audioLanguageAssets the list of an #Item's audio tracks to choose from
     * @param audioTrackPreference the source of the preferred chromeless language and track subtype
     * @param preferredAudioFormat the audio format to match, if available
     *
     * @return ordered list of best match audio-track ids to default/fallback to.
     */
    public static ImmutableList<String> getPreferredAudioTrackIds(
            @Nonnull final ImmutableCollection<AudioLanguageAsset> audioLanguageAssets,
            @Nonnull final AudioTrackPreference audioTrackPreference,
            @Nonnull final AudioFormat preferredAudioFormat) {
        Preconditions.checkNotNull(audioLanguageAssets, "audioLanguageAssets");
        Preconditions.checkNotNull(audioTrackPreference, "preferences");
        Preconditions.checkNotNull(preferredAudioFormat, "requestedAudioFormat");

        // No assets gives an empty list, never null.
        if (audioLanguageAssets.isEmpty()) {
            return ImmutableList.of();
        }

        // A set builder keeps first-insertion order and ignores repeats, so a track matched by
        // several strategies keeps the rank of its earliest strategy. For example, a track matched
        // by strategies 1 and 5 appears once, among strategy 1's matches.
        final ImmutableSet.Builder<String> preferredAudioTracksBuilder = ImmutableSet.builder();
        // Strategies form the outer loop so ranking is by strategy first; within one strategy,
        // tracks follow the collection's iteration order.
        for (final MatchStrategy matchStrategy : AUDIO_TRACK_SELECTION_STRATEGIES) {
            for (final AudioLanguageAsset audioLanguageAsset : audioLanguageAssets) {
                if (matchStrategy.matches(audioLanguageAsset, audioTrackPreference, preferredAudioFormat)) {
                    preferredAudioTracksBuilder.add(audioLanguageAsset.getTrackId());
                }
            }
        }

        return ImmutableList.copyOf(preferredAudioTracksBuilder.build());
    }

    /**
     * Gets the best default audio track id from the given list of asset-ids.
     * This method uses the same scheme of track-selection as the {@link #getPreferredAudioTrackIds(ImmutableCollection, AudioTrackPreference, AudioFormat)}
     * method except that this method will prioritize the best default track from the list of preferred tracks
     * as the 'primary' default.
     *
     * @param audioLanguageAssets the list of an #Item's audio tracks to choose from
     * @param audioTrackPreference the source of the preferred chromeless language and track subtype
     * @param preferredAudioFormat the audio format to match, if available
     * @param preferredAudioTracks list of sorted, preferred audio track ids
     *
     * @return the best audio asset from the input asset list
     */
    @Nullable
    public static String getPrimaryAudioTrackId(
            @Nonnull final ImmutableCollection<AudioLanguageAsset> audioLanguageAssets,
            @Nonnull final AudioTrackPreference audioTrackPreference,
            @Nonnull final AudioFormat preferredAudioFormat,
            @Nonnull final ImmutableList<String> preferredAudioTracks) {
        Preconditions.checkNotNull(audioLanguageAssets, "audioLanguageAssets");
        Preconditions.checkNotNull(audioTrackPreference, "preferences");
        Preconditions.checkNotNull(preferredAudioFormat, "requestedAudioFormat");

        String defaultTrackId;

        // Returns the highest-ranked strategy match that is also in preferredAudioTracks, else the
        // first preferred id, else null. When preferredAudioTracks came from
        // getPreferredAudioTrackIds with the same arguments, the result is its first element.
        for (final MatchStrategy matchStrategy : AUDIO_TRACK_SELECTION_STRATEGIES) {
            for (final AudioLanguageAsset audioLanguageAsset : audioLanguageAssets) {
                if (!matchStrategy.matches(audioLanguageAsset, audioTrackPreference, preferredAudioFormat)) {
                    continue;
                }

                defaultTrackId = audioLanguageAsset.getTrackId();
                if (preferredAudioTracks.contains(defaultTrackId)) {
                    return defaultTrackId;
                }
            }
        }

        // Default should be first preferred track, if set
        defaultTrackId = !preferredAudioTracks.isEmpty() ? preferredAudioTracks.get(0) : null;
        return defaultTrackId;
    }

    public static class BasicMatchStrategy implements MatchStrategy {

        @VisibleForTesting
        static final String DIALOG_SUBTYPE = "DIALOG";

        private final boolean mMatchLanguageOnly;
        private final boolean mMatchPreferredSubtype;
        private final boolean mMatchRequestedFormat;

        public BasicMatchStrategy(
                final boolean matchLanguageOnly,
                final boolean matchPreferredSubtype,
                final boolean matchRequestedFormat) {
            mMatchLanguageOnly = matchLanguageOnly;
            mMatchPreferredSubtype = matchPreferredSubtype;
            mMatchRequestedFormat = matchRequestedFormat;
        }

        /**
         * Both tags must be non-empty, else false. The preference must start with the asset's
         * sanitized tag, so with full codes a 'pt' asset matches a 'pt-BR' preference but a
         * 'pt-BR' asset misses a 'pt' preference.
         */
        public static boolean isPreferredLanguage(@Nullable final String assetLocale, @Nullable final String preferredLanguageTag,
                final boolean matchLanguageOnly) {
            final boolean hasValidLocales = !Strings.isNullOrEmpty(assetLocale) && !Strings.isNullOrEmpty(preferredLanguageTag);
            if (!hasValidLocales) {
                return false;
            }

            /*
             * With language-only matching the asset's tag is reduced to its language, so that
             * e.g. a 'pt' asset matches a 'pt-BR' preference.
             */
            final String prefixLanguage = matchLanguageOnly ? IETFUtils.getLanguage(IETFUtils.getLocaleFromLanguageTag(assetLocale)) : assetLocale;
            return IETFUtils.sanitize(preferredLanguageTag).startsWith(IETFUtils.sanitize(prefixLanguage));
        }


        @Override
        public boolean matches(
                @Nonnull final AudioLanguageAsset audioLanguageAsset,
                @Nonnull final AudioTrackPreference audioTrackPreference,
                @Nonnull final AudioFormat requestedFormat) {

            final boolean hasPreferredLanguage = isPreferredLanguage(
                    audioLanguageAsset.getLanguageCode(),
                    audioTrackPreference.getLanguageCode(),
                    mMatchLanguageOnly);

            // A null preferred subtype never matches, since equalsIgnoreCase returns false for
            // null.
            final String subtypeToUse = mMatchPreferredSubtype ? audioTrackPreference.getSubtype() : DIALOG_SUBTYPE;
            final boolean hasMatchingSubtype = audioLanguageAsset.getTrackType().equalsIgnoreCase(subtypeToUse);

            // When STEREO is requested, the stereo fallbacks repeat earlier strategies and add no
            // new tracks.
            final AudioFormat formatToUse = mMatchRequestedFormat ? requestedFormat : AudioFormat.STEREO;
            final boolean hasMatchingAudioFormat = audioLanguageAsset.getAudioFormat() == formatToUse;

            return hasPreferredLanguage && hasMatchingSubtype && hasMatchingAudioFormat;
        }
    }

    /**
     * Encapsulates a single 'strategy' that can decide if a given {@link AudioLanguageAsset} matches a scheme
     * to determine a 'best' {@link AudioLanguageAsset}.
     */
    public static interface MatchStrategy {
        boolean matches(
                @Nonnull final AudioLanguageAsset audioLanguageAsset,
                @Nonnull final AudioTrackPreference audioTrackPreference,
                @Nonnull final AudioFormat requestedFormat);
    }

    /**
     * Matches the original-language asset when MTA download is enabled.
     */
    public static class OriginalAudioMatchStrategy implements MatchStrategy {
        private final DownloadServiceConfig mDownloadServiceConfig;

        public OriginalAudioMatchStrategy(
                @Nonnull final DownloadServiceConfig downloadServiceConfig) {
            mDownloadServiceConfig = Preconditions.checkNotNull(downloadServiceConfig, "downloadServiceConfig");
        }

        @Override
        public boolean matches(
                @Nonnull final AudioLanguageAsset audioLanguageAsset,
                @Nonnull final AudioTrackPreference audioTrackPreference,
                @Nonnull final AudioFormat requestedFormat) {
            // The config is read on every call, so a change takes effect without rebuilding the
            // shared strategy list. Language, subtype and format are ignored here. As the last
            // strategy, original-language tracks rank after every language match.
            if (!mDownloadServiceConfig.isMTADownloadEnabled()) {
                return false;
            }
            return audioLanguageAsset.isOriginalLanguage();
        }
    }
}
