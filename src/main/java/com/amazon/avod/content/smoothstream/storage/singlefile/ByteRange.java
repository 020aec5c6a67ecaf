package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.CharMatcher;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Simple value object which represents a range of bytes.
 *
 */
@Immutable
public class ByteRange {

    public static final String RANGE_HEADER_FIELD = "Range";

    @JsonProperty("start")
    private final long mStart;

    @JsonProperty("end")
    private final long mEnd;

    /**
     * Constructs a ByteRange spanning from start (inclusive) to end (inclusive).
     */
    @JsonCreator
    public ByteRange(@JsonProperty("start") @Nonnegative final long start,
                     @JsonProperty("end") @Nonnegative final long end) {
        Preconditions.checkArgument(start >= 0, "start should be non-negative");
        Preconditions.checkArgument(end >= 0, "end should be non-negative");
        // Equal start and end is allowed and describes a single byte.
        Preconditions.checkArgument(start <= end, "end should be greater or equal to start");

        mStart = start;
        mEnd = end;
    }

    public static ByteRange fromDownloadRequest(@Nonnull final DownloadRequest downloadRequest) {
        Preconditions.checkNotNull(downloadRequest, "downloadRequest");
        return fromString(downloadRequest.getHeaders().get(RANGE_HEADER_FIELD));
    }

    public static ByteRange fromSmoothStreamingURI(@Nonnull final SmoothStreamingURI ssu) {
        Preconditions.checkNotNull(ssu, "ssu");
        return fromString(ssu.getDownloadHeaders().get(RANGE_HEADER_FIELD));
    }

    /**
     * Generates a ByteRange from the given String. The String should be formatted as 'start-end'
     * (inclusive). Non-digit characters are filtered out.
     */
    public static ByteRange fromString(@Nonnull final String byteRange) {
        Preconditions.checkNotNull(byteRange, "byteRange");
        // For "bytes=0-499" the split gives "bytes=0" and "499", and retaining digits yields 0 and
        // 499. An open-ended "500-" splits into one part, since trailing empty strings are
        // dropped, and fails the check below. "-500" leaves an empty start, which Long.parseLong
        // rejects.
        final String[] split = byteRange.split("-");
        Preconditions.checkArgument(split.length == 2, "byte range should contain only one '-' character");

        final String start = CharMatcher.digit().retainFrom(split[0]);
        final String end = CharMatcher.digit().retainFrom(split[1]);

        return new ByteRange(Long.parseLong(start), Long.parseLong(end));
    }

    /**
     * Checks whether the given range falls within this range
     *
     * @param range The range to check
     * @return True if the given range falls in this range, false otherwise
     */
    public boolean contains(@Nonnull final ByteRange range) {
        Preconditions.checkNotNull(range, "range");
        // Bounds are inclusive, so a range contains itself.
        return mEnd >= range.getEnd() && mStart <= range.getStart();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ByteRange byteRange = (ByteRange) o;

        return mStart == byteRange.mStart && mEnd == byteRange.mEnd;
    }

    /**
     * Inclusive
     */
    public long getEnd() {
        return mEnd;
    }

    /**
     * @return The size in bytes of this range
     */
    public long getSizeBytes() {
        // Both ends are inclusive, so 0-499 is 500 bytes and 7-7 is one byte.
        return mEnd - mStart + 1;
    }

    /**
     * Inclusive
     */
    public long getStart() {
        return mStart;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mStart, mEnd);
    }

    public boolean intersect(@Nonnull final ByteRange range) {
        Preconditions.checkNotNull(range, "range");
        return mStart <= range.getEnd() && range.getStart() <= mEnd;
    }

    public boolean intersectOrTouching(@Nonnull final ByteRange range) {
        Preconditions.checkNotNull(range, "range");
        // The +1 lets adjacent ranges count: 0-9 and 10-19 touch and can merge into 0-19, while
        // 0-9 and 11-19 do not.
        return mStart <= range.getEnd() + 1 && range.getStart() <= mEnd + 1;
    }

    /**
     * Merges this range with another. Note that the ranges should at least be touching or else the
     * resulting range would be bigger than the sum of the ranges.
     */
    public ByteRange merge(@Nonnull final ByteRange range) {
        // Rejects ranges with a gap between them, because the merged result would claim bytes that
        // neither range covers.
        Preconditions.checkArgument(intersectOrTouching(range), "range");

        return new ByteRange(Math.min(mStart, range.getStart()), Math.max(mEnd, range.getEnd()));
    }
}
