package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.annotate.Positive;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
* An {@link AudioStreamAndQualitySelector} that chooses all the audio {@link StreamIndex}
* and {@link AudioQualityLevel} based on the audio TrackIds provided by arguments.
*
* The selector will select all {@link StreamIndex} that
* have a trackID listed in {@link #mAudioTrackIds}. Then for each {@link StreamIndex}
* that was selected, the quality level will be selected the quality level with the highest
* bitrate under {@link #mBitrateCap}
*/
public class AudioTrackIdBasedStreamAndQualitySelector implements AudioStreamAndQualitySelector {

    /** The list of audio track IDs to select */
    private final List<String> mAudioTrackIds;

    /** The maximum supported audio bitrate for one track in bps. */
    private final int mBitrateCap;
    /** The preferred audio format. */
    private final String mPreferredFourCC;

    public AudioTrackIdBasedStreamAndQualitySelector(@Nonnull final List<String> audioTrackIds, @Positive final int bitrateCap, @Nonnull final String preferredFourCC) {
        mAudioTrackIds = checkNotNull(audioTrackIds, "audioTrackIds");
        // Bad arguments raise IllegalStateException here, not IllegalArgumentException.
        checkState(mAudioTrackIds.size() > 0, "audioTrackIds cannot be empty");
        checkState(bitrateCap > 0, "bitrate must be positive");
        mBitrateCap = bitrateCap;
        mPreferredFourCC = checkNotNull(preferredFourCC, "preferredFourCC");
    }

    @Override
    @Nonnull
    public List<AudioStreamAndQualityPair> select(@Nonnull final List<StreamIndex> audioStreams) {
        checkNotNull(audioStreams, "audioStreams");
        checkArgument(!audioStreams.isEmpty(), "audioStreams cannot be empty");
        checkArgument(audioStreams.get(0).getSortedQualityLevels(0).length != 0, "audio stream index must have at least one quality level");

        String selectedFourCC = mPreferredFourCC;
        // An ATMOS preference is matched against DDP streams, while quality levels are still
        // filtered by the original preferred fourCC.
        if (AudioStreamType.ATMOS.getFourCC().equalsIgnoreCase(selectedFourCC)) {
            selectedFourCC = AudioStreamType.DDP.getFourCC();
        }

        final List<AudioStreamAndQualityPair> pairs = new ArrayList<>();
        // Output order follows mAudioTrackIds, with at most one pair per id. A duplicated id
        // yields a duplicated pair.
        for (final String audioTrackId : mAudioTrackIds) {
            for (final StreamIndex audioStreamIndex : audioStreams) {
                if (audioTrackId.equals(audioStreamIndex.getAudioTrackId())) {
                    // Preferred-format levels are tried first. If none fits under the cap, control
                    // falls through to the any-format search below.
                    if (selectedFourCC.equals(audioStreamIndex.getFourCC())) {
                        // Preferred fourCC == track codec fourCC
                        final AudioStreamAndQualityPair pair = AudioStreamSelectionUtils.getHighestBitratePair(ImmutableList.of(audioStreamIndex), mPreferredFourCC, mBitrateCap);
                        if (pair != null) {
                            pairs.add(pair);
                            // This break skips the any-format fallback for this track.
                            break;
                        }
                    }

                    // Any format under the cap. If every level is above the cap, this stream's
                    // lowest level is used anyway.
                    final AudioStreamAndQualityPair pair = AudioStreamSelectionUtils.getHighestBitratePair(ImmutableList.of(audioStreamIndex), null, mBitrateCap);
                    if (pair != null) {
                      pairs.add(pair);
                    } else {
                      pairs.add(AudioStreamSelectionUtils.getLowestBitratePair(ImmutableList.of(audioStreamIndex)));
                    }

                    // Only the first stream carrying this track id is used.
                    break;
                }
            }
        }

        // The list is empty only when no stream's track id matches any requested id.
        if (pairs.isEmpty()) {
            // No stream matches the given track ids, fall back to the lowest quality
            DLog.warnf("Cannot find any audio streams for the given audio track ids, selecting the lowest audio bitrate");
            pairs.add(AudioStreamSelectionUtils.getLowestBitratePair(audioStreams));
        }

        return pairs;
    }

}
