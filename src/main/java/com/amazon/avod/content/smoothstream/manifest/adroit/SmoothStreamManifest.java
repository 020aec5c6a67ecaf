/*
 * Adapts a parsed manifest to the Manifest interface that the player uses. The constructor wraps
 * each raw stream once into a SmoothStreamStreamIndex at the same array position, so indexes from
 * ManifestUtil can be used directly on mStreams. Audio stream choice depends on a config flag:
 * either the first stream whose codec matches, or the matching stream with the lowest bitrate. A
 * stream's codec and lowest bitrate come from the first entry of its sorted quality levels.
 * Live-related queries return fixed values such as -1, zero, null or empty sets, and release does
 * nothing.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adapts {@link com.amazon.avod.playback.smoothstream.Manifest}
 * to {@link Manifest}.
 */
public class SmoothStreamManifest implements Manifest {

    public static final String URL_SUFFIX = "Manifest";

    private final com.amazon.avod.playback.smoothstream.Manifest mManifest;
    private final StreamIndex[] mStreams;

    /**
     * Each wrapper gets its position i, and mStreams keeps the raw array's order; getVideoStream
     * relies on that order.
     */
    public SmoothStreamManifest(final com.amazon.avod.playback.smoothstream.Manifest manifest) {
        mManifest = manifest;
        mStreams = new SmoothStreamStreamIndex[mManifest.getAvailableStreams().length];

        for (int i = 0; i < mManifest.getAvailableStreams().length; i++) {
            mStreams[i] = new SmoothStreamStreamIndex(this, mManifest.getAvailableStreams()[i], i);
        }
    }

    @Override
    public StreamIndex getAudioStream(@Nonnull final String codec, final String language) {
        if (SmoothStreamingPlaybackConfig.INSTANCE.shouldSelectLowerAudioBitrates()) {
            return getLowestAudioBitrateStream(codec);
        }

        // Otherwise the first stream matching the codec is used
        for (final StreamIndex stream : mStreams) {
            // The codec is read from the first sorted quality level, so a stream is matched by
            // that level's FourCC only, compared without regard to case.
            final String streamCodec = stream.getSortedQualityLevels(0)[0].getFourCC();

            if (codec.equalsIgnoreCase(streamCodec)) {
                return stream;
            }
        }
        return null;
    }

    @Override
    public long getAvailabilityStartTimeMillis() {
        return -1;
    }

    @Override
    public Set<String> getAvailableAudioLanguages(final String codec) {
        return ImmutableSet.of();
    }

    @Nonnull
    @Override
    public Set<String> getAvailableAudioLanguagesAcrossAudioStreams() {
        return ImmutableSet.of();
    }

    @Override
    public TimeSpan getDuration() {
        return ManifestUtil.getDuration(mManifest);
    }

    @Nullable
    @Override
    public QualityLevel getHighestVideoQualityLevel() {
        final StreamIndex videoStreamIndex = getVideoStream();
        final QualityLevel highestQuality;

        if (videoStreamIndex == null) {
            highestQuality = null;
        } else {
            final QualityLevel[] qualityLevels = videoStreamIndex.getSortedQualityLevels(0);
            // The last element of the sorted array is taken as the highest quality.
            highestQuality = qualityLevels[qualityLevels.length - 1];
        }

        return highestQuality;
    }

    @Override
    public TimeSpan getManifestEndTime() {
        // End time equals the total duration because the start time is always zero here.
        return getDuration();
    }

    @Override
    public long getManifestHandle() {
        return 0;
    }

    @Nonnull
    @Override
    public TimeSpan getManifestStartTime() {
        return TimeSpan.ZERO;
    }

    @Nonnull
    @Override
    public TimeSpan getMinimumUpdatePeriod() {
        return TimeSpan.ZERO;
    }

    @Override
    public int getNumStreams() {
        return mStreams.length;
    }

    @Override
    public ProtectionHeader getProtectionHeader() {
        ProtectionHeader protectionHeader = null;

        final com.amazon.avod.playback.smoothstream.ProtectionHeader pss
            = mManifest.getProtectionHeader();

        // A header with null or empty encoded data counts as absent, so isEncrypted is false for
        // it.
        if ((pss != null) && !Strings.isNullOrEmpty(pss.getEncodedProtectionData())) {
            protectionHeader = new SmoothStreamProtectionHeader(pss);
        }

        return protectionHeader;
    }

    public com.amazon.avod.playback.smoothstream.Manifest getRawManifest() {
        return mManifest;
    }

