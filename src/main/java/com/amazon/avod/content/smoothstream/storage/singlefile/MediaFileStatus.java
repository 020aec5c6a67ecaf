package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Container for a list of byte ranges representing the portions of
 * downloaded data of a file.
 *
 * Has two constructors, one public constructor and a package-private
 * constructor. The package-private constructor is primarily meant for
 * testing and Jackson.
 */
@ThreadSafe
public class MediaFileStatus {

    /**
     * Invariant: ranges are sorted by start, never overlap and never touch, since markDownloaded
     * merges adjacent ones. Every read and write of the list synchronizes on the list itself.
     */
    @JsonProperty("ranges")
    private final List<ByteRange> mSortedByteRanges;

    @JsonProperty("bitrate")
    private final int mBitrate;

    @JsonProperty("size")
    private final long mFileSize;

    public MediaFileStatus(@Nonnegative final int bitrate, @Nonnegative final long fileSize) {
        // Starts with a mutable empty list, because the mark methods insert and remove in place.
        this(Lists.<ByteRange>newArrayList(), bitrate, fileSize);
    }

    /**
     * For testing purposes and Jackson only.
     */
    @JsonCreator
    @VisibleForTesting
    MediaFileStatus(@JsonProperty("ranges") @Nonnull final List<ByteRange> sortedByteRanges,
                           @JsonProperty("bitrate") @Nonnegative final int bitrate,
                           @JsonProperty("size") @Nonnegative final long fileSize) {
        Preconditions.checkArgument(bitrate >= 0, "bitrate must be non negative");
        Preconditions.checkArgument(fileSize >= 0, "file size must be non negative");

        // The given list is kept as is, not copied. It must therefore be mutable, and the caller
        // should not change it afterwards.
        mSortedByteRanges = Preconditions.checkNotNull(sortedByteRanges, "sortedByteRanges");
        mBitrate = bitrate;
        mFileSize = fileSize;
    }

    public int getBitrate() {
        return mBitrate;
    }

    /**
     * @return Number of downloaded bytes
     */
    public long getDownloadedSizeBytes() {
        synchronized (mSortedByteRanges) {
            long size = 0;
            for (final ByteRange byteRange : mSortedByteRanges) {
                size += byteRange.getSizeBytes();
            }
            return size;
        }
    }

    /**
     * @return The total size of the media file in bytes
     */
    public long getFileSizeBytes() {
        return mFileSize;
    }

    /**
     * @return The size in bytes of the first downloaded range, or 0 if nothing is downloaded
     */
    public long getFirstDownloadedChunkSizeInBytes() {
        synchronized (mSortedByteRanges) {
            if (mSortedByteRanges.size() > 0) {
                return mSortedByteRanges.get(0).getSizeBytes();
            }
            else {
                return 0;
            }
        }
    }

    /**
     * @return Sorted downloaded byte ranges
     */
    public ImmutableList<ByteRange> getSortedDownloadedByteRanges() {
        synchronized (mSortedByteRanges) {
            // Returns a snapshot so callers can iterate without holding the lock.
            return ImmutableList.copyOf(mSortedByteRanges);
        }
    }

    /**
     * Checks whether a ByteRange is completely downloaded
     *
     * @param byteRange The byte range to check
     * @return Whether the byte range is downloaded
     */
    public boolean isByteRangeDownloaded(final ByteRange byteRange) {
        // Drill down using binary search
        synchronized (mSortedByteRanges) {
            int startIndex = 0;
            int endIndex = mSortedByteRanges.size() - 1;

            // The search stops at any stored range that overlaps the query. Stored ranges are
            // disjoint and never touch, so only that one range can hold the whole query. With 0-99
            // and 200-299 stored, 50-60 counts as downloaded but 90-210 does not.
            while (endIndex >= startIndex) {
                final int middleIndex = startIndex + ((endIndex - startIndex) / 2);
                final ByteRange middleRange = mSortedByteRanges.get(middleIndex);

                if (middleRange.getEnd() < byteRange.getStart()) {
                    startIndex = middleIndex + 1;
                } else if (middleRange.getStart() > byteRange.getEnd()) {
                    endIndex = middleIndex - 1;
                } else {
                    return middleRange.contains(byteRange);
                }
            }

            // Also reached for an empty list.
            return false;
        }
    }

