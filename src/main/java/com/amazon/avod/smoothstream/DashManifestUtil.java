package com.amazon.avod.smoothstream;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.smoothstream.dash.DashManifestJni;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Static helpers for DASH chunk indexing, chunk timing and bitrate selection. "Absolute" indices
 * count from the full manifest, and "relative" ones from the start of a sliced sub-manifest.
 */
public class DashManifestUtil {
    /**
     * Converts a full-manifest chunk index to one counted from the start of a sliced sub-manifest.
     * Unsliced manifests need no offset. Example: start number 100 and absolute index 105 give 5.
     */
    public static int convertAbsoluteToRelativeIndex(@Nonnull final DashManifestJni manifestDashJni,
                                                     final long streamId,
                                                     final int chunkIndex,
                                                     final boolean isSliced) {
        if (!isSliced) {
            return chunkIndex;
        }

        // The offset always comes from the stream's quality level at index 0. Every conversion for
        // the stream uses that level's start number.
        final long streamQuality = manifestDashJni.getStreamQualityLevel(streamId, 0);
        return chunkIndex - manifestDashJni.getQualityLevelChunkStartNumber(streamQuality);
    }

    /**
     * Parses "W:H" into W / H, e.g. "4:3" gives 1.333. It returns -1.0 for null or empty input,
     * anything other than exactly two parts, unparsable numbers, or any part that is zero or
     * negative.
     */
    public static double convertAspectRatioStringToDouble(@Nullable final String aspectRatioString) {
        double aspectRatio = -1.0d;
        // Heuristic Code: "aspectRatio": "16:9" => 1.777
        if (!Strings.isNullOrEmpty(aspectRatioString)) {
            final String[] arrayStrings = aspectRatioString.split(":");
            if (arrayStrings.length == 2) {
                try {
                    final double numerator = Double.valueOf(arrayStrings[0]);
                    final double denominator = Double.valueOf(arrayStrings[1]);
                    // Rejecting zero and negative parts also keeps the division away from a zero
                    // denominator.
                    if (!(numerator <= 0.0) && !(denominator <= 0.0)) {
                        aspectRatio = numerator / denominator;
                    }
                } catch (final NumberFormatException ignored) {
                    /*
                     * aspectRatio will keep its default value if
                     * numerator or denominator cannot be parsed
                     */
                }
            }
        }
        return aspectRatio;
    }

    /**
     * Inverse of convertAbsoluteToRelativeIndex. Example: start number 100 and relative index 5
     * give 105.
     */
    public static int convertRelativeToAbsoluteIndex(@Nonnull final DashManifestJni manifestDashJni,
                                                     final long streamId,
                                                     final int chunkIndex,
                                                     final boolean isSliced) {
        if (!isSliced) {
            return chunkIndex;
        }

        final long streamQuality = manifestDashJni.getStreamQualityLevel(streamId, 0);
        return chunkIndex + manifestDashJni.getQualityLevelChunkStartNumber(streamQuality);
    }

    /**
     * From an array of qualityLevels, return the index of the item which has the closest
     * bitrate to the provided estimated bandwidth.
     *
     * @param qualityLevels array to look through
     * @param bitrateBitsPerSecondToFind bitrate we want to look for
     *
     * @return index within qualityLevels that has the closest bitrate to
     *         bitrateBitsPerSecondToFind. If there are two items with identical differences
     *         to bitrateBitsPerSecondToFind, the first qualityLevel found in qualityLevels
     *         which has that distance will be returned.
     */
    public static int findClosestQualityIndex(final QualityLevel[] qualityLevels, final int bitrateBitsPerSecondToFind) {
        // The comparison below is strict, so on a tie the earliest index wins. Example: levels
        // 1000 and 3000 with target 2000 give index 0.
        checkNotNull(qualityLevels, "qualityLevels");
        checkArgument(qualityLevels.length > 0, "qualityLevels should have at least 1 element");
        checkArgument(bitrateBitsPerSecondToFind >= 0, "bitrateBitsPerSecondToFind");

        int bitrateDifference = Integer.MAX_VALUE;
        int matchingQualityLevelIndex = qualityLevels.length;
        for (int i = 0; i < qualityLevels.length; i++) {
            final int qualityDifference = Math.abs(qualityLevels[i].getBitrate() -  bitrateBitsPerSecondToFind);
            if (qualityDifference < bitrateDifference) {
                matchingQualityLevelIndex = i;
                bitrateDifference = qualityDifference;
            }
        }
        return matchingQualityLevelIndex;
    }