    @Override
    public List<StreamIndex> getStreams() {
        // Returns a copy, so callers cannot change mStreams.
        return ImmutableList.copyOf(mStreams);
    }

    @Override
    public StreamIndex getSubtitleStream() {
        return null;
    }

    @Override
    public TimeSpan getSuggestedFrontMargin() {
        return TimeSpan.ZERO;
    }

    @Override
    public List<StreamIndex> getSupportedAudioStreams(@Nullable final String locale,
                                                      @Nonnull final List<String> supportedFourCCs) {
        Preconditions.checkNotNull(supportedFourCCs, "supportedCodecs");
        final ImmutableList.Builder<StreamIndex> audioStreams = ImmutableList.builder();

        for (final StreamIndex stream : mStreams) {
            final QualityLevel[] qualityLevels = stream.getSortedQualityLevels(0);

            // A null locale accepts any language; otherwise the language must match ignoring case,
            // and the first sorted level's FourCC must be in the supported list, compared exactly.
            if ((qualityLevels.length > 0)
                && supportedFourCCs.contains(qualityLevels[0].getFourCC())
                && ((locale == null) || (locale.equalsIgnoreCase(stream.getLanguage())))) {
                audioStreams.add(stream);
            }
        }

        return audioStreams.build();
    }

    @Nullable
    @Override
    public TimeSpan getTimeshiftBufferDuration() {
        return null;
    }

    @Override
    public StreamIndex getVideoStream() {
        final int videoStreamIndex = ManifestUtil.getVideoStreamIndex(mManifest);
        // ManifestUtil returns -1 when no stream has the video type, which maps to null.
        return videoStreamIndex < 0 ? null : mStreams[videoStreamIndex];
    }

    @Override
    public boolean hasMultiPeriodSupport() {
        return false;
    }

    @Nullable
    @Override
    public Boolean isDynamic() {
        return null;
    }

    @Override
    public boolean isEncrypted() {
        return getProtectionHeader() != null;
    }

    @Override
    public boolean isHD() {
        boolean isHD = false;

        final StreamIndex videoStreamIndex = getVideoStream();

        if (videoStreamIndex != null) {
            // Every level of the video stream is cast to VideoQualityLevel; the loop stops at the
            // first HD level.
            for (final QualityLevel qualityLevel : videoStreamIndex.getSortedQualityLevels(0)) {
                final VideoQualityLevel videoQualityLevel = (VideoQualityLevel) qualityLevel;

                isHD = videoQualityLevel.isHD();
                if (isHD) {
                    break;
                }
            }
        }

        return isHD;
    }

    @Override
    public boolean isHdr() {
        boolean isHDR = false;

        final StreamIndex videoStreamIndex = getVideoStream();

        if (videoStreamIndex != null) {
            final QualityLevel[] videoStreams = videoStreamIndex.getSortedQualityLevels(0);
            final String videoFourCC = (videoStreams.length > 0) ? videoStreams[0].getFourCC() : null;
            // Only the first sorted level's FourCC is checked, lower-cased with Locale.US so the
            // substring test does not depend on the device locale.
            isHDR = (videoFourCC != null) && videoFourCC.toLowerCase(Locale.US).contains("dvhe");
        }

        return isHDR;
    }

    @Nullable
    @Override
    public Boolean isPatternTemplateManifest() {
        return null;
    }

    @Override
    public void release() {
    }

    /**
     * Among streams whose first sorted level matches audioFourCc, picks the one with the lowest
     * bitrate for that level. For example, streams whose lowest levels are 128000 and 96000 yield
     * the second. Returns null when no stream matches.
     */
    private StreamIndex getLowestAudioBitrateStream(final String audioFourCc) {

        int lowestAudioBitrate = Integer.MAX_VALUE;
        int lowestAudioStreamIndex = -1;

        for (int i = 0; i < getNumStreams(); i++) {
            final StreamIndex stream = mStreams[i];
            final String streamAudioFourCc = stream.getSortedQualityLevels(0)[0].getFourCC();

            if (audioFourCc.equalsIgnoreCase(streamAudioFourCc)) {
                final QualityLevel[] lowestQualities = stream.getSortedQualityLevels(0);
                // Strict less-than keeps the earlier stream when two lowest bitrates are equal.
                if (lowestQualities[0].getBitrate() < lowestAudioBitrate) {
                    lowestAudioBitrate = lowestQualities[0].getBitrate();
                    lowestAudioStreamIndex = i;
                }
            }
        }

        return lowestAudioStreamIndex < 0 ? null : mStreams[lowestAudioStreamIndex];
    }
}
