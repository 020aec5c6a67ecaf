package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.annotate.Positive;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * An {@link AudioStreamAndQualitySelector} that chooses the audio {@link StreamIndex} and
 * {@link AudioQualityLevel} based on the preferred audio format selected by the user and supported
 * by the device. The selector will select the {@link StreamIndex} with given audio format and then
 * pick the {@link AudioQualityLevel} with the highest bitrate under
 * {@link #mBitrateCap}. If no such {@link AudioQualityLevel} is found, pick the
 * {@link AudioQualityLevel} with the highest bitrate from other {@link StreamIndex} objects; If
 * none is found, choose the {@link AudioQualityLevel} with the lowest bitrate.
 */
public class AudioFormatBasedStreamAndQualitySelector implements AudioStreamAndQualitySelector {
    /** The maximum supported audio bitrate for one track in bps. */
    private final int mBitrateCap;
    /** The preferred audio format. */
    private final String mPreferredFourCC;

    public AudioFormatBasedStreamAndQualitySelector(@Positive final int bitrateCap, @Nonnull final String preferredFourCC) {
        checkArgument(bitrateCap > 0, "bitrateCap must be positive");
        mBitrateCap = bitrateCap;
        mPreferredFourCC = checkNotNull(preferredFourCC, "preferredFourCC");
    }

    @Override
    @Nonnull
    public List<AudioStreamAndQualityPair> select(@Nonnull final List<StreamIndex> audioStreams) {
        checkNotNull(audioStreams, "audioStreams");
        checkArgument(!audioStreams.isEmpty(), "audioStreams cannot be empty");
        // Only the first stream is checked for a quality level; the fallbacks below also expect
        // every other stream to have at least one.
        checkArgument(audioStreams.get(0).getSortedQualityLevels(0).length != 0, "audio stream index must have at least one quality level");

        String selectedFourCC = mPreferredFourCC;
        // An ATMOS preference is matched against DDP streams. The original fourCC is still used
        // below to filter quality levels inside that stream.
        if (AudioStreamType.ATMOS.getFourCC().equalsIgnoreCase(selectedFourCC)) {
            selectedFourCC = AudioStreamType.DDP.getFourCC();
        }

        StreamIndex selectedStreamIndex = null;
        // Stream fourCC matching is exact and case-sensitive, and the first matching stream wins.
        for (final StreamIndex streamIndex : audioStreams) {
            if (selectedFourCC.equals(streamIndex.getFourCC())) {
                selectedStreamIndex = streamIndex;
                break;
            }
        }

        if (selectedStreamIndex != null) {
            // Preferred fourCC == track codec fourCC
            AudioStreamAndQualityPair pair = AudioStreamSelectionUtils.getHighestBitratePair(ImmutableList.of(selectedStreamIndex), mPreferredFourCC, mBitrateCap);
            if (pair != null) {
                return ImmutableList.of(pair);
            }
        }

        // Either no stream matched or none of its preferred-format levels fit under the cap, so
        // any format under the cap is taken.
        final AudioStreamAndQualityPair pair = AudioStreamSelectionUtils.getHighestBitratePair(audioStreams, null, mBitrateCap);
        // If every level exceeds the cap, the lowest bitrate is returned even though it is above
        // the cap.
        return pair != null
                ? ImmutableList.of(pair)
                : ImmutableList.of(AudioStreamSelectionUtils.getLowestBitratePair(audioStreams));
    }
}