    /**
     * Find the index of a chunk in the given stream that should be at the provided 'timeNanos'
     * in playback by searching through the chunks in the manifest, converted to an index
     * into the full manifest when the manifest is sliced.
     *
     * @param timeScaleTicksPerSecond Time scale ticks (Hz), per second, for all timestamps.
     * @param manifestDashJni Reference to manifest to query.
     * @param streamId Stream id used for segment template lookups.
     * @param streamIdType Stream id used for timestamp and segment duration lookups.
     * @param chunkCount Count of all fragments for the desired stream.
     * @param timeNanos Time we want to search for chunks in the stream near.
     * @param manifestSliced Flag indicating whether the intended 'streamId' deals with
     *     sub-manifests or not, for adjusting indices as needed.
     *
     * @return Best matching chunk index relative to the full manifest.
     */
    public static int getAbsoluteChunkIndexFromNanos(final long timeScaleTicksPerSecond,
            @Nonnull final DashManifestJni manifestDashJni,
            final long streamId,
            final long streamIdType,
            final int chunkCount,
            final long timeNanos,
            final boolean manifestSliced) {
        // Searches within the possibly sliced manifest, then shifts the result into full-manifest
        // numbering.
        final int relativeIndex = getChunkIndexFromNanos(
            timeScaleTicksPerSecond, manifestDashJni, streamId, streamIdType, chunkCount, timeNanos, manifestSliced);

        final int absoluteIndex =
            convertRelativeToAbsoluteIndex(manifestDashJni, streamId, relativeIndex, manifestSliced);
        return absoluteIndex;
    }

    /**
     * Get the duration of multiple chunks.
     * @param timeScaleTicksPerSecond TimeScale for all chunks.
     * @param manifestDashJni Reference to manifest to query.
     * @param streamId Stream id used for segment template lookups.
     * @param streamIdType Stream id used for segment duration lookups.
     * @param chunkCount Count of all fragments for the desired stream.
     * @param fromChunkIndex Starting chunk index to get duration from.  Value of 0 is first chunk and so on. (start inclusive)
     * @param toChunkIndex Last chunk index to get duration up to.  Value of 7 ends as the 8th chunk (if zero based) (end inclusive).
     * @param applyOffset Whether the manifest is sliced; not used here.
     *
     * @return Duration in nanoseconds.
     */
    @VisibleForTesting
    static long getChunksDurationInNanos(final long timeScaleTicksPerSecond,
            @Nonnull final DashManifestJni manifestDashJni,
            final long streamId,
            final long streamIdType,
            final int chunkCount,
            final int fromChunkIndex,
            final int toChunkIndex,
            final boolean applyOffset) {
        // Indices here are relative to the given manifest, and both ends are inclusive. Example:
        // from 2 to 4 sums three chunk durations. applyOffset is ignored.
        checkNotNull(manifestDashJni, "manifestDashJni");
        checkArgument(timeScaleTicksPerSecond > 0, "timeScale");
        checkArgument(chunkCount > 0, "chunkCount");
        checkArgument(fromChunkIndex >= 0, "fromChunkIndex");
        checkArgument(toChunkIndex >= 0, "toChunkIndex");
        checkArgument(toChunkIndex >= fromChunkIndex);
        // Only segment-list streams are bounds-checked against chunkCount.
        if (manifestDashJni.isSegmentListBased(streamId)) {
            checkArgument(chunkCount > toChunkIndex, "toChunkIndex is OOB");
        }

        int fragmentIndex = fromChunkIndex;
        long tempDuration = 0;
        // Template-based streams look durations up by streamId; all others look them up by
        // streamIdType.
        final boolean segmentTemplate = manifestDashJni.isSegmentTemplateBased(streamId);
        while (fragmentIndex <= toChunkIndex) {
            tempDuration += segmentTemplate ?
                manifestDashJni.getStreamChunkDurationFromSegmentTemplate(streamId, fragmentIndex) :
                manifestDashJni.getStreamChunkDurationFromSegmentDurations(streamIdType, fragmentIndex);
            ++fragmentIndex;
        }

        // Ticks are summed first and converted once, so the tick-to-nanosecond conversion is
        // applied only once. Example: timescale 90000 and three chunks of 180000 ticks give 540000
        // ticks, i.e. 6 s.
        return TimeSpan.nanosecondsFromTimeScale(tempDuration, timeScaleTicksPerSecond);
    }

