package com.amazon.avod.playbackresource;

import com.amazon.atv.title.Title;
import com.amazon.atv.title.v1.PlaybackFragment;
import com.amazon.atv.title.v1.TitleV1;
import com.amazon.atv.title.v1.fragment.playback.v2.AudioTrack;
import com.amazon.atv.title.v1.fragment.playback.v2.PlaybackFragmentV2;
import com.amazon.avod.core.AudioLanguageAsset;
import com.amazon.avod.media.AudioFormat;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Accepts  an AudioTrack from ATV, and produces an AudioAsset.
 */
public class AudioAssetTransformer implements Function<AudioTrack, AudioLanguageAsset> {
    /**
     * Generates an ImmutableList of AudioLanguageAsset objects based on an input of
     * a Decorated Title retrieved from ATV.
     *
     * @param title     The Decorated Title to get AudioLanguageAsset objects from.
     * @return          An ImmutableList of the AudioLanguageAsset objects built from the title's audio tracks,
     *                  or an empty list if the title has no V2 playback fragment.
     */
    @Nonnull
    public static  ImmutableList<AudioLanguageAsset> fromDecoratedTitle(@Nonnull final Optional<Title> title) {
        // An absent title falls through to the trailing or() and yields an empty list. That is the
        // same result as a title with no usable tracks.
        return title.transform((Title rawTitle) -> {
            final ImmutableList<AudioLanguageAsset> audioLanguageAssets;
            if (!(rawTitle instanceof TitleV1)) {
                audioLanguageAssets = ImmutableList.of();
            } else {
                // orNull() turns an absent playback fragment into null. Null fails the instanceof
                // check below, so this case also gives an empty list.
                final PlaybackFragment playbackFragment = ((TitleV1) rawTitle).playback.orNull();
                if (!(playbackFragment instanceof PlaybackFragmentV2)) {
                    audioLanguageAssets = ImmutableList.of();
                } else {
                    // Tracks keep their input order, and an absent track list counts as empty.
                    // apply returns null for incomplete tracks, so they must be filtered out
                    // before toList, which rejects null elements.
                    audioLanguageAssets = FluentIterable.from(((PlaybackFragmentV2) playbackFragment).audioTracks
                            .or(ImmutableList.of()))
                            .transform(new AudioAssetTransformer())
                            .filter(Predicates.notNull())
                            .toList();
                }

            }

            return audioLanguageAssets;
        }).or(ImmutableList.of());
    }

    /**
     * Transforms the given AudioTrack into an AudioLanguageAsset, or returns null if the track
     * lacks an id, display name, language or type.
     */
    @Nullable
    @Override
    public AudioLanguageAsset apply(@Nullable final AudioTrack audioTrack) {
        final AudioLanguageAsset asset;

        // All four optional fields must be present. A track missing any one of them is dropped
        // rather than built with gaps.
        if (audioTrack != null
                && audioTrack.id.isPresent()
                && audioTrack.displayName.isPresent()
                && audioTrack.language.isPresent()
                && audioTrack.type.isPresent()) {
            asset = AudioLanguageAsset.newBuilder()
                    .setTrackId(audioTrack.id.get())
                    // The track carries no audio format, so the default is used.
                    .setAudioFormat(AudioFormat.DEFAULT)
                    .setDisplayName(audioTrack.displayName.get())
                    .setLanguageCode(audioTrack.language.get())
                    .setTrackType(audioTrack.type.get())
                    .build();
        } else {
            asset = null;
        }

        return asset;
    }
}
