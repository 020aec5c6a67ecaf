package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Contains utility methods used in the audio stream selection stage.
 */
public class AudioStreamSelectionUtils {

    /** Returns the {@link AudioStreamAndQualityPair} with highest bitrate */
    @Nullable
    public static AudioStreamAndQualityPair getHighestBitratePair(@Nonnull final List<StreamIndex> audioStreams, final int bitrateCap) {
        // Same search as below with no fourCC filter: any format under the cap.
        return getHighestBitratePair(audioStreams, null, bitrateCap);
    }

    /**
     * Returns the pair with highest bitrate from audioStreams.
     *
     * @param audioStreams The list of audioStreams to search in
     * @param fourCCOrNull if not null, only return pair with the given fourCC.
     * @param bitrateCap only return pair with bitrate not greater than cap.
     *
     * @return the pair with highest bitrate, or null if no such pair can be found.
     */
    @Nullable
    public static AudioStreamAndQualityPair getHighestBitratePair(@Nonnull final List<StreamIndex> audioStreams,
        @Nullable final String fourCCOrNull, final int bitrateCap) {
        checkNotNull(audioStreams, "audioStreams");
        checkArgument(!audioStreams.isEmpty(), "audioStreams cannot be empty");
        // Only the first stream's levels are checked here; every stream is still iterated, and
        // getLowestBitratePair indexes [0] on each one.
        checkArgument(audioStreams.get(0).getSortedQualityLevels(0).length != 0, "audio stream index must have at least one quality level");

        AudioQualityLevel highestBitrateAudioQualityLevel = null;
        StreamIndex selectedAudioStreamIndex = null;
        // Starting at 0 means a level with bitrate 0 or below is never chosen. Because the
        // comparison is strict, ties keep the first level found in list order.
        int highestBitrateFound = 0;
        for (final StreamIndex currentAudioStreamIndex : audioStreams) {
            for (final QualityLevel qualityLevel : currentAudioStreamIndex.getSortedQualityLevels(0)) {
                final int currentBitrate = qualityLevel.getBitrate();
                // The fourCC filter applies per quality level and ignores case, so matching
                // streams may contribute only some of their levels. The cap is inclusive.
                if ((fourCCOrNull == null || qualityLevel.getFourCC().equalsIgnoreCase(fourCCOrNull)) && currentBitrate > highestBitrateFound && currentBitrate <= bitrateCap) {
                    // Every quality level here is expected to be an AudioQualityLevel; any other
                    // type throws ClassCastException.
                    highestBitrateAudioQualityLevel = (AudioQualityLevel) qualityLevel;
                    selectedAudioStreamIndex = currentAudioStreamIndex;
                    highestBitrateFound = currentBitrate;
                }
            }
        }

        return highestBitrateAudioQualityLevel != null
                ? new AudioStreamAndQualityPair(selectedAudioStreamIndex, highestBitrateAudioQualityLevel)
                : null;
    }

    /** Retrieves the {@link AudioStreamAndQualityPair} with the lowest bitrate */
    @Nonnull
    public static AudioStreamAndQualityPair getLowestBitratePair(@Nonnull final List<StreamIndex> audioStreams) {
        checkNotNull(audioStreams, "audioStreams");
        checkArgument(!audioStreams.isEmpty(), "audioStreams cannot be empty");
        checkArgument(audioStreams.get(0).getSortedQualityLevels(0).length != 0, "audio stream index must have at least one quality level");

        int lowestBitrateFound = Integer.MAX_VALUE;
        StreamIndex selectedAudioStreamIndex = null;

        for (final StreamIndex currentAudioStreamIndex : audioStreams) {
            final QualityLevel[] qualityLevels = currentAudioStreamIndex.getSortedQualityLevels(0);
            // Only each stream's first sorted level is compared, and index 0 is treated as that
            // stream's lowest. Ties keep the earlier stream.
            final int currentBitrate = qualityLevels[0].getBitrate();
            if (currentBitrate < lowestBitrateFound) {
                lowestBitrateFound = currentBitrate;
                selectedAudioStreamIndex = currentAudioStreamIndex;
            }
        }

        return new AudioStreamAndQualityPair(selectedAudioStreamIndex, (AudioQualityLevel) selectedAudioStreamIndex.getSortedQualityLevels(0)[0]);
    }
}
