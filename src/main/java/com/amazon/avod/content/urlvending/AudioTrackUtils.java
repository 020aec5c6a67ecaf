package com.amazon.avod.content.urlvending;

import com.amazon.avod.config.DeviceCapabilityConfig;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.AudioStreamType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class with methods to support audio track selection
 */
public class AudioTrackUtils {
    /**
     * Language code used when no language is present in the manifest
     */
    public static final String UNKNOWN_LANGUAGE = "unknown";

    /** Audio channel layout value that marks an otherwise non-stereo FourCC as stereo audio */
    private static final String DASH_EC3_STEREO_AUDIO_CONFIGURATION_VALUE = "A000";

    /**
     * Returns the language codes for a given set of audio track IDs. Uses metadata supplied to look up the language code
     * associated for each audio track ID. The order of language codes in the returned list follows the order of the
     * supplied audio track IDs. If no language is found for the given IDs, the language of the first default track is
     * returned, or an empty list if there is no default track.
     *
     * @param audioTrackIds The audio track IDs for which to get the language codes. Cannot be null.
     * @param metadataList  The metadata for all of the audio tracks in the content. Cannot be null.
     * @return All of the language codes associated with the supplied audio track IDs.
     */
    @Nonnull
    public static ImmutableList<String> getAudioLanguageCodes(
            @Nonnull final ImmutableList<String> audioTrackIds, @Nonnull final ImmutableList<AudioTrackMetadata> metadataList) {
        Preconditions.checkNotNull(audioTrackIds, "audioTrackIds");
        Preconditions.checkNotNull(metadataList, "metadataList");

        final ImmutableList<String> audioLanguageCodes;

        // If the metadata is one track, it doesn't matter what was asked, the language is the only returnable one
        if (metadataList.size() == 1) {
            // With exactly one track its language is returned whatever was asked, even for an
            // empty or unmatched ID list. The default-track fallback below never runs in that
            // case.
            audioLanguageCodes = ImmutableList.of(metadataList.get(0).getLanguageCode());
        } else {
            // Keeps first-seen order and drops repeats: IDs [a, b, c] with languages en, de, en
            // give [en, de].
            final Set<String> languageCodes = Sets.newLinkedHashSet();
            for (final String audioTrackId : audioTrackIds) {
                // There is no break, so if several entries share an ID, each of their languages is
                // added in metadata order. IDs with no entry are skipped.
                for (final AudioTrackMetadata metadata : metadataList) {
                    if (metadata.getAudioTrackId().equals(audioTrackId)) {
                        languageCodes.add(metadata.getLanguageCode());
                    }
                }
            }

            // The fallback runs only when none of the IDs matched; a partial match returns just
            // the matched languages. An empty metadata list also ends up here and yields an empty
            // list.
            if (languageCodes.isEmpty()) {
                // We weren't able to extract the language from the supplied track IDs. Check to see if there was a default track
                String defaultTrack = null;
                for (final AudioTrackMetadata metadata : metadataList) {
                    if (metadata.getIsDefaultAudioTrack()) {
                        // The first track flagged default wins. Its code may be the empty string,
                        // since metadata stores null as empty.
                        defaultTrack = metadata.getLanguageCode();
                        break;
                    }
                }

                if (defaultTrack != null) {
                    audioLanguageCodes = ImmutableList.of(defaultTrack);
                } else {
                    audioLanguageCodes = ImmutableList.of();
                }
            } else {
                audioLanguageCodes = ImmutableList.copyOf(languageCodes);
            }
        }

        return audioLanguageCodes;
    }

    /**
     * Returns the default language code for a given set of audio track IDs. The default language code is the first one
     * returned by {@link AudioTrackUtils#getAudioLanguageCodes(ImmutableList, ImmutableList)}. If no language code is
     * found then null will be returned.
     *
     * @param audioTrackIds The audio track IDs for which to get the language codes. Cannot be null.
     * @param metadataList  The metadata for all of the audio tracks in the content. Cannot be null.
     * @return the language code associated with the default track from the supplied audio track IDs
     */
    @Nullable
    public static String getDefaultLanguageCode(@Nonnull final ImmutableList<String> audioTrackIds,
                                                @Nonnull final ImmutableList<AudioTrackMetadata> metadataList) {
        Preconditions.checkNotNull(audioTrackIds, "audioTrackIds");
        Preconditions.checkNotNull(metadataList, "metadataList");

        final ImmutableList<String> deliveredLanguages = getAudioLanguageCodes(audioTrackIds, metadataList);
        // Null only when no language was found at all. An empty language code from metadata comes
        // back as "", not null.
        return deliveredLanguages.isEmpty() ? null : deliveredLanguages.get(0);
    }