    /**
     * Marks a new byte range as downloaded.
     * <br>
     * If the given range intersects or touches any of the currently
     * downloaded ranges, all of those ranges are replaced by one merged range.
     * <br>
     * If the range doesn't intersect then the byte range is inserted at the position
     * that keeps the list of downloaded byte ranges ordered.
     *
     * @param byteRange The byte range to merge with the already known ranges
     */
    public void markDownloaded(final ByteRange byteRange) {
        synchronized (mSortedByteRanges) {
            if (mSortedByteRanges.size() == 0) {
                mSortedByteRanges.add(byteRange);
                return;
            }
            int middle = 0;
            int startOfRange = 0;
            int endOfRange = mSortedByteRanges.size() - 1;
            ByteRange middleRange = null;
            while (endOfRange >= startOfRange) {
                middle = startOfRange + (endOfRange - startOfRange) / 2;
                middleRange = mSortedByteRanges.get(middle);

                // Comparing against start - 1 and end + 1 makes touching ranges match as well, so
                // adding 20-29 next to a stored 10-19 merges into 10-29.
                if (middleRange.getStart() - 1 > byteRange.getEnd()) {
                    endOfRange = middle - 1;
                } else if (middleRange.getEnd() + 1 < byteRange.getStart()) {
                    startOfRange = middle + 1;
                } else {
                    // byte range overlaps or touches our middle range
                    break;
                }
            }

            // No match was found. Middle is the last range probed, and the new range goes just
            // before or just after it. With 0-9 and 50-59 stored, adding 20-29 ends on 50-59 and
            // is inserted at index 1.
            if (!middleRange.intersectOrTouching(byteRange)) {
                if (middleRange.getStart() - 1 > byteRange.getEnd()) {
                    mSortedByteRanges.add(middle, byteRange);
                }
                else {
                    mSortedByteRanges.add(middle+1, byteRange);
                }
                return;
            }

            ByteRange mergedRange = byteRange.merge(mSortedByteRanges.get(middle));
            // The new range may bridge several stored ranges, so merging extends both forward and
            // backward. With 0-9, 20-29 and 40-49 stored, adding 10-39 merges all of them into
            // 0-49.
            int i = middle + 1;
            while (i < mSortedByteRanges.size()) {
                final ByteRange byteRange2 = mSortedByteRanges.get(i);
                if (!mergedRange.intersectOrTouching(byteRange2)) {
                    break;
                }
                mergedRange = mergedRange.merge(byteRange2);
                i++;
            }
            int j = middle - 1;
            while (j >= 0) {
                final ByteRange byteRange2 = mSortedByteRanges.get(j);
                if (!mergedRange.intersectOrTouching(byteRange2)) {
                    break;
                }
                mergedRange = mergedRange.merge(byteRange2);
                j--;
            }
            // j stopped one before the first merged index. After this increment, indices j up to i
            // - 1 are the ranges that mergedRange replaces.
            j++;


            // Remove the ranges covered by the merged range
            mSortedByteRanges.subList(j, i).clear();
            // Add the merged range in their place
            mSortedByteRanges.add(j, mergedRange);
        }
    }

    /**
     * Marks the given byte range as undownloaded
     *
     * @param byteRange The byte range to mark as undownloaded
     */
    public void markUnDownloaded(final ByteRange byteRange) {
        synchronized (mSortedByteRanges) {
            if (mSortedByteRanges.size() == 0) {
                return;
            }
            int middle = 0;
            int startOfRange = 0;
            int endOfRange = mSortedByteRanges.size() - 1;
            ByteRange middleRange = null;
            while (endOfRange >= startOfRange) {
                middle = startOfRange + (endOfRange - startOfRange) / 2;
                middleRange = mSortedByteRanges.get(middle);

                // Strict comparisons are used here, because a range that merely touches shares no
                // bytes and needs no trimming.
                if (middleRange.getStart() > byteRange.getEnd()) {
                    endOfRange = middle - 1;
                } else if (middleRange.getEnd() < byteRange.getStart()) {
                    startOfRange = middle + 1;
                } else {
                    // byte range overlaps our middle range
                    break;
                }
            }

            // The removed range lies in a gap, so nothing changes.
            if (!middleRange.intersect(byteRange)) {
                return;
            }

            // Finds the run of stored ranges that overlap the removed range. i ends one past the
            // run, and j ends at its first index after the increment below.
            int i = middle + 1;
            while (i < mSortedByteRanges.size()) {
                final ByteRange byteRange2 = mSortedByteRanges.get(i);
                if (!byteRange.intersect(byteRange2)) {
                    break;
                }
                i++;
            }
            int j = middle - 1;
            while (j >= 0) {
                final ByteRange byteRange2 = mSortedByteRanges.get(j);
                if (!byteRange.intersect(byteRange2)) {
                    break;
                }
                j--;
            }
            j++;

            // Trim intersecting byte ranges
            final ByteRange start = mSortedByteRanges.get(j);
            // Only the first and last overlapping ranges can reach beyond the removed range; the
            // ones between are fully covered and simply dropped.
            final ByteRange end = mSortedByteRanges.get(i - 1);

            mSortedByteRanges.subList(j, i).clear();

            // The right remainder is inserted at j first, then the left remainder also at j, which
            // pushes the right one after it and keeps the order. Removing 40-59 from 0-99 leaves
            // 0-39 and 60-99.
            if (end.getEnd() > byteRange.getEnd()) {
                mSortedByteRanges.add(j, new ByteRange(byteRange.getEnd() + 1, end.getEnd()));
            }
            if (start.getStart() < byteRange.getStart()) {
                mSortedByteRanges.add(j, new ByteRange(start.getStart(), byteRange.getStart() - 1));
            }
        }
    }
}