    /**
     * Get the duration of multiple chunks given indices into the full manifest.
     *
     * @param timeScaleTicksPerSecond TimeScale for all chunks.
     * @param manifestDashJni Reference to manifest to query.
     * @param streamId Stream id used for segment template lookups.
     * @param streamIdType Stream id used for segment duration lookups.
     * @param chunkCount Count of all fragments for the desired stream.
     * @param fromAbsoluteIndex Starting chunk index to get duration from.  Value of 0 is first chunk and so on. (start inclusive)
     * @param toAbsoluteIndex Last chunk index to get duration up to.  Value of 7 ends as the 8th chunk (if zero based) (end inclusive).
     * @param applyOffset Whether the indices are converted for a sliced manifest.
     *
     * @return Duration in nanoseconds.
     */
    public static long getChunksDurationInNanosFromAbsoluteIndices(final long timeScaleTicksPerSecond,
            @Nonnull final DashManifestJni manifestDashJni,
            final long streamId,
            final long streamIdType,
            final int chunkCount,
            final int fromAbsoluteIndex,
            final int toAbsoluteIndex,
            final boolean applyOffset) {
        // Make the indices relative if the manifest is a sub-manifest
        final int fromRelativeIndex =
            convertAbsoluteToRelativeIndex(manifestDashJni, streamId, fromAbsoluteIndex, applyOffset);
        // Both ends shift by the same offset, so the span's chunk count is unchanged.
        final int toRelativeIndex =
            convertAbsoluteToRelativeIndex(manifestDashJni, streamId, toAbsoluteIndex, applyOffset);

        return getChunksDurationInNanos(timeScaleTicksPerSecond, manifestDashJni,
            streamId, streamIdType, chunkCount, fromRelativeIndex, toRelativeIndex, applyOffset);
    }

    /**
     * Get a qualityLevel (stream quality group), greater than or equal to a specified bitrate.
     *
     * @param qualityLevels array to look through
     * @param bitrateBitsPerSecondToFind bitrate we want to look for
     *
     * @return index within qualityLevels that has a bitrate greater than or equal to
     *         bitrateBitsPerSecondToFind. If no bitrate can be found which is greater than
     *         or equal to bitrateBitsPerSecondToFind, the largest bitrate will be returned.
     */
    public static int getQualityLevelIndexGreaterThanEqual(final QualityLevel[] qualityLevels, final int bitrateBitsPerSecondToFind) {
        checkNotNull(qualityLevels, "qualityLevels");
        checkArgument(qualityLevels.length > 0, "qualityLevels should have at least 1 element");
        checkArgument(bitrateBitsPerSecondToFind >= 0, "bitrateBitsPerSecondToFind");

        // Tracks the smallest bitrate that is >= the target, falling back to the highest bitrate.
        // Strict comparisons keep the first index among equal bitrates. Example: 500, 1500, 3000
        // with target 1000 give index 1, and target 4000 gives index 2.
        int matchingQualityLevelIndex = -1;
        int matchingQualityLevelBitrate = Integer.MAX_VALUE;

        int maxQualityLevelIndex = -1;
        int maxQualityLevelBitrate = Integer.MIN_VALUE;
        for (int i = 0; i < qualityLevels.length; i++) {
            final int currentQualityLevelBitrate = qualityLevels[i].getBitrate();

            if (currentQualityLevelBitrate > maxQualityLevelBitrate) {
                maxQualityLevelIndex = i;
                maxQualityLevelBitrate = currentQualityLevelBitrate;
            }

            if ((currentQualityLevelBitrate >= bitrateBitsPerSecondToFind) &&
                    (currentQualityLevelBitrate < matchingQualityLevelBitrate)) {
                matchingQualityLevelIndex = i;
                matchingQualityLevelBitrate = currentQualityLevelBitrate;
            }
        }

        if (matchingQualityLevelIndex < 0) {
            return maxQualityLevelIndex;
        }

        return matchingQualityLevelIndex;
    }

