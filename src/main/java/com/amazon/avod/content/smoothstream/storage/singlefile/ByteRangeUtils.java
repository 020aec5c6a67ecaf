package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Container class for some operations on byte ranges.
 *
 */
public class ByteRangeUtils {
    /**
     * Calculates the list of undownloaded byte ranges for a list of downloaded
     * byte ranges and the entity file size.
     * <br>
     * The undownloaded byte ranges are the gaps before, between and after the
     * downloaded byte ranges. Larger gaps are split into ranges of {@code maxBytes} bytes.
     * <br>
     * The returned list is ordered.
     *
     * @param sortedDownloadedByteRanges List of downloaded byte ranges ordered from low to high
     * @param fileSize                   The file size
     * @param maxBytes                   The maximum range size
     * @return List of undownloaded byte ranges
     */
    @Nonnull
    public static List<ByteRange> getUnDownloadedByteRanges(@Nonnull final List<ByteRange> sortedDownloadedByteRanges,
                                                          final long fileSize,
                                                          final long maxBytes) {
        Preconditions.checkNotNull(sortedDownloadedByteRanges, "sortedDownloadedByteRanges");

        final List<ByteRange> unDownloadedByteRanges = Lists.newArrayList();
        long currentByteOffset = 0;

        if (sortedDownloadedByteRanges.isEmpty()) {
            // An empty list yields one gap covering the whole file. A file size of 0 gives
            // splitRange(0, -1), which adds nothing.
            splitRange(0, fileSize - 1, maxBytes, unDownloadedByteRanges);
        } else {
            for (final ByteRange byteRange : sortedDownloadedByteRanges) {
                // Input must be sorted and non-overlapping. Each gap runs from just past the
                // previous range's end to just before the next range's start.
                if (currentByteOffset < byteRange.getStart()) {
                    splitRange(currentByteOffset, byteRange.getStart() - 1, maxBytes, unDownloadedByteRanges);
                }
                currentByteOffset = byteRange.getEnd() + 1;
            }
            final ByteRange lastDownloadedRange = sortedDownloadedByteRanges
                    .get(sortedDownloadedByteRanges.size() - 1);
            // Covers the trailing gap after the last downloaded range, up to the final byte at
            // fileSize - 1.
            if (lastDownloadedRange.getEnd() < fileSize - 1) {
                splitRange(lastDownloadedRange.getEnd() + 1, fileSize - 1, maxBytes, unDownloadedByteRanges);
            }
        }

        return unDownloadedByteRanges;
    }

    /**
     * maxBytes must be positive. With zero or less, curEnd falls below curStart and the ByteRange
     * constructor throws.
     */
    private static void splitRange(final long start, final long end, final long maxBytes,
                                   final List<ByteRange> unDownloadedByteRanges) {
        long curStart = start;
        long curEnd;
        while (curStart <= end) {
            // With maxBytes 100, the range 0-249 splits into 0-99, 100-199 and 200-249.
            if (end - curStart >= maxBytes) {
                curEnd = curStart + maxBytes - 1;
            } else {
                curEnd = end;
            }
            unDownloadedByteRanges.add(new ByteRange(curStart, curEnd));
            curStart = curEnd + 1;
        }
    }
}
