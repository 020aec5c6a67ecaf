package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Picks, from the audio streams of a manifest, the stream and quality to play each one at.
 */
public interface AudioStreamAndQualitySelector {
    @Nonnull
    List<AudioStreamAndQualityPair> select(@Nonnull List<StreamIndex> audioStreams);
}