    /**
     * Get a qualityLevel (stream quality group), less than or equal to a specified bitrate.
     *
     * @param qualityLevels array to look through
     * @param bitrateBitsPerSecondToFind bitrate we want to look for
     *
     * @return index within qualityLevels that has a bitrate less than or equal to
     *         bitrateBitsPerSecondToFind. If no bitrate can be found which is less than
     *         or equal to bitrateBitsPerSecondToFind, the smallest bitrate will be returned.
     */
    public static int getQualityLevelIndexLessThanEqual(final QualityLevel[] qualityLevels, final int bitrateBitsPerSecondToFind) {
        checkNotNull(qualityLevels, "qualityLevels");
        checkArgument(qualityLevels.length > 0, "qualityLevels should have at least 1 element");
        checkArgument(bitrateBitsPerSecondToFind >= 0, "bitrateBitsPerSecondToFind");

        // Tracks the largest bitrate that is <= the target, falling back to the lowest bitrate.
        // Example: 500, 1500, 3000 with target 1000 give index 0, and target 2000 gives index 1.
        int matchingQualityLevelIndex = -1;
        int matchingQualityLevelBitrate = Integer.MIN_VALUE;

        int minQualityLevelIndex = -1;
        int minQualityLevelBitrate = Integer.MAX_VALUE;
        for (int i = 0; i < qualityLevels.length; i++) {
            final int currentQualityLevelBitrate = qualityLevels[i].getBitrate();

            if (currentQualityLevelBitrate < minQualityLevelBitrate) {
                minQualityLevelIndex = i;
                minQualityLevelBitrate = currentQualityLevelBitrate;
            }

            if ((currentQualityLevelBitrate <= bitrateBitsPerSecondToFind) &&
                    (currentQualityLevelBitrate > matchingQualityLevelBitrate)) {
                matchingQualityLevelIndex = i;
                matchingQualityLevelBitrate = currentQualityLevelBitrate;
            }
        }

        if (matchingQualityLevelIndex < 0) {
            return minQualityLevelIndex;
        }

        return matchingQualityLevelIndex;
    }

