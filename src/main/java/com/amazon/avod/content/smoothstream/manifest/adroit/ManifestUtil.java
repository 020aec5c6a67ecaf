/*
 * Static helpers that answer index, time and bitrate questions about a parsed manifest. They
 * locate streams by index or by type, find chunks by index or by playback time, sum chunk
 * durations and timestamps in nanoseconds, and pick the quality level nearest a requested bitrate.
 * Many methods come in pairs: one takes a manifest plus a stream index, checks its arguments and
 * delegates to one that takes a StreamIndex directly. Chunk times are kept in manifest time-scale
 * units and are converted with TimeSpan using the manifest's time scale. The class holds no state.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.smoothstream.Chunk;
import com.amazon.avod.playback.smoothstream.Manifest;
import com.amazon.avod.playback.smoothstream.QualityLevel;
import com.amazon.avod.playback.smoothstream.StreamIndex;
import com.amazon.avod.playback.smoothstream.VideoQualityLevel;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

class ManifestUtil {

    /**
     * Scans every level for the smallest absolute bitrate difference. The strict comparison keeps
     * the earliest index on a tie. For example, with 300, 500 and 700 and a request of 600, the
     * deltas are 300, 100 and 100, so the result is 1. An empty array skips the loop and returns
     * its length, 0.
     */
    public static int findClosestQualityIndex(final QualityLevel[] qualityLevels, final int requestedBitrate) {
        int deltaMin = Integer.MAX_VALUE;
        int smallestDeltaIndex = qualityLevels.length;

        for (int i = 0; i < qualityLevels.length; ++i) {
            final int delta = Math.abs(qualityLevels[i].getBitrate() - requestedBitrate);
            if (delta < deltaMin) {
                smallestDeltaIndex = i;
                deltaMin = delta;
            }
        }

        return smallestDeltaIndex;
    }

    /**
     * Returns the chunk specified by the stream and chunk indices.
     * 
     * @throws IllegalArgumentException if manifest is null.
     * @throws IndexOutOfBoundsException if stream and chunk index are out of bounds.
     */
    public static Chunk getChunkByIndex(final Manifest manifest, final int streamIndex, final int chunkIndex) {
        // A null manifest fails with IllegalArgumentException, but bad indexes fail with
        // IndexOutOfBoundsException, unlike getStream, which uses IllegalArgumentException for
        // both.
        if (manifest == null) {
            throw new IllegalArgumentException();
        }
        
        final StreamIndex[] availableStreams = manifest.getAvailableStreams();
        
        if ((streamIndex < 0) || (streamIndex >= availableStreams.length)) {
            throw new IndexOutOfBoundsException();
        }
        
        final StreamIndex stream = availableStreams[streamIndex];
        
        // The chunk index is checked in the StreamIndex overload, so both overloads share one
        // bounds rule.
        return getChunkByIndex(stream, chunkIndex);
    }

    /**
     * Returns the chunk specified by the stream and chunk indices.
     *
     * @throws IndexOutOfBoundsException if stream and chunk index are out of bounds.
     */
    public static Chunk getChunkByIndex(final StreamIndex stream, final int chunkIndex) {
        final Chunk[] chunks = stream.getChunks();
        
        if ((chunkIndex < 0) || (chunkIndex >= chunks.length)) {
            throw new IndexOutOfBoundsException();
        }

        return chunks[chunkIndex];
    }

    /**
     * Returns the duration of the specified chunk in nanoseconds.
     * 
     * @throws IllegalArgumentException if manifest is null or stream and chunk index are out of bounds.
     */
    public static long getChunkDurationInNanos(final Manifest manifest, final int streamIndex, final int chunkIndex) {
        // A single chunk is the inclusive range from chunkIndex to chunkIndex, so it gets the same
        // null and range checks as the multi-chunk version.
        return getChunksDurationInNanos(manifest, streamIndex, chunkIndex, chunkIndex);
    }

    /**
     * Returns the index of the chunk corresponding to the given stream and time (nanoseconds).
     *
     * @throws IllegalArgumentException when given manifest is null.
     * @throws IllegalArgumentException when given stream index is incorrect in context of the given manifest.
     */
    public static int getChunkIndex(final Manifest manifest, final int streamIndex, final long timeNanos) {
        // getStream rejects a null manifest or an out-of-range stream index before the search
        // runs.
        return getChunkIndex(manifest, getStream(manifest, streamIndex), timeNanos);
    }

    /**
     * Returns the index of the chunk corresponding to the given stream and time (nanoseconds).
     */
    public static int getChunkIndex(final Manifest manifest, final StreamIndex stream, final long timeNanos) {
        // Binary search that treats each chunk as the half-open interval from its timestamp to its
        // timestamp plus duration. It requires chunks sorted by timestamp. For example, with 2 s
        // chunks at 0, 2 and 4 s, a time of 3 s hits mid 1, whose interval is [2, 4), so it
        // returns 1. A time of exactly 4 s is at chunk 1's end and moves on to chunk 2.
        final Chunk[] chunks = stream.getChunks();
        final long timeScale = manifest.getTimeScale();

        int lo = 0;
        int hi = chunks.length - 1;

        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi would overflow int.
            final int mid = (lo + hi) >>> 1;
            final Chunk midChunk = chunks[mid];
            final long startTimeNanos = TimeSpan.nanosecondsFromTimeScale(midChunk.getTimeStamp(), timeScale);
            final long endTimeNanos =
                startTimeNanos + TimeSpan.nanosecondsFromTimeScale(midChunk.getDuration(), timeScale);

            if (endTimeNanos <= timeNanos) {
                lo = mid + 1;
            } else if (timeNanos < startTimeNanos) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }

        // Reached when no chunk interval contains the time; the last index is returned whatever
        // the time was, and an empty stream gives -1.
        return chunks.length - 1;
    }

    /**
     * Keeps the raw timestamp and time scale in the TimeSpan instead of converting to nanoseconds
     * here.
     */
    public static TimeSpan getChunkTimeStamp(final Manifest manifest, final int streamIndex, final int chunkIndex) {
        final Chunk chunk = getChunkByIndex(manifest, streamIndex, chunkIndex);

        return new TimeSpan(chunk.getTimeStamp(), manifest.getTimeScale());
    }

    /**
     * Returns the timestamp of the specified chunk in nanoseconds.
     * 
     * @throws IndexOutOfBoundsException if stream and chunk index are out of bounds.
     */
    public static long getChunkTimeStampInNanos(final Manifest manifest,
                                                final StreamIndex stream,
                                                final int chunkIndex) {
        final Chunk chunk = getChunkByIndex(stream, chunkIndex);
        
        // Bounds are checked against the given stream only; the manifest supplies just the time
        // scale.
        return TimeSpan.nanosecondsFromTimeScale(chunk.getTimeStamp(), manifest.getTimeScale());
    }

    public static long getChunksDurationInNanos(final Manifest manifest,
                                                final int streamIndex,
                                                final int fromChunkIndex,
                                                final int toChunkIndex) {
        if (manifest == null) {
            throw new IllegalArgumentException("manifest is null");
        }
        
        // Both indexes are inclusive, so from equal to to is allowed and covers one chunk.
        if (fromChunkIndex > toChunkIndex) {
            throw new IllegalArgumentException(String.format(Locale.US, "fromChunkIndex(%d) > toChunkIndex(%d)",
                fromChunkIndex, toChunkIndex));
        }

        final StreamIndex[] availableStreams = manifest.getAvailableStreams();
        // Only the upper bound of streamIndex is checked here.
        if (streamIndex >= availableStreams.length) {
            throw new IllegalArgumentException(String.format(Locale.US, "streamIndex(%d length: %d) is OOB",
                streamIndex, availableStreams.length));
        }

        // The range is checked for the chosen stream's chunk array in the overload below.
        return getChunksDurationInNanos(manifest, availableStreams[streamIndex], fromChunkIndex,
                                        toChunkIndex);
    }

    public static long getChunksDurationInNanos(final Manifest manifest,
                                                final StreamIndex stream,
                                                final int fromChunkIndex,
                                                final int toChunkIndex) {
        final Chunk[] chunks = stream.getChunks();

        // Only toChunkIndex is checked against the chunk count; since from is not above to, the
        // loop stays below the array length.
        if (chunks.length <= toChunkIndex) {
            throw new IllegalArgumentException(String.format(Locale.US, "toChunkIndex(%d length: %d) is OOB",
                toChunkIndex, chunks.length));
        }

        // Durations are summed in time-scale units and converted once at the end, so rounding is
        // applied to the total rather than per chunk.
        long duration = 0;

        for (int i = fromChunkIndex; i <= toChunkIndex; ++i) {
            final Chunk chunk = chunks[i];
            duration += chunk.getDuration();
        }
        return TimeSpan.nanosecondsFromTimeScale(duration, manifest.getTimeScale());
    }

    public static int getClosestQualityLevelIndex(final Manifest manifest,
                                                  final int streamIndex,
                                                  final int requestedBitrate) {
        // The stream is read straight from the array, so a bad streamIndex throws the array's own
        // exception.
        final StreamIndex stream = manifest.getAvailableStreams()[streamIndex];

        return findClosestQualityIndex(stream.getQualityLevels(), requestedBitrate);
    }

    public static TimeSpan getDuration(final Manifest manifest) {
        return new TimeSpan(manifest.getDuration(), manifest.getTimeScale());
    }

    /**
     * Returns null instead of throwing when streamIndex or qualityLevelIndex is at or beyond its
     * array's length; a null manifest still throws IllegalArgumentException.
     */
    public static QualityLevel getQualityLevel(
        final Manifest manifest,
        final int streamIndex,
        final int qualityLevelIndex) {

        if (manifest == null) {
            throw new IllegalArgumentException();
        }
        
        if (streamIndex < manifest.getAvailableStreams().length &&
            qualityLevelIndex < manifest.getAvailableStreams()[streamIndex].getQualityLevels().length) {
            
            return manifest.getAvailableStreams()[streamIndex].getQualityLevels()[qualityLevelIndex];
        }

        return null;
    }

    public static int getQualityLevelIndexGreaterThanEqual(final Manifest manifest, final int streamIndex,
                                                    final int bitrate) {
        return getQualityLevelIndexGreaterThanEqual(manifest.getAvailableStreams()[streamIndex].getQualityLevels(),
                bitrate);
    }

    /**
     * Picks the lowest bitrate at or above the request and otherwise falls back to the highest
     * level. With 300, 500 and 700, a request of 600 gives index 2 (700) and a request of 800 also
     * gives index 2 as the fallback. An empty array gives -1.
     */
    public static int getQualityLevelIndexGreaterThanEqual(final QualityLevel[] levels, final int bitrate) {
        int min = Integer.MAX_VALUE;
        int minIndex = -1;

        int max = Integer.MIN_VALUE;
        int maxIndex = -1;

        for (int i = 0; i < levels.length; ++i) {
            final int tempBitrate = levels[i].getBitrate();

            if (tempBitrate > max) {
                max = tempBitrate;
                maxIndex = i;
            }

            // Strict less-than keeps the earlier index when two levels share a bitrate.
            if ((tempBitrate >= bitrate) && (tempBitrate < min)) {
                min = tempBitrate;
                minIndex = i;
            }
        }

        return minIndex >= 0 ? minIndex : maxIndex;
    }

    public static int getQualityLevelIndexLessThanEqual(final Manifest manifest, final int streamIndex,
                                                 final int bitrate) {
        return getQualityLevelIndexLessThanEqual(manifest.getAvailableStreams()[streamIndex].getQualityLevels(), bitrate);
    }

    /**
     * Mirror of the greater-than-or-equal search: picks the highest bitrate at or below the
     * request and otherwise falls back to the lowest level. With 300, 500 and 700, a request of
     * 600 gives index 1 (500) and a request of 200 gives index 0. An empty array gives -1.
     */
    public static int getQualityLevelIndexLessThanEqual(final QualityLevel[] levels, final int bitrate) {
        int min = Integer.MAX_VALUE;
        int minIndex = -1;

        int max = Integer.MIN_VALUE;
        int maxIndex = -1;

        for (int i = 0; i < levels.length; ++i) {
            final int tempBitrate = levels[i].getBitrate();

            if (tempBitrate < min) {
                min = tempBitrate;
                minIndex = i;
            }

            if ((tempBitrate <= bitrate) && (tempBitrate > max)) {
                max = tempBitrate;
                maxIndex = i;
            }
        }

        return maxIndex >= 0 ? maxIndex : minIndex;
    }

    /**
     * Unlike getChunkByIndex, a bad index here raises IllegalArgumentException, which
     * getChunkIndex documents for its callers.
     */
    public static StreamIndex getStream(final Manifest manifest, final int streamIndex) {
        if (manifest == null) {
            throw new IllegalArgumentException();
        }
        
        final StreamIndex[] availableStreams = manifest.getAvailableStreams();
        
        if ((streamIndex < 0) || (streamIndex >= availableStreams.length)) {
            throw new IllegalArgumentException();
        }
        
        return availableStreams[streamIndex];
    }

    /**
     * Returns the first stream whose type string parses to streamType, or -1 when none matches or
     * the stream array is null.
     */
    public static int getStreamIndex(final Manifest manifest, final StreamType streamType) {
        int streamIndex = -1;
        if (manifest == null) {
            throw new IllegalArgumentException();
        }
        
        int i = 0;
        
        if (manifest.getAvailableStreams() != null) {
            
            for (i = 0; i < manifest.getAvailableStreams().length; ++i) {
                final StreamIndex streamIndexInstance = manifest.getAvailableStreams()[i];
                
                // Streams with no type are skipped before parsing, so StreamType.fromString never
                // receives null here.
                if (streamIndexInstance.getType() == null) {
                    continue;
                }
                
                if (streamType == StreamType.fromString(streamIndexInstance.getType())) {
                    streamIndex = i;
                    break;
                }
            }
            
        }

        return streamIndex;
    }

    public static int getVideoStreamIndex(final Manifest manifest) {
        return getStreamIndex(manifest, StreamType.VIDEO);
    }

    /**
     * Either dimension alone is enough: a 1280x536 level counts as HD through its width even
     * though its height is under 720.
     */
    public static boolean isHDQuality(final VideoQualityLevel qualityLevel) {
        return (qualityLevel.getMaxHeight() >= 720) || (qualityLevel.getMaxWidth() >= 1280);
    }

    public static boolean isLastChunk(final Manifest manifest,
                                      final int streamIndex,
                                      final int chunkIndex) {
        final StreamIndex[] availableStreams = manifest.getAvailableStreams();
        if (streamIndex >= availableStreams.length) {
            throw new IllegalArgumentException();
        }

        return isLastChunk(availableStreams[streamIndex], chunkIndex);
    }

    public static boolean isLastChunk(final StreamIndex stream,
                                      final int chunkIndex) {
        // An empty stream has a last index of -1, so no chunk index non-negative matches.
        return stream.getChunks().length - 1 == chunkIndex;
    }

    /**
     * Counts chunks from startingFragment until their summed whole seconds reach secondsToPlay or
     * the stream runs out. For example, with 2 s chunks and 5 seconds requested, the totals go 2,
     * 4, 6, so 3 fragments are returned. A request of 0, or a start at or past the end, returns 0.
     */
    public static int numFragmentsForNSecondsOfPlayback(final Manifest manifest,
                                                        final int secondsToPlay,
                                                        final int streamIndex,
                                                        final int startingFragment) {
        if (manifest == null) {
            throw new IllegalArgumentException();
        }
        
        int actualSecondsToPlay = 0;
        
        final int numChunks = manifest.getAvailableStreams()[streamIndex].getChunks().length;
        
        int i = startingFragment;
        
        // Each chunk contributes its duration truncated to whole seconds
        while ((actualSecondsToPlay < secondsToPlay) && (i < numChunks)) {
            final long chunkDurationInNanos = getChunkDurationInNanos(manifest, streamIndex, i);
            // The truncating conversion means a 0.9 s chunk adds nothing, so streams of sub-second
            // chunks run to the end of the stream.
            actualSecondsToPlay = (int) (TimeUnit.NANOSECONDS.toSeconds(chunkDurationInNanos) + actualSecondsToPlay);
            ++i;
        }

        return i - startingFragment;
    }
}
