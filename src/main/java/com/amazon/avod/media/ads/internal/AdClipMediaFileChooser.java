package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.MediaFile;
import com.amazon.avod.media.MimeTypes;
import com.amazon.avod.media.ads.internal.config.AdQualityConfig;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Chooses the most appropriate media file for the given the conditions. 
 */
public class AdClipMediaFileChooser {
    
    /**
     * Supplies the average bandwidth used by mediaFileIsSuitable.
     */
    private final DownloadService mDownloadService;
    private final AdQualityConfig mAdQualityConfig;
    
    /**
     * @param downloadService The download service.
     * @param adQualityConfig The {@link AdQualityConfig} Config
     */
    public AdClipMediaFileChooser(final DownloadService downloadService, final AdQualityConfig adQualityConfig) {
        this.mDownloadService = downloadService;
        this.mAdQualityConfig = adQualityConfig;
    }
    
    /**
     * Check if the given media file can be downloaded fast enough given the current network conditions.
     * Uses the ads bitrate padding percentage from AdQuality config to determine if the average actual bandwidth is sufficiently more than what is required.
     * @param mediaFile The media file.
     * @return True if the media file's bitrate fits within the padded average bandwidth
     */
    private boolean mediaFileIsSuitable(final MediaFile mediaFile) {
        // Unboxes the bitrate, so callers must not pass a file with a null bitrate.
        final long adQualityBandwidthBits = DataUnit.KILOBITS.toBits(mediaFile.getBitrateKbps().intValue());
        final int currentBandwidthBits = mDownloadService.getBandwidthStatistics().getAverage();
        
        // The padding is applied as a fraction. With an average of 4,000,000 and a padding of 0.2,
        // files needing up to 3,200,000 bits qualify.
        return adQualityBandwidthBits <= (currentBandwidthBits - (currentBandwidthBits * mAdQualityConfig.getBitratePaddingPercentage()));
    }
    
    /**
     * Identify and return the {@link MediaFile} which has a bit rate which can be consumed in the currently available bandwidth. If there are no such
     * media files then the {@link MediaFile} with lowest bit rate (or an image file) is returned. The media file with the highest bit rate is returned
     * if there are multiple suitable {@link MediaFile} objects.
     * @param mediaFiles List of {@link MediaFile} objects 
     * @return {@link MediaFile} which would ideally be used for download.
     */
    public MediaFile findBestMediaFileForBandwidth(final List<MediaFile> mediaFiles) {
        // An empty list throws IllegalStateException rather than returning null.
        Preconditions.checkState(!mediaFiles.isEmpty(), "List of media files to choose from is empty.");
        
        // Both candidates are seeded with the first file. The flags below record whether the loop
        // actually chose them, so the seed alone is never returned.
        MediaFile fallbackMediaFile = mediaFiles.get(0);
        MediaFile bestMediaFile = mediaFiles.get(0);
        boolean hasLowestBitrateMediaFile = false;
        boolean hasBestMediaFile = false;

        for (final MediaFile mediaFile : mediaFiles) {
            // If bitrate is null + image type or playable + lowest available bitrate:
            if ((mediaFile.getBitrateKbps() == null && MimeTypes.isImageType(mediaFile.getMimeType()))
                    || (isPlayable(mediaFile) && (!hasLowestBitrateMediaFile || (fallbackMediaFile.getBitrateKbps() != null
                            && mediaFile.getBitrateKbps().intValue() <= fallbackMediaFile.getBitrateKbps().intValue())))) {
                fallbackMediaFile = mediaFile;
                hasLowestBitrateMediaFile = true;
            }
        }
        for (final MediaFile mediaFile : mediaFiles) {
            // The fallback is returned anyway when no other file is suitable, so it is not checked.
            if (mediaFile == fallbackMediaFile || mediaFile.getBitrateKbps() == null || !isPlayable(mediaFile)) {
                // Unplayable media files and images without a bitrate are skipped.
            } else {
                if (mediaFileIsSuitable(mediaFile)) {
                    // Uses >=, so among equal bitrates the later file in the list wins.
                    if (!hasBestMediaFile || mediaFile.getBitrateKbps().intValue() >= bestMediaFile.getBitrateKbps().intValue()) {
                        bestMediaFile = mediaFile;
                        hasBestMediaFile = true;
                    }
                }
            }
        }

        // If no media file meets the bitrate, fall back to the lowest bitrate media file.
        final MediaFile chosenMediaFile;

        // Preference is a bandwidth-suitable file, then the fallback. Null is returned when
        // nothing is playable and there is no bitrate-less image.
        if (hasBestMediaFile) {
            chosenMediaFile = bestMediaFile;
        } else if (hasLowestBitrateMediaFile) {
            chosenMediaFile = fallbackMediaFile;
        } else {
            chosenMediaFile = null;
        }

        return chosenMediaFile;
    }

