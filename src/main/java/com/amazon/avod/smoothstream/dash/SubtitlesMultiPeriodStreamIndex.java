/*
 * Presents the subtitles of every period in a DASH manifest as a single stream index addressed by
 * virtual chunk indices. Initialization walks each period through the JNI manifest wrapper, wraps
 * the first subtitles adaptation set found in that period in a DashStreamIndex, and registers that
 * index's segment range with a PeriodView builder chained after a previous period view. Per-chunk
 * queries resolve a virtual index through mPeriodView into a manifest index and owning stream,
 * then delegate to that stream. Several quality-level queries fall back to the first period's
 * index when the lookup throws IndexOutOfBoundsException. Audio and video specific queries return
 * fixed values or throw, and release frees every collected per-period index.
 */
package com.amazon.avod.smoothstream.dash;

import android.support.v4.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.PeriodAwareStreamIndex;
import com.amazon.avod.content.smoothstream.manifest.PeriodView;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifestValidator;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A implementation of the {@link StreamIndex} which employs the {@link DashStreamIndex}
 * to provide the data for subtitles stream specific data.
 */
class SubtitlesMultiPeriodStreamIndex implements PeriodAwareStreamIndex {
    /**
     * Shared zero-length result for getSortedQualityLevels when no period produced a subtitles
     * index, so no array is allocated per call.
     */
    private static final QualityLevel[] BLANK_QUALITIES = new QualityLevel[0];
    /**
     * Position in mDashStreamIndices of the index from the earliest period that had subtitles,
     * which is not necessarily manifest period 0 because periods without subtitles add nothing to
     * the list.
     */
    private static final int FIRST_PERIOD_INDEX = 0;

    @Nonnull
    private final DashManifestJni mManifestJni;

    /**
     * Native manifest handle passed to every mManifestJni call made during initialization.
     */
    private final long mManifestHandle;
    private final long mManifestTimescale;
    private final int mIndex;
    private final @Nonnull DrmScheme mDrmScheme;

    /**
     * Read once at construction; it switches isLastDownloadableChunk and isLastPlayableChunk
     * between live-window and fixed-end behaviour.
     */
    private final boolean mIsDynamic;
    private final @Nonnull RefreshableManifestValidator.RefreshableManifestValidatorConfig mRefreshableManifestValidatorConfig;

    /**
     * One subtitles stream index for each period that contains a subtitles stream.
     */
    private final List<DashStreamIndex> mDashStreamIndices = Lists.newLinkedList();

    /**
     * This stores information about mappings between virtual indices and specific fragments
     */
    private PeriodView mPeriodView;

    /**
     * Leaves mPeriodView null and the index list empty; an instance is usable only after
     * initialize has run, which createMultiPeriodDashIndex or applyPeriodView does.
     */
    SubtitlesMultiPeriodStreamIndex(@Nonnull final DashManifestJni manifestJni,
            final long manifestHandle,
            final int index,
            final long manifestTimescale,
            final @Nonnull DrmScheme drmScheme,
            final @Nonnull RefreshableManifestValidator.RefreshableManifestValidatorConfig refreshableManifestValidatorConfig) {

        mManifestJni = Preconditions.checkNotNull(manifestJni, "manifestJni");
        mManifestHandle = manifestHandle;
        mIndex = index;
        mManifestTimescale = manifestTimescale;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        // Queried with the raw handle argument, which is the same value stored in mManifestHandle.
        mIsDynamic = manifestJni.isDynamic(manifestHandle);
        mRefreshableManifestValidatorConfig = Preconditions.checkNotNull(refreshableManifestValidatorConfig, "refreshableManifestValidatorConfig");
    }

    /**
     * Guards the fallbacks and delegations that read element FIRST_PERIOD_INDEX, turning an empty
     * list into an UnsupportedOperationException with a clear message.
     */
    private void checkIfAtLeastOnePeriodHasSubtitleStream() {
        if (mDashStreamIndices.size() == 0) {
            throw new UnsupportedOperationException("There is no subtitle stream in any period!");
        }
    }

