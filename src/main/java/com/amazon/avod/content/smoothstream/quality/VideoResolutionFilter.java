package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.VideoResolution;
import com.google.common.base.Preconditions;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Lists the resolutions a video stream can be played at: those of its quality levels that the
 * clamper allows.
 */
public class VideoResolutionFilter {
    private final QualityLevelClamper mClamper;
    private final StreamIndex mVideoStream;

    public VideoResolutionFilter(@Nonnull final QualityLevelClamper clamper, @Nonnull final StreamIndex videoStream) {
        mClamper = Preconditions.checkNotNull(clamper, "clamper");
        mVideoStream = Preconditions.checkNotNull(videoStream, "videoStream");
    }

    /**
     * @param physicalIndex the chunk whose quality levels count.
     * @return the distinct allowed resolutions, from the lowest bitrate's up, so the last one is the
     *         highest.
     */
    @Nonnull
    public VideoResolution[] getResolutions(final int physicalIndex) {
        final Set<VideoResolution> resolutions = new LinkedHashSet<>();
        for (final QualityLevel qualityLevel : mVideoStream.getSortedQualityLevels(physicalIndex)) {
            final VideoQualityLevel videoQualityLevel = (VideoQualityLevel) qualityLevel;
            if (mClamper.isValidQualityLevel(videoQualityLevel)) {
                resolutions.add(new VideoResolution(videoQualityLevel.getMaxWidth(), videoQualityLevel.getMaxHeight(),
                        mVideoStream.getDisplayAspectRatio()));
            }
        }
        return resolutions.toArray(new VideoResolution[resolutions.size()]);
    }
}
