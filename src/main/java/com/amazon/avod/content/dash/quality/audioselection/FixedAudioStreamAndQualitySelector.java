package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * An {@link AudioStreamAndQualitySelector} that chooses the audio bitrate closest to a predefined
 * number of bits per second bitrate.
 *
 * <p>This is different from {@link NetworkHistoryAudioStreamAndQualitySelector} in that it does
 * not care about available bandwidth.
 */

public class FixedAudioStreamAndQualitySelector implements AudioStreamAndQualitySelector {

    /** The bitrate to use, in bits per second. */
    private final int mBitrate;

    public FixedAudioStreamAndQualitySelector(@Nonnegative final int bitrate) {
        // Zero is rejected as well, so the bitrate must be at least 1.
        checkArgument(bitrate > 0, "bitrate must be non negative");
        mBitrate = bitrate;
    }

    @Nonnull
    @Override
    public List<AudioStreamAndQualityPair> select(@Nonnull final List<StreamIndex> audioStreams) {
        checkNotNull(audioStreams, "audioStreams");
        checkArgument(audioStreams.size() > 0, "Number of audio streams must be positive");

        // Just find first quality with smallest difference from mBitrate.
        StreamIndex selectedStream = audioStreams.get(0);
        // This starting choice keeps the result non-null and requires the first stream to have a
        // level.
        AudioQualityLevel selectedQuality = (AudioQualityLevel) selectedStream.getSortedQualityLevels(0)[0];
        int bestDiff = Integer.MAX_VALUE;
        for (final StreamIndex index: audioStreams) {
            final QualityLevel preferred = index.getClosestQualityLevel(0, mBitrate);
            // The distance is measured in either direction, so a level above the target can win.
            // Ties keep the earlier stream. For example, with a target of 128000, levels of 96000
            // and 160000 both differ by 32000.
            final int diff = Math.abs(preferred.getBitrate() - mBitrate);
            if (diff < bestDiff) {
                bestDiff = diff;
                selectedQuality = (AudioQualityLevel) preferred;
                selectedStream = index;
            }
        }

        return ImmutableList.of(new AudioStreamAndQualityPair(selectedStream, selectedQuality));
    }
}