    /**
     * Creates the subtitles index and initializes it starting from an empty period view.
     */
    @Nonnull
    static SubtitlesMultiPeriodStreamIndex createMultiPeriodDashIndex(@Nonnull DashManifestJni manifestJni,
                                                                      final long manifestHandle,
                                                                      final int index,
                                                                      final long manifestTimescale,
                                                                      final @Nonnull DrmScheme drmScheme)
            throws ContentException {
        // Uses the shared validator config singleton; the constructor itself accepts any config,
        // so other callers may supply their own.
        final SubtitlesMultiPeriodStreamIndex mutliPeriodDashStreamIndex =
                new SubtitlesMultiPeriodStreamIndex(manifestJni,
                        manifestHandle, index,
                        manifestTimescale, drmScheme,
                        RefreshableManifestValidator.RefreshableManifestValidatorConfig.getInstance());

        // Starting from an empty period view means the first registered period begins the virtual
        // index numbering rather than continuing an earlier view.
        mutliPeriodDashStreamIndex.initialize(PeriodView.createEmptyPeriod());

        return mutliPeriodDashStreamIndex;
    }

    /**
     * Loops over all the periods and initializes a Dash index for the first subtitles stream found in each period.
     */
    private void initialize(@Nonnull PeriodView lastPeriod) throws ContentException {
        // Rejects zero or negative counts before any per-period work so a malformed manifest fails
        // with a ContentException instead of producing an empty view.
        final int periodCount = mManifestJni.getPeriodCount(mManifestHandle);

        if (periodCount < 1) {
            throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST,
                    "period count can't be zero or negative");
        }

        // The builder is seeded with lastPeriod so the periods added below are laid out after
        // whatever that view already holds.
        final PeriodView.Builder builder = new PeriodView.Builder(mRefreshableManifestValidatorConfig, lastPeriod);

        for (int currentPeriodIndex = 0; currentPeriodIndex < periodCount; currentPeriodIndex++) {
            // The stream count is fetched per period because each period can list a different set
            // of adaptation sets.
            final int streamCount = mManifestJni.getAvailableStreamCount(mManifestHandle, currentPeriodIndex);
            final long currentPeriodHandle = mManifestJni.getPeriodHandle(mManifestHandle, currentPeriodIndex);
            final String periodId = mManifestJni.getPeriodIdString(currentPeriodHandle);

            // Declared outside the loop so the matching position survives the break and can be
            // used to fetch the adaptation set afterwards.
            int streamNo = 0;
            boolean found = false;
            // Stops at the first SUBTITLES stream, so a period with several subtitles adaptation
            // sets contributes only its lowest-numbered one.
            for (streamNo = 0; streamNo < streamCount; ++streamNo) {
                final long tempStreamIndex = mManifestJni.getAvailableStream(mManifestHandle, currentPeriodIndex, streamNo);

                // Streams of any other type are skipped and the search moves on to the next
                // position.
                if (mManifestJni.getStreamIndexType(tempStreamIndex) == StreamType.SUBTITLES) {
                    found = true;
                    break;
                }

            }

            // A period without subtitles is skipped entirely, leaving a gap in the builder; here
            // streamNo equals streamCount, so the log shows the count, not a real position.
            if (!found) {
                DLog.logf("cant find subtitle the streamNo : %d for periodid : %s", streamNo, periodId);
                continue;
            }
            DLog.logf("found the subtitle streamNo : %d for periodid : %s", streamNo, periodId);

            // Fetches the handle again for the matched position, giving the same call the search
            // loop made when it stopped.
            final long adaptationSet = mManifestJni.getAvailableStream(mManifestHandle, currentPeriodIndex, streamNo);
            // A zero handle is treated as not found: it is logged and the period is skipped just
            // like one without subtitles.
            if (adaptationSet == 0L) {
                DLog.logf("cant find subtitle adaptations set periodIndex : %d, mIndex : %d, periodid: %s",currentPeriodIndex, mIndex, periodId);
            } else{
                // Each subtitles period gets its own DashStreamIndex built from both the period
                // handle and the adaptation set handle, with the shared timescale and DRM scheme.
                final DashStreamIndex dashIndex =
                        DashStreamIndex.createDashIndex(mManifestJni,
                                mManifestHandle,
                                currentPeriodHandle,
                                adaptationSet,
                                streamNo,
                                true,
                                mManifestTimescale,
                                mDrmScheme);
                // Indices are appended in period order, so element FIRST_PERIOD_INDEX is the
                // earliest period that had a usable subtitles stream.
                mDashStreamIndices.add(dashIndex);

                // The inclusive segment range read from the new index is what the builder maps
                // onto a run of virtual indices for this period.
                final int firstSegmentIndexInclusive = dashIndex.getFirstSegmentIndex();
                final int lastSegmentIndexInclusive = dashIndex.getLastSegmentIndex();

                // A null period id is replaced by an empty string before it is handed to the
                // builder.
                builder.withPeriod(periodId == null ? "" : periodId, firstSegmentIndexInclusive, lastSegmentIndexInclusive, dashIndex);
            }
        }

