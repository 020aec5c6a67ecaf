/*
 * Maps segments of a multi-period stream between three numbering schemes: manifest segment
 * indices, a gap-free virtual index that runs across periods, and media or encode timestamps. The
 * Builder receives periods in order through withPeriod. It gives each one a closed virtual index
 * range that continues from the previous one, or reuses the virtual start recorded for the same
 * period id in a previous PeriodView, and it records the period's media and encode time ranges.
 * The built view scans periods newest first, so when ranges overlap the most recently added period
 * wins. A miss either throws IndexOutOfBoundsException or returns -1, depending on the method.
 */
package com.amazon.avod.content.smoothstream.manifest;

import android.support.v4.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PeriodView {

    /**
     * Virtual index given to the first period a Builder adds; also used as list position 0 in
     * buildInvalidSegmentTimeQos.
     */
    private static final int START_VIRTUAL_INDEX = 0;

    @Nonnull
    private final List<Period> mPeriods;
    /**
     * Reversed view of mPeriods, so every lookup checks the most recently added period first.
     */
    @Nonnull
    private final List<Period> mReversedPeriods;
    /**
     * Comes from the Builder; a Builder made from a previous view passes on that view's
     * synchronizer, so views built in turn share one instance.
     */
    private final MultiPeriodStreamIndexSynchronizer mSynchronizer;

    /**
     * Upper endpoint of the last-added period's virtual range, or -1 with no periods; e.g. periods
     * with virtual ranges [0,4] and [5,7] give 7.
     */
    private final int mLatestVirtualIndex;

    /**
     * Every lookup on this view misses, and getLatestVirtualIndex returns -1.
     */
    public static PeriodView createEmptyPeriod() {
        return new PeriodView(Collections.<Period>emptyList(), new MultiPeriodStreamIndexSynchronizer());
    }

    /**
     * This is meant to be used for testing. As the Builder of this object is responsible for correctly calculating
     * the virtual number mapping to the underlying PeriodViewList object.
     *
     * @param periods period list
     * @param synchronizer stream index synchronizer
     */
    @VisibleForTesting
    protected PeriodView(final List<Period> periods, final MultiPeriodStreamIndexSynchronizer synchronizer) {
        // A null list is treated as empty, so later code never checks for null.
        this.mPeriods = (periods == null) ? Collections.<Period>emptyList() : periods;
        this.mReversedPeriods = Lists.reverse(mPeriods);
        this.mSynchronizer = synchronizer;
        if (mPeriods.isEmpty()) {
            mLatestVirtualIndex = -1;
        } else {
            // Taken from the last-added period, not the maximum over all periods.
            mLatestVirtualIndex = mPeriods.get(mPeriods.size() - 1).getVirtualIndexRange().upperEndpoint();
        }
    }

    /**
     * Returns the manifest range (first) and virtual range (second) of the newest period with this
     * id, or null when none matches; the Builder uses it to carry a period's virtual numbering
     * into the next view.
     */
    private @Nullable Pair<Range<Integer>, Range<Integer>> lookupManifestToVirtualIndexRanges(final String periodId) {
        for (final Period period : mReversedPeriods) {
            if (period.getId().equals(periodId)) {
                return new Pair<Range<Integer>, Range<Integer>>(period.getIndexRange(), period.getVirtualIndexRange());
            }
        }

        return null;
    }

    /**
     * Returns the stream of the newest period whose closed encode-time range in milliseconds holds
     * the time, or null after logging when none does.
     */
    @Nullable
    private StreamIndex lookupPeriodWithEncodeTimestamp(final long segmentEncodeTimeInMillis) {
        for (final Period period : mReversedPeriods) {
            if (period.getEncodeTimeRangeInMillis().contains(segmentEncodeTimeInMillis)) {
                return period.getStreamIndex();
            }
        }

        DLog.devf("Warning! cannot find stream index for encode time for segmentEncodeTimeInMillis %d", segmentEncodeTimeInMillis);
        return null;
    }

    // Builds a descriptive message for a media timestamp that is not found in any period.
    public String buildInvalidSegmentTimeQos(final long segmentTimeInNanos) {
        final ListIterator<Period> listIterator = mPeriods.listIterator();
        if (mPeriods.isEmpty()) {
            return String.format("Requested virtual Index for segmentTimeInNanos: %s" +
                    " Period List is empty!", segmentTimeInNanos);
        }
        // Position 0 of the forward and reversed lists gives the first and last period, so the
        // reported timeline runs from the first period's start to the last period's end.
        long startTime = mPeriods.get(START_VIRTUAL_INDEX).getTimeRangeInNanos().lowerEndpoint();
        long endTime = mReversedPeriods.get(START_VIRTUAL_INDEX).getTimeRangeInNanos().upperEndpoint();

        Period previous = null;
        while (listIterator.hasNext()) {
            final Period current = listIterator.next();
            // Checks each adjacent pair for a gap: the time is at or after the previous period's
            // exclusive end and before the current period's start. E.g. periods [0,10) and [15,20)
            // put 12 in gap (10, 15).
            if(previous != null) {
                if (segmentTimeInNanos < current.getTimeRangeInNanos().lowerEndpoint() &&
                            segmentTimeInNanos >= previous.getTimeRangeInNanos().upperEndpoint()) {
                    return String.format("Requested virtual Index for segmentTimeInNanos: %s" +
                                    " not found in timeline: %s -> %s gap range: (%s, %s) between periods: (%s, %s)",
                            segmentTimeInNanos,
                            startTime,
                            endTime,
                            previous.getTimeRangeInNanos().upperEndpoint(),
                            current.getTimeRangeInNanos().lowerEndpoint(),
                            previous.getId(),
                            current.getId());

                }
            }
            previous = current;
        }
        // Reached when no gap between adjacent periods holds the time.
        return String.format("Requested virtual Index for segmentTimeInNanos: %s" +
                " is outside the timeline: %s -> %s ",
                segmentTimeInNanos,
                startTime,
                endTime);
    }

    public long convertEncodeTimeToMediaTimeMillis(final long encodeTimeMillis) {
        // -1 passes through unchanged as the no-value marker; -1 is also returned when no period's
        // encode range holds the time.
        if (encodeTimeMillis == -1) {
            return -1;
        }

        final StreamIndex streamIndex = lookupPeriodWithEncodeTimestamp(encodeTimeMillis);
        if (streamIndex != null) {
            return streamIndex.getMediaTimeFromEncodeTimeMillis(encodeTimeMillis);
        }

        return -1;
    }

    /**
     * Finds the period by media time in nanos and asks its stream for the encode time; the
     * IndexOutOfBoundsException thrown for a miss becomes -1.
     */
    public long convertMediaTimeToEncodeTimeMillis(final long mediaTimelineTimeMillis) {
        try {
            final long mediaTimelineTimeInNanos = TimeUnit.MILLISECONDS.toNanos(mediaTimelineTimeMillis);
            return lookupPeriodWithTimestamp(mediaTimelineTimeInNanos).getEncodeTimeMillis(mediaTimelineTimeMillis);
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
    }

    public int getLatestVirtualIndex() {
        return mLatestVirtualIndex;
    }

    @Nonnull
    public List<Period> getPeriods() {
        return mPeriods;
    }

    public MultiPeriodStreamIndexSynchronizer getStreamIndexSynchronizer() {
        return mSynchronizer;
    }

    /**
     * Converts a virtual index to a manifest index by keeping the same distance below the upper
     * endpoints of the period's two ranges. E.g. virtual [10,14] over manifest [3,7]: virtual 12
     * is 2 below 14, so the manifest index is 7 - 2 = 5.
     */
    public Pair<Integer, StreamIndex> lookupManifestIndexAndStream(final int virtualIndex) {
        for (final Period period : mReversedPeriods) {
            final Range<Integer> virtualRange = period.getVirtualIndexRange();
            if (virtualRange.contains(virtualIndex)) {
                final int virtualRangeLength = virtualRange.upperEndpoint() - virtualIndex;
                final int manifestIndex = period.getIndexRange().upperEndpoint() - virtualRangeLength;
                return Pair.create(manifestIndex, period.getStreamIndex());
            }
        }
        // On a miss, every period's virtual range is logged before the exception, showing where
        // the index fell.
        DLog.devf("warning! cannot find requested StreamIndex for virtualIndex " + virtualIndex);
        for (final Period invalidPeriod : mReversedPeriods) {
            DLog.devf("warning! PeriodRange StreamType:%10s periodId :%s -> %d : %d",
                    invalidPeriod.getStreamIndex().getType(),
                    invalidPeriod.getId(),
                    invalidPeriod.getVirtualIndexRange().lowerEndpoint(),
                    invalidPeriod.getVirtualIndexRange().upperEndpoint());
        }
        throw new IndexOutOfBoundsException(
                String.format("Requested streamIndex for virtual segmentIndex: %s not found", virtualIndex));
    }

    /**
     * Returns the stream of the newest period whose half-open media range [start, end) in nanos
     * holds the time; a time equal to a period's end belongs to the next period.
     */
    @VisibleForTesting
    public StreamIndex lookupPeriodWithTimestamp(final long segmentTimeInNanos) {
        for (final Period period : mReversedPeriods) {
            if (period.getTimeRangeInNanos().contains(segmentTimeInNanos)) {
                return period.getStreamIndex();
            }
        }

        DLog.devf("warning! cannot find stream index for segmentTimeInNanos " + segmentTimeInNanos);
        for (final Period invalidPeriod : mReversedPeriods) {
            DLog.devf("warning! PeriodRange StreamType:%10s periodId:%s -> %d : %d",
                    invalidPeriod.getStreamIndex().getType(),
                    invalidPeriod.getId(),
                    invalidPeriod.getTimeRangeInNanos().lowerEndpoint(),
                    invalidPeriod.getTimeRangeInNanos().upperEndpoint());
        }
        throw new IndexOutOfBoundsException(
                String.format("Requested stream index for segmentTimeInNanos: %s is out of window", segmentTimeInNanos));
    }

    /**
     * Reverses lookupManifestIndexAndStream. The stream turns the time into a manifest chunk
     * index, which is shifted by the offset between the two upper endpoints. E.g. manifest [3,7],
     * virtual [10,14] and chunk 5 give 14 - (7 - 5) = 12.
     */
    public int lookupVirtualIndex(final long segmentTimeInNanos) {
        for (final Period period : mReversedPeriods) {
            if (period.getTimeRangeInNanos().contains(segmentTimeInNanos)) {
                final Range<Integer> indexRange = period.getIndexRange();
                final Range<Integer> virtualIndexRange = period.getVirtualIndexRange();
                final StreamIndex streamIndex = period.getStreamIndex();
                final int manifestStartIndex = indexRange.upperEndpoint();
                final int virtualStartIndex = virtualIndexRange.upperEndpoint();
                final int manifestRelativeIndex = streamIndex.getChunkIndexFromNanos(segmentTimeInNanos);
                return virtualStartIndex - (manifestStartIndex - manifestRelativeIndex);
            }
        }

        DLog.devf("warning! cannot find virtual Index for segmentTimeInNanos " + segmentTimeInNanos);
        for (final Period invalidPeriod : mReversedPeriods) {
            DLog.devf("warning! PeriodRange StreamType:%10s periodId :%s -> %d : %d",
                    invalidPeriod.getStreamIndex().getType(),
                    invalidPeriod.getId(),
                    invalidPeriod.getTimeRangeInNanos().lowerEndpoint(),
                    invalidPeriod.getTimeRangeInNanos().upperEndpoint());
        }

        // The message states whether the time fell in a gap between periods or outside the
        // timeline.
        throw new IndexOutOfBoundsException(buildInvalidSegmentTimeQos(segmentTimeInNanos));
    }

    /**
     * Collects the periods for one PeriodView: call withPeriod once per period in timeline order,
     * then build. The running virtual counter makes the order of calls part of the result.
     */
    public static final class Builder {
        private final List<Period> mPeriods = Lists.newLinkedList();
        private final boolean mIsPeriodViewDebugLogsEnabled;
        private final boolean mManifestFragmentContiguityValidationEnabled;

        /**
         * Virtual index the next period starts at when its id is not found in the previous view.
         */
        private int currentVirtualIndex = START_VIRTUAL_INDEX;

        private final PeriodView mPreviousPeriodView;
        private final MultiPeriodStreamIndexSynchronizer mPreviousSynchronizer;

        public Builder() {
            // No previous view, so every period is numbered upward from START_VIRTUAL_INDEX.
            this(RefreshableManifestValidator.RefreshableManifestValidatorConfig.getInstance());
        }

        public Builder(@Nonnull final RefreshableManifestValidator.RefreshableManifestValidatorConfig refreshableManifestValidatorConfig, final PeriodView previousPeriodView) {
            Preconditions.checkNotNull(refreshableManifestValidatorConfig, "refreshableManifestValidatorConfig");
            mPreviousPeriodView = previousPeriodView;
            // previousPeriodView must be non-null, because its synchronizer is read here;
            // withPeriod later uses its mappings to keep virtual indices stable.
            mPreviousSynchronizer = mPreviousPeriodView.getStreamIndexSynchronizer();
            mIsPeriodViewDebugLogsEnabled = refreshableManifestValidatorConfig.isPeriodViewDebugLogsEnabled();

            mManifestFragmentContiguityValidationEnabled = refreshableManifestValidatorConfig.getManifestFragmentContiguityValidationEnabled();
        }

        @VisibleForTesting
        Builder(@Nonnull final RefreshableManifestValidator.RefreshableManifestValidatorConfig refreshableManifestValidatorConfig) {
            Preconditions.checkNotNull(refreshableManifestValidatorConfig, "refreshableManifestValidatorConfig");
            mPreviousPeriodView = null;
            // No previous view, so a new synchronizer is created.
            mPreviousSynchronizer = new MultiPeriodStreamIndexSynchronizer();
            mIsPeriodViewDebugLogsEnabled = refreshableManifestValidatorConfig.isPeriodViewDebugLogsEnabled();

            mManifestFragmentContiguityValidationEnabled = refreshableManifestValidatorConfig.getManifestFragmentContiguityValidationEnabled();
        }

        public PeriodView build() {
            // Hands over the builder's own list rather than a copy, so periods added after build
            // also appear in the built view.
            return new PeriodView(mPeriods, mPreviousSynchronizer);
        }

        /**
         * This method takes in the StreamIndex and the segment Index range
         * corresponding to the period.  From this it finds in what virtual
         * Index range corresponds to the segments in this period.
         *
         * @param periodId period id
         * @param manifestIndexStart first manifest segment index of the period
         * @param manifestIndexEnd last manifest segment index of the period
         * @param stream stream index
         * @return this
         * @throws ContentException if there is an issue in the previously cached data
         */
        public Builder withPeriod(
                @Nonnull final String periodId,
                final int manifestIndexStart,
                final int manifestIndexEnd,
                @Nonnull final StreamIndex stream) throws ContentException {

            Preconditions.checkNotNull(periodId, "periodId");
            Preconditions.checkNotNull(stream, "streamIndex");

            boolean isFoundInCache = false;
            final int streamIndex = stream.getIndex();
            final Range<Integer> manifestIndexRange = Range.closed(manifestIndexStart, manifestIndexEnd);
            if (mPreviousPeriodView != null) {
                final Pair<Range<Integer>, Range<Integer>> ranges =
                        mPreviousPeriodView.lookupManifestToVirtualIndexRanges(periodId);
                if (ranges != null) {
                    final Range<Integer> previousManifestRange = ranges.first;
                    final Range<Integer> previousVirtualRange = ranges.second;

                    // For a period seen before, the virtual start moves by as much as the manifest
                    // start moved, so each segment keeps its virtual index. E.g. earlier manifest
                    // [100,104] at virtual [0,4], now [102,106]: delta 2, so the virtual start is
                    // 2.
                    final int delta = manifestIndexRange.lowerEndpoint() - previousManifestRange.lowerEndpoint();
                    // Calculate virtual start index mapped to the manifest start index
                    currentVirtualIndex = previousVirtualRange.lowerEndpoint() + delta;

                    // With validation on, the old and new closed manifest ranges must overlap or
                    // meet at an endpoint. [100,104] then [104,108] passes; [100,104] then
                    // [110,115] throws MALFORMED_MANIFEST.
                    if (mManifestFragmentContiguityValidationEnabled && !previousManifestRange.isConnected(manifestIndexRange)) {
                        throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST,
                                                   String.format(Locale.US,
                                                                 "Manifest indices are not connected: [%d,%d] and [%d,%d]",
                                                                 previousManifestRange.lowerEndpoint(),
                                                                 previousManifestRange.upperEndpoint(),
                                                                 manifestIndexRange.lowerEndpoint(),
                                                                 manifestIndexRange.upperEndpoint()));
                    }
                    isFoundInCache = true;
                }
            }

            // The virtual range is as long as the manifest range; e.g. counter 5 with manifest
            // [0,2] gives virtual [5,7] and leaves the counter at 8. A cached match also resets
            // the counter, and later new periods continue from there.
            final int virtualIndexStart = currentVirtualIndex;
            currentVirtualIndex += manifestIndexEnd - manifestIndexStart;
            final Range<Integer> virtualIndexRange = Range.closed(virtualIndexStart, currentVirtualIndex);
            // advance to next virtual stream Index
            currentVirtualIndex++;

            // The media range runs from the first chunk's start to the last chunk's end, which is
            // its start plus its duration.
            final long chunkTimeInNanos = stream.getChunkTimeInNanos(manifestIndexStart);
            final long chunkTimeEndInNanos = stream.getChunkTimeInNanos(manifestIndexEnd)
                    + stream.getChunkDurationInNanos(manifestIndexEnd);

            if (isFoundInCache && mIsPeriodViewDebugLogsEnabled) {
                DLog.logf("PeriodView Stream: %d :%-10s PeriodId: %-15s Virtual: %-15s Manifest: %-15s TimelineRange: %d ~ %d",
                        streamIndex,
                        stream.getType(),
                        periodId,
                        virtualIndexRange,
                        manifestIndexRange,
                        chunkTimeInNanos,
                        chunkTimeEndInNanos);
            }

            // Encode times come from the media times truncated to milliseconds.
            final long encodeTimeStartInMillis = stream.getEncodeTimeMillis(TimeUnit.NANOSECONDS.toMillis(chunkTimeInNanos));
            final long encodeTimeEndInMillis = stream.getEncodeTimeMillis(TimeUnit.NANOSECONDS.toMillis(chunkTimeEndInNanos));
            DLog.devf("PeriodView  Stream: %d :%-10s PeriodId: %-15s EncodeTimelineRange(ms): %d ~ %d",
                    streamIndex,
                    stream.getType(),
                    periodId,
                    encodeTimeStartInMillis,
                    encodeTimeEndInMillis);

            // The media range is half-open, so adjacent periods don't both claim their shared
            // boundary; the encode range is closed at both ends.
            final Range<Long> periodTimeRange = Range.closedOpen(chunkTimeInNanos, chunkTimeEndInNanos);
            final Range<Long> encodeTimeRange = Range.closed(encodeTimeStartInMillis, encodeTimeEndInMillis);
            final Period period = new Period(
                    periodId,
                    stream,
                    manifestIndexRange,
                    virtualIndexRange,
                    periodTimeRange,
                    encodeTimeRange);
            mPeriods.add(period);
            return this;
        }
    }

    /**
     * Immutable record of one period: id, stream, manifest and virtual index ranges, and media and
     * encode time ranges, all required to be non-null.
     */
    public static class Period {
        private final String mId;
        private final StreamIndex mStreamIndex;
        private final Range<Integer> mIndexRange;
        private final Range<Integer> mVirtualIndexRange;
        private final Range<Long> mTimeRangeInNanos;
        private final Range<Long> mEncodeTimeRangeInMillis;

        @VisibleForTesting
        protected Period(
                @Nonnull final String id,
                @Nonnull final StreamIndex streamIndex,
                @Nonnull final Range<Integer> indexRange,
                @Nonnull final Range<Integer> virtualIndexRange,
                @Nonnull final Range<Long> timeRangeInNanos,
                @Nonnull final Range<Long> encodeTimeRangeInMillis) {
            this.mId =  Preconditions.checkNotNull(id, "id");
            this.mStreamIndex = Preconditions.checkNotNull(streamIndex, "streamIndex");
            this.mIndexRange = Preconditions.checkNotNull(indexRange, "indexRange");
            this.mVirtualIndexRange = Preconditions.checkNotNull(virtualIndexRange, "virtualIndexRange");
            this.mTimeRangeInNanos = Preconditions.checkNotNull(timeRangeInNanos, "timeRangeInNanos");
            this.mEncodeTimeRangeInMillis = Preconditions.checkNotNull(encodeTimeRangeInMillis, "encodeTimeRangeInMillis");
        }

        public Range<Long> getEncodeTimeRangeInMillis() {
            return mEncodeTimeRangeInMillis;
        }

        @Nonnull
        public String getId() {
            return mId;
        }

        @Nonnull
        public Range<Integer> getIndexRange() {
            return mIndexRange;
        }

        @Nonnull
        public StreamIndex getStreamIndex() {
            return mStreamIndex;
        }

        @Nonnull
        public Range<Long> getTimeRangeInNanos() {
            return mTimeRangeInNanos;
        }

        @Nonnull
        public Range<Integer> getVirtualIndexRange() {
            return mVirtualIndexRange;
        }
    }
}