    /**
     * Find a {@link MediaFile} that meets quality requirements, given by the input parameter qualityInKilobitsPerSecond 
     * @param mediaFiles List of {@link MediaFile} objects, sorted in place by bitrate
     * @param qualityInKilobitsPerSecond Quality to match
     * @return The first playable {@link MediaFile} that satisfies quality requirements, otherwise the highest bitrate playable one,
     *         null if no {@link MediaFile} in list is playable
     */
    public MediaFile findMediaFileOfQuality(@Nonnull final List<MediaFile> mediaFiles, final int qualityInKilobitsPerSecond) {
        // An empty list throws IllegalStateException.
        Preconditions.checkState(!mediaFiles.isEmpty(), "List of media files to choose from is empty.");

        final List<MediaFile> sortedMediaFiles = mediaFiles;
        // Sorts the caller's list in place, because this is the same list object.
        Collections.sort(sortedMediaFiles, MediaFile.getBitrateComparator());
        
        // Find the first MediaFile that returns true on isPlayable with a bitrate at least as high as the bitrate specified.
        MediaFile mediaFileChosen = null;
        for (int i = 0; i < sortedMediaFiles.size(); i++) {
            final MediaFile currentMediaFile = sortedMediaFiles.get(i);
            if (!isPlayable(currentMediaFile)) {
                continue;
            }
            // Remembered even when below the quality, so if no file reaches it, the last playable
            // file in sorted order is returned.
            mediaFileChosen = currentMediaFile;
            if (currentMediaFile.getBitrateKbps() != null
                    && currentMediaFile.getBitrateKbps().intValue() >= qualityInKilobitsPerSecond) {
                break;
            }
        }

        return mediaFileChosen;
    }

    /**
     * Checks if any Media file in the list is playable based on the config values.
     * @return boolean true if a Media file is playable.
     */
    public boolean hasPlayableFile(List<MediaFile> mediaFiles) {
        // An empty list yields false.
        for (MediaFile mediaFile : mediaFiles) {
            if(isPlayable(mediaFile)){
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the Media file is playable based on the config values passed in.
     * @return boolean true if Media file is playable.
     */
    public boolean isPlayable(MediaFile mediaFile) {
        boolean mediaFileIsPlayable = false;
        // Image files are treated as playable without any range checks.
        if (!MimeTypes.isImageType(mediaFile.getMimeType())) {
            // Playable non-image files must have a bitrate set and a video type.
            if (mediaFile.getBitrateKbps() == null) {
                // Checked before the bitrate range below, which unboxes the bitrate.
                return mediaFileIsPlayable;
            }

            if (!MimeTypes.isVideoType(mediaFile.getMimeType()))  {
                return mediaFileIsPlayable;
            }

            // Playable files have resolutions and bitrates within the configured ranges.
            final Range<Integer> acceptableResolutionWidthRange = Range.closed(mAdQualityConfig.getMinimumPlayableHorizontalResolution(), mAdQualityConfig.getMaximumPlayableHorizontalResolution());
            final Range<Integer> acceptableResolutionHeightRange = Range.closed(mAdQualityConfig.getMinimumPlayableVerticalResolution(), mAdQualityConfig.getMaximumPlayableVerticalResolution());
            final Range<Integer> acceptableBitrateRange = Range.closed(mAdQualityConfig.getLowestPlayableBitrate(), mAdQualityConfig.getHighestPlayableBitrate());

            if (!acceptableResolutionWidthRange.contains(mediaFile.getWidth())) {
                return mediaFileIsPlayable;
            }

            if (!acceptableResolutionHeightRange.contains(mediaFile.getHeight())) {
                return mediaFileIsPlayable;
            }

            // The bitrate is converted to bits and narrowed to int before comparing, so the
            // configured bitrate bounds are in bits.
            if (!acceptableBitrateRange.contains((int) DataUnit.KILOBITS.toBits(mediaFile.getBitrateKbps().intValue()))) {
                return mediaFileIsPlayable;
            }
        }
        mediaFileIsPlayable = true;
        return mediaFileIsPlayable;
   }
}