        // mPeriodView is replaced only after every period has been scanned, so a ContentException
        // thrown earlier leaves the previous view in place.
        mPeriodView = builder.build();
    }

    @Override
    public void applyPeriodView(@Nonnull PeriodView periodView) throws ContentException {
        // Rebuilds the view by running the full period scan again, seeded with the supplied view
        // as the preceding period.
        initialize(Preconditions.checkNotNull(periodView, "periodView"));
    }

    @Nonnull
    @Override
    public AudioFormat getAudioFormat() {
        // Fixed placeholder, since a subtitles stream carries no audio.
        return AudioFormat.STEREO;
    }

    @Override
    public String getAudioTrackId() {
        return "";
    }

    @Override
    public long getChunkDurationInNanos(int virtualIndex) {
        // Maps the virtual index to the owning period's stream and its manifest-local index, then
        // asks that stream for the duration.
        Pair<Integer, StreamIndex> indicies = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
        return indicies.second.getChunkDurationInNanos(indicies.first);
    }

    @Override
    public int getChunkIndexFromNanos(long timeNanos) {
        // Time lookups beyond the known range do not throw to the caller; they return the index
        // just past the latest one.
        int index;
        try {
            index = mPeriodView.lookupVirtualIndex(timeNanos);
        } catch (IndexOutOfBoundsException ioob) {
            // For example, if the latest virtual index is 49 and the time lies beyond it, the
            // result is 50.
            index = mPeriodView.getLatestVirtualIndex() + 1;
        }
        return index;
    }

    @Override
    public long getChunkTimeInNanos(int virtualIndex) {
        Pair<Integer, StreamIndex> indicies = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
        return indicies.second.getChunkTimeInNanos(indicies.first);
    }

    @Override
    public long getChunkTimeOffsetInNanos(int virtualIndex) {
        Pair<Integer, StreamIndex> indicies = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
        return indicies.second.getChunkTimeOffsetInNanos(indicies.first);
    }

    @Override
    public long getChunkTimestamp(int virtualIndex) {
        Pair<Integer, StreamIndex> indicies = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
        return indicies.second.getChunkTimestamp(indicies.first);
    }

    @Override
    public long getChunksDurationInNanos(int startVirtualIndexInclusive, int endVirtualIndexInclusive) {
        // Both ends are resolved separately, so the range may span two different periods' streams.
        Pair<Integer, StreamIndex> firstIndicies =
                mPeriodView.lookupManifestIndexAndStream(startVirtualIndexInclusive);
        long startDuration = firstIndicies.second
                .getChunkTimeInNanos(firstIndicies.first);
        Pair<Integer, StreamIndex> secondIndicies =
                mPeriodView.lookupManifestIndexAndStream(endVirtualIndexInclusive);
        long endDuration = secondIndicies.second.getChunkTimeInNanos(secondIndicies.first);
        // The result is the difference between the start times of the two chunks plus the end
        // chunk's own duration, since the end index is inclusive. For example, starts at
        // 2_000_000_000 ns and 10_000_000_000 ns with a 2_000_000_000 ns end chunk give
        // 10_000_000_000 ns.
        return endDuration - startDuration
                + secondIndicies.second.getChunkDurationInNanos(secondIndicies.first);
    }

    @Override
    public QualityLevel getClosestQualityLevel(int virtualIndex, int targetBitrate) {
        // Runs before the lookup so the fallback below never reads from an empty list.
        checkIfAtLeastOnePeriodHasSubtitleStream();
        QualityLevel qualityLevel;
        try {
            Pair<Integer, StreamIndex> indicies = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
            qualityLevel = indicies.second.getClosestQualityLevel(indicies.first, targetBitrate);
        } catch (IndexOutOfBoundsException e) {
            // The fallback passes the unresolved virtual index unchanged to the first period's
            // index, not a translated manifest index.
            qualityLevel = mDashStreamIndices.get(FIRST_PERIOD_INDEX).getClosestQualityLevel(virtualIndex, targetBitrate);
        }
        return qualityLevel;
    }

    @Override
    public VideoQualityLevel getClosestQualityLevelWithResolutionCap(int virtualIndex,
                                                                     int targetBitrate,
                                                                     @Nonnull VideoResolution videoResolution) {
        checkIfAtLeastOnePeriodHasSubtitleStream();

        VideoQualityLevel videoQualityLevel;
        try {
            Pair<Integer, StreamIndex> indicies = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
            videoQualityLevel = indicies.second.getClosestQualityLevelWithResolutionCap(indicies.first,
                           targetBitrate,
                           videoResolution);
        } catch (IndexOutOfBoundsException e) {
            // Same fallback as getClosestQualityLevel: the first period's index answers with the
            // raw virtual index.
            videoQualityLevel = mDashStreamIndices.get(FIRST_PERIOD_INDEX).getClosestQualityLevelWithResolutionCap(virtualIndex, targetBitrate, videoResolution);
        }
        return videoQualityLevel;
    }

    @Nullable
    @Override
    public byte[] getDefaultKeyId() {
        // No key id is reported for this subtitles index, whatever mDrmScheme holds.
        return null;
    }

    @Override
    public double getDisplayAspectRatio() {
        return 0;
    }

    @Override
    public long getEncodeTimeMillis(long virtualIndex) {
        // Subtitle streams carry no encode-time mapping, so both encode-time methods reject every
        // call.
        throw new UnsupportedOperationException("getEncodeTimeMillis is not supported for subtitle streams");
    }

    @Override
    public long getExpectedChunkSizeInBytes(QualityLevel qualityLevel, int virtualIndex) {
        Pair<Integer, StreamIndex> indicies = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
        return indicies.second.getExpectedChunkSizeInBytes(qualityLevel, indicies.first);
    }

    @Override
    public long getExpectedInitChunkSizeInBytes(QualityLevel qualityLevel) {
        // Init chunk size comes from the first period's index, whatever the period being played.
        return mDashStreamIndices.get(FIRST_PERIOD_INDEX).getExpectedInitChunkSizeInBytes(qualityLevel);
    }

    @Nonnull
    @Override
    public String getFourCC() {
        // Uses the first period's FourCC when any subtitles index exists, otherwise the literal
        // default shown.
        return mDashStreamIndices.size() > 0 ? mDashStreamIndices.get(FIRST_PERIOD_INDEX).getFourCC() : "sstp";
    }

    @Nonnull
    @Override
    public Map<String, String> getHeaders(@Nonnull QualityLevel qualityLevel, int virtualIndex) {
        return Collections.emptyMap();
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    @Nonnull
    @Override
    public Map<String, String> getInitHeaders(@Nonnull QualityLevel qualityLevel) {
        checkIfAtLeastOnePeriodHasSubtitleStream();
        // Init headers always come from the first period's index once the non-empty check passes.
        return mDashStreamIndices.get(FIRST_PERIOD_INDEX).getInitHeaders(qualityLevel);
    }

    @Override
    public String getInitUrl(String baseUrl, QualityLevel qualityLevel, int virtualIndex) {
        Pair<Integer, StreamIndex> indicies = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
        return indicies.second.getInitUrl(baseUrl, qualityLevel, indicies.first);
    }

    @Override
    public String getLanguage() {
        return mDashStreamIndices.size() > 0 ? mDashStreamIndices.get(FIRST_PERIOD_INDEX).getLanguage() : "eng";
    }

    @Override
    public float getMaxFrameRate() {
        return 0;
    }

    @Override
    public long getMediaTimeFromEncodeTimeMillis(long encodeTimeMillis) {
        throw new UnsupportedOperationException("getMediaTimeFromEncodeTimeMillis is not supported for subtitle streams");
    }

    @Override
    public int getNumChunks() {
        // Unbounded count; the end of the stream is decided from the period view in the isLast
        // methods instead.
        return Integer.MAX_VALUE;
    }

    @Nonnull
    @Override
    public PeriodView getPeriodView() {
        // Fails fast with a NullPointerException if initialize has not yet built the view.
        Preconditions.checkNotNull(mPeriodView, "mPeriodView");
        return mPeriodView;
    }

    @Override
    public QualityLevel getQualityLevel(int virtualIndex, int pos) {

        QualityLevel qualityLevel;
        try {
            Pair<Integer, StreamIndex> indicies = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
            qualityLevel = indicies.second.getQualityLevel(indicies.first, pos);

        } catch (IndexOutOfBoundsException e) {
            // Falls back to the first period's index with the raw virtual index, the same pattern
            // as the other quality lookups.
            qualityLevel = mDashStreamIndices.get(FIRST_PERIOD_INDEX).getQualityLevel(virtualIndex, pos);
        }

        return qualityLevel;
    }

    @Override
    public QualityLevel getQualityLevel(int virtualIndex, QualityLevel targetQualityLevel) {
        QualityLevel qualityLevel;
        try {
            Pair<Integer, StreamIndex> indicies = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
            qualityLevel = indicies.second.getQualityLevel(indicies.first, targetQualityLevel);

        } catch (IndexOutOfBoundsException e) {
            qualityLevel = mDashStreamIndices.get(FIRST_PERIOD_INDEX).getQualityLevel(virtualIndex, targetQualityLevel);
        }

        return qualityLevel;
    }

    @Override
    public QualityLevel getQualityLevelGreaterThanEqual(int virtualIndex, int maxBitrateToInclude) {
        checkIfAtLeastOnePeriodHasSubtitleStream();
        QualityLevel qualityLevel;
        try {
            Pair<Integer, StreamIndex> indicies = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
            qualityLevel = indicies.second.getQualityLevelGreaterThanEqual(indicies.first, maxBitrateToInclude);
        } catch (IndexOutOfBoundsException e) {
            qualityLevel = mDashStreamIndices.get(FIRST_PERIOD_INDEX).getQualityLevelGreaterThanEqual(virtualIndex, maxBitrateToInclude);
        }
        return qualityLevel;

    }

    @Override
    public QualityLevel getQualityLevelLessThanEqual(int virtualIndex, int minBitrateToInclude) {
        checkIfAtLeastOnePeriodHasSubtitleStream();

        QualityLevel qualityLevel;
        try {
            Pair<Integer, StreamIndex> indicies = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
            qualityLevel = indicies.second.getQualityLevelLessThanEqual(indicies.first, minBitrateToInclude);

        } catch (IndexOutOfBoundsException e) {
            qualityLevel = mDashStreamIndices.get(FIRST_PERIOD_INDEX).getQualityLevelLessThanEqual(virtualIndex, minBitrateToInclude);
        }

        return qualityLevel;
    }

    @Override
    public QualityLevel[] getSortedQualityLevels(int virtualIndex) {
        QualityLevel[] qualityLevels;
        // Checked here instead of calling checkIfAtLeastOnePeriodHasSubtitleStream, so an empty
        // index yields an empty array rather than an exception.
        if (mDashStreamIndices.size() == 0) {
            qualityLevels = BLANK_QUALITIES;
        } else {
            try {
                Pair<Integer, StreamIndex> indicies = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
                qualityLevels = indicies.second.getSortedQualityLevels(indicies.first);
            } catch (IndexOutOfBoundsException e) {
                // An unresolvable virtual index falls back to the first period's quality levels.
                qualityLevels = mDashStreamIndices.get(FIRST_PERIOD_INDEX).getSortedQualityLevels(virtualIndex);
            }
        }
        return qualityLevels;
    }

    @Override
    public long getStreamDurationInNanos() {
        // Reports the largest TimeSpan as the duration, so no finite end time is derived from it.
        return TimeSpan.MAX_VALUE.getTotalNanoSeconds();
    }

    @Override
    public long getStreamEndTimestampNanos() {
        return 0;
    }

    @Override
    public long getStreamHandle() {
        return 0;
    }

    @Override
    public long getStreamStartTimestampNanos() {
        return 0;
    }

    @Override
    public StreamType getType() {
        return StreamType.SUBTITLES;
    }

    @Nullable
    @Override
    public String getUrl(String baseUrl, QualityLevel qualityLevel, int virtualIndex) {
        Pair<Integer, StreamIndex> indicies = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
        return indicies.second.getUrl(baseUrl, qualityLevel, indicies.first);
    }

    @Override
    public boolean isAudio() {
        return false;
    }

    @Override
    public boolean isHdr() {
        return false;
    }

    @Override
    public boolean isLastDownloadableChunk(int virtualIndex) {
        // For live manifests the chunk is the last downloadable one exactly when the next virtual
        // index cannot be resolved in the current view.
        if (mIsDynamic) {
            try {
                mPeriodView.lookupManifestIndexAndStream(virtualIndex + 1);
                return false;
            } catch (IndexOutOfBoundsException e) {
                return true;
            }
        } else {
            // For static manifests the last downloadable chunk and the last playable chunk are the
            // same.
            return isLastPlayableChunk(virtualIndex);
        }
    }

    @Override
    public boolean isLastPlayableChunk(int virtualIndex) {
        // A live stream never reports a last playable chunk, because later refreshes may add
        // periods.
        if (mIsDynamic) {
            return false;
        } else {
            return mPeriodView.getLatestVirtualIndex() == virtualIndex;
        }
    }

    @Override
    public boolean isOutOfWindow(int virtualIndex) {
        // Resolves the owning stream and lets it judge the window using its manifest-local index.
        try {
            Pair<Integer, StreamIndex> indicies = mPeriodView.lookupManifestIndexAndStream(virtualIndex);
            return indicies.second.isOutOfWindow(indicies.first);
        } catch (IndexOutOfBoundsException e) {
            // An index the period view cannot resolve is reported as out of window instead of
            // propagating the exception.
            return true;
        }
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public void release() {
        // Releases every per-period index collected by initialize, each of which was created from
        // the native manifest.
        for (DashStreamIndex dashStreamIndex: mDashStreamIndices) {
            dashStreamIndex.release();
        }
    }

    @Override
    public boolean requiresInitFragments() {
        return false;
    }
}
