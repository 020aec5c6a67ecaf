package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.dash.quality.audioselection.AudioStreamAndQualityPair;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines the video, audio, and subtitle streams that will be used to play a manifest.
 * The subtitle stream may be absent because a given selection might not have any associated subtitle stream.
 */
public class StreamSelections {
    private final StreamIndex mVideoStream;
    private final AudioStreamAndQualityPair mPrimaryAudioStreamAndQualityPair;
    private final List<AudioStreamAndQualityPair> mAudioStreamAndQualityPairs;
    private final StreamIndex mSubtitleStream;
    private final String mSelectionParams;
    // Lookup table that maps each audio stream to the quality level selected for that stream.
    private final Map<StreamIndex, AudioQualityLevel> mAudioStreamIndexToAudioQualityLevelMap;

    /**
     * @param subtitleStream may be null
     * @param primaryAudioStreamAndQualityPair the primary audio stream and its starting quality level
     * @param audioStreamAndQualityPairs a list of audio-quality pairs with primaryAudioStream being one pair
     * @param selectionParams that were set up when choosing the StreamSelections
     */
    public StreamSelections(@Nonnull final StreamIndex videoStream, @Nonnull final AudioStreamAndQualityPair primaryAudioStreamAndQualityPair,
            @Nonnull final List<AudioStreamAndQualityPair> audioStreamAndQualityPairs, @Nullable final StreamIndex subtitleStream, @Nonnull final String selectionParams) {
        // Every argument except subtitleStream must be non-null.
        mVideoStream = Preconditions.checkNotNull(videoStream, "videoStream");
        mPrimaryAudioStreamAndQualityPair = Preconditions.checkNotNull(primaryAudioStreamAndQualityPair, "primaryAudioStreamAndQualityPair");
        mAudioStreamAndQualityPairs = Preconditions.checkNotNull(audioStreamAndQualityPairs, "audioStreamAndQualityPairs");
        // The list must be non-empty and contain the primary pair, so the primary stream is always
        // a key in the lookup map.
        Preconditions.checkState(mAudioStreamAndQualityPairs.size() > 0, "audioStreamAndQualityPairs cannot be empty.");
        Preconditions.checkState(mAudioStreamAndQualityPairs.contains(mPrimaryAudioStreamAndQualityPair),
                "audioStreamAndQualityPairs must contain the primary audio stream.");
        mSubtitleStream = subtitleStream;
        mSelectionParams = Preconditions.checkNotNull(selectionParams, "selectionParams");

        // If the list holds the same stream twice, the later pair's quality level wins.
        mAudioStreamIndexToAudioQualityLevelMap = new HashMap<>();
        for (final AudioStreamAndQualityPair audioStreamAndQualityPair : mAudioStreamAndQualityPairs) {
            mAudioStreamIndexToAudioQualityLevelMap.put(audioStreamAndQualityPair.getAudioStream(), audioStreamAndQualityPair.getAudioQualityLevel());
        }
    }

    @Nonnull
    public StreamIndex getAudioStream() {
        return mPrimaryAudioStreamAndQualityPair.getAudioStream();
    }

    @Nonnull
    public List<AudioStreamAndQualityPair> getAudioStreamAndQualityPairs() { return mAudioStreamAndQualityPairs; }

    @Nonnull
    public AudioQualityLevel getSelectedAudioQualityLevelForStreamIndex(@Nonnull final StreamIndex audioStreamIndex) {
        Preconditions.checkNotNull(audioStreamIndex, "audioStreamIndex");
        // A non-audio stream throws IllegalStateException.
        Preconditions.checkState(audioStreamIndex.isAudio(), "This method must be called only for audio streams.");
        // An audio stream that is not among the pairs gives null.
        return mAudioStreamIndexToAudioQualityLevelMap.get(audioStreamIndex);
    }

    @Nonnull
    public String getSelectionParams() {
        return mSelectionParams;
    }

    @Nonnull
    public AudioQualityLevel getStartAudioQualityLevel() {
        return mPrimaryAudioStreamAndQualityPair.getAudioQualityLevel();
    }

    @Nullable
    public StreamIndex getSubtitleStream() {
        return mSubtitleStream;
    }

    @Nonnull
    public StreamIndex getVideoStream() {
        return mVideoStream;
    }

    @Override
    public String toString() {
        // Only the primary audio pair is shown; the other pairs and the selection parameters are
        // left out.
        return MoreObjects.toStringHelper(this)
                .add("AudioStream", getAudioStream())
                .add("AudioQualityLevel", getStartAudioQualityLevel())
                .add("VideoStream", mVideoStream)
                .add("SubtitleStream", mSubtitleStream)
                .toString();
    }
}