    /**
     * Returns the available audio formats in a list of StreamIndexes.
     *
     * @param streamIndices the List of StreamIndexes to retrieve the available audio formats from
     * @return an ImmutableSet of available AudioFormats
     */
    @Nonnull
    public static ImmutableSet<AudioFormat> getAvailableAudioFormats(@Nonnull final List<StreamIndex> streamIndices) {
        Preconditions.checkNotNull(streamIndices, "streamIndices");

        final ImmutableSet.Builder<AudioFormat> audioFormatsBuilder = ImmutableSet.builder();
        for (final StreamIndex streamIndex : streamIndices) {
            // Quality levels without a FourCC are skipped. No channel layout is passed, so the
            // stereo layout override never applies here. An unrecognised FourCC still counts as
            // STEREO.
            for (final QualityLevel qualityLevel : streamIndex.getSortedQualityLevels(0)) {
                // Map each quality level's FourCC to an AudioFormat
                if (qualityLevel.getFourCC() != null) {
                    final AudioFormat currentFormat = convertFourCCToAudioFormat(qualityLevel.getFourCC(), null);
                    audioFormatsBuilder.add(currentFormat);
                }
            }
        }

        // Ensure we don't return any audio streams that exceed the device capabilities
        AudioFormat maxAudioFormat = AudioFormat.MAX;
        final boolean supports51 = DeviceCapabilityConfig.getInstance().supportsDolby51();
        final boolean supportsAtmos = DeviceCapabilityConfig.getInstance().isDolbyDigitalPlusWithAtmosSupported();
        // Without 5.1 support the cap is STEREO, whatever the Atmos support.
        if (!supports51) {
            maxAudioFormat = AudioFormat.STEREO;
        } else if (AudioFormat.AC_3_7_1.equals(maxAudioFormat) && !supportsAtmos) {
            // Reached only when AudioFormat.MAX is AC_3_7_1; devices without Atmos are then capped
            // at 5.1.
            maxAudioFormat = AudioFormat.AC_3_5_1;
        }

        // Sets.intersection is a live view, so immutableCopy snapshots it. Formats found but above
        // the cap are dropped, and an empty streamIndices list gives an empty set.
        return Sets.intersection(audioFormatsBuilder.build(), AudioFormat.getLessThanOrEqualFormats(maxAudioFormat)).immutableCopy();
    }

    /**
     * Converts a {@link AudioFormat} into the associated FourCC String.
     *
     * @param audioFormat The {@link AudioFormat} to convert.
     * @return The FourCC for the supplied {@link AudioFormat}.
     */
    @Nonnull
    public static String convertAudioFormatToFourCC(@Nonnull final AudioFormat audioFormat) throws ContentException {
        Preconditions.checkNotNull(audioFormat, "audioFormat");
        // Any format without a case here throws ContentException instead of falling back to
        // stereo, so new AudioFormat values need a mapping.
        switch (audioFormat) {
            case STEREO:
                return AudioStreamType.AACL.getFourCC();
            case AC_3_7_1:
                return AudioStreamType.ATMOS.getFourCC();
            case AC_3_5_1:
                return AudioStreamType.DDP.getFourCC();
            default:
                throw new ContentException(ContentException.ContentError.UNKNOWN_AUDIO_TRACK, String.format("Unknown audio stream type %s.", audioFormat));
        }
    }

    /**
     * Converts a FourCC String into a {@link AudioFormat}.
     *
     * @param fourCC                The FourCC to convert.
     * @param audioChannelLayoutTag The optional audio channel layout the stream supports.
     * @return The {@link AudioFormat} for the supplied FourCC.
     */
    @Nonnull
    public static AudioFormat convertFourCCToAudioFormat(@Nonnull final String fourCC,
                                                         @Nullable final String audioChannelLayoutTag) {
        Preconditions.checkNotNull(fourCC, "fourCC");

        AudioFormat audioFormat;

        // Matching ignores case. Any other FourCC, including an empty one, maps to STEREO, so this
        // conversion never fails.
        if (AudioStreamType.ATMOS.getFourCC().equalsIgnoreCase(fourCC)) {
            audioFormat = AudioFormat.AC_3_7_1;
        } else if (AudioStreamType.DDP.getFourCC().equalsIgnoreCase(fourCC)) {
            audioFormat = AudioFormat.AC_3_5_1;
        } else {
            audioFormat = AudioFormat.STEREO;
        }

        // A stereo channel layout overrides the format derived from the FourCC
        if ((audioFormat != AudioFormat.STEREO) && (audioChannelLayoutTag != null) && audioChannelLayoutTag
                .equalsIgnoreCase(DASH_EC3_STEREO_AUDIO_CONFIGURATION_VALUE)) {
            // This only downgrades. A DDP FourCC with tag "a000" becomes STEREO, while a null or
            // different tag keeps AC_3_5_1.
            audioFormat = AudioFormat.STEREO;
        }

        return audioFormat;
    }
}