    /**
     * Returns the index of the chunk covering timeNanos, relative to this manifest. The binary
     * search requires chunk timestamps to ascend with index. Timestamps are converted from ticks
     * to nanoseconds before every comparison.
     */
    @VisibleForTesting
    static int getChunkIndexFromNanos(final long timeScaleTicksPerSecond,
            @Nonnull final DashManifestJni manifestDashJni,
            final long streamId,
            final long streamIdType,
            final int chunkCount,
            final long timeNanos,
            final boolean manifestSliced) {
        checkArgument(timeScaleTicksPerSecond > 0, "timeScale");
        checkArgument(chunkCount > 0, "chunkCount");
        checkArgument(timeNanos >= 0, "targetTimeNanos");
        checkNotNull(manifestDashJni, "manifestDashJni");

        int endChunkIndex = chunkCount - 1;

        final boolean timelineTemplate = manifestDashJni.isSegmentTemplateBased(streamId);

        // The last chunk marks where the stream ends
        final long lastChunkStartNanos = TimeSpan.nanosecondsFromTimeScale(timelineTemplate ?
                manifestDashJni.getStreamChunkTimeStampFromSegmentTemplate(streamId, endChunkIndex) :
                manifestDashJni.getStreamChunkTimestamp(streamIdType, endChunkIndex),
                timeScaleTicksPerSecond);
        final long lastChunkDurationNanos = TimeSpan.nanosecondsFromTimeScale(timelineTemplate ?
                manifestDashJni.getStreamChunkDurationFromSegmentTemplate(streamId, endChunkIndex) :
                manifestDashJni.getStreamChunkDurationFromSegmentDurations(streamIdType, endChunkIndex),
                timeScaleTicksPerSecond);

        // The stream's end is the last chunk's start plus its duration. Times at or beyond it skip
        // the search.
        final long totalTime = lastChunkStartNanos + lastChunkDurationNanos;

        if (timeNanos >= totalTime) {
            // Past the end: a sliced manifest extrapolates using the last chunk's duration
            final int intendedIndex = manifestSliced ?
                    (int) ((timeNanos - totalTime) / lastChunkDurationNanos) + 1 : 0;
            return endChunkIndex + intendedIndex;
        }

        int beginChunkIndex = 0;

        // Binary search for the chunk covering timeNanos
        while (beginChunkIndex < endChunkIndex) {
            // Written as half the span plus begin so the midpoint cannot overflow int the way
            // begin + end could.
            final int currentChunkIndex = (endChunkIndex - beginChunkIndex) / 2 + beginChunkIndex;

            final long chunkStartNanos = TimeSpan.nanosecondsFromTimeScale(timelineTemplate ?
                    manifestDashJni.getStreamChunkTimeStampFromSegmentTemplate(streamId, currentChunkIndex) :
                    manifestDashJni.getStreamChunkTimestamp(streamIdType, currentChunkIndex),
                    timeScaleTicksPerSecond);
            final long chunkEndNanos = TimeSpan.nanosecondsFromTimeScale(timelineTemplate ?
                    manifestDashJni.getStreamChunkDurationFromSegmentTemplate(streamId, currentChunkIndex) :
                    manifestDashJni.getStreamChunkDurationFromSegmentDurations(streamIdType, currentChunkIndex),
                    timeScaleTicksPerSecond) + chunkStartNanos;

            // Chunks are half-open [start, end), so a time exactly on a chunk's end belongs to the
            // next chunk.
            if (chunkEndNanos <= timeNanos) {
                beginChunkIndex = currentChunkIndex + 1;
            } else if (timeNanos >= chunkStartNanos) {
                return currentChunkIndex;
            } else {
                endChunkIndex = currentChunkIndex - 1;
            }
        }

        // Reached only without an exact hit, e.g. a time before the first chunk or inside a gap
        // between chunks. The begin index is returned then.
        return beginChunkIndex;
    }

    /**
     * Either dimension alone is enough, e.g. 1280x536 counts as HD.
     */
    public static boolean isHDQuality(final int height, final int width) {
        return height >= 720 || width >= 1280;
    }

    /**
     * @param chunkCount Count of chunks available in the manifest.
     * @param chunkIndex Index of the chunk to check.
     * @return boolean indicating if chunk is the last chunk
     */
    public static boolean isLastChunk(final int chunkCount, final int chunkIndex) {
        // Indices are zero-based. An out-of-range index throws IllegalArgumentException instead of
        // returning false.
        checkArgument(chunkCount > 0, "chunkCount");
        checkArgument(chunkIndex >= 0, "chunkIndex");
        checkArgument(chunkIndex < chunkCount, "Chunk index should be less than the number of chunks.");

        return chunkCount - 1 == chunkIndex;
    }
}
