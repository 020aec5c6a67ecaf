/*
 * Presents one stream (audio, video or captions) of a multi-period DASH manifest as a single
 * stream index, with chunk numbers that run across all periods. The factory builds an instance and
 * runs initialize with an empty PeriodView, and applyPeriodView runs initialize again with a view
 * it is given. initialize settles the stream's identity (type, language, FourCC), either from the
 * first period or from the view's synchronizer, and then finds the matching stream in every
 * period. It wraps each match in a DashStreamIndex and records that period's segment range in a
 * new PeriodView. Per-chunk queries ask the PeriodView to map a virtual chunk index to a period's
 * stream and that stream's own chunk index, then call that stream; stream-wide queries mostly read
 * the first built period.
 */
package com.amazon.avod.smoothstream.dash;

import android.support.v4.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.PeriodAwareStreamIndex;
import com.amazon.avod.content.smoothstream.manifest.MultiPeriodStreamIndexSynchronizer;
import com.amazon.avod.content.smoothstream.manifest.PeriodView;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifestValidator;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamIndexIdentity;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a single stream (audio, video, closedcaption, etc) across multiple periods.
 */
class MultiPeriodStreamIndex implements PeriodAwareStreamIndex {
    
    /**
     * Holds one DashStreamIndex for each period whose matching stream was built, in manifest
     * period order. initialize clears and refills it on every run, and element 0 answers most
     * stream-wide getters.
     */
    private final List<DashStreamIndex> mDashStreamIndices = Lists.newLinkedList();
    /**
     * Native manifest accessor; every manifest read in this class goes through it together with
     * mManifestHandle.
     */
    private final DashManifestJni mManifestJni;
    private final long mManifestHandle;
    /**
     * The stream position the caller asked for. It keys the synchronizer and is what getIndex
     * returns, even when the first period has no stream at that position.
     */
    private final int mRequestedStreamIndex;
    /**
     * The index of the actual first stream. It may be different from the requested stream index.
     * Also see {@link #getAdjustedIndexIfMissingAudio(int, DashManifestJni, long, String)}.
     */
    private int mAdjustedStreamIndex;
    /**
     * Holds the stream handle of the first DashStreamIndex built, not a period handle. It backs
     * getStreamHandle and getAudioTrackId.
     */
    private long mFirstPeriodHandle;
    /**
     * When true, the chunk count and duration are reported as unbounded, getHeaders returns an
     * empty map, and the last downloadable chunk is found by probing the view.
     */
    private final boolean mIsDynamic;
    /**
     * Passed unchanged to every DashStreamIndex this class creates.
     */
    private final long mManifestTimescale;
    private final DrmScheme mDrmScheme;
    /**
     * Maps virtual chunk indices and media times to per-period ones. initialize replaces it each
     * time it runs.
     */
    private PeriodView mPeriodView;
    /**
     * Language that getAdjustedIndexIfMissingAudio uses to pick a replacement audio stream; read
     * once from playback config in the constructor.
     */
    private final String mDefaultAudioLanguage;
    /**
     * initialize sets this from the first period's first representation, or from the identity
     * already stored in the synchronizer.
     */
    private String mFourCC;
    /**
     * Running maximum over the built periods. It starts at 0 and a later initialize does not reset
     * it, so it can only grow.
     */
    private float mMaxFrameRate;
    /**
     * initialize overwrites this once per period, so it ends up holding the value from the last
     * period it processed.
     */
    private double mDisplayAspectRatio;
    
    /**
     * Means the first period when passed to the manifest, and the first built period when used on
     * mDashStreamIndices.
     */
    private static final int FIRST_PERIOD_INDEX = 0;
    /**
     * Selects the quality level whose FourCC stands for a whole stream when identities are built
     * and matched.
     */
    private static final int FIRST_REPRESENTATION_INDEX = 0;
    
    /**
     * Only stores the arguments and one config value. The object is unusable until initialize has
     * filled mDashStreamIndices and mPeriodView, so callers go through the factory, which runs
     * initialize.
     */
    private MultiPeriodStreamIndex(@Nonnull final DashManifestJni manifestJni,
                                   final long manifestHandle,
                                   final int streamIndex,
                                   final boolean isDynamic,
                                   final long manifestTimescale,
                                   @Nonnull final DrmScheme drmScheme) {
        mManifestJni = Preconditions.checkNotNull(manifestJni, "manifestJni");
        mManifestHandle = manifestHandle;
        mRequestedStreamIndex = streamIndex;
        mIsDynamic = isDynamic;
        mManifestTimescale = manifestTimescale;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        mDefaultAudioLanguage = SmoothStreamingPlaybackConfig.INSTANCE.getDefaultAudioLanguageForMultiPeriod();
    }
    
    /**
     * With an empty PeriodView the synchronizer has no identity for this index yet, so initialize
     * derives it from the first period. Any ContentException from initialize propagates and no
     * instance is returned.
     */
    static MultiPeriodStreamIndex createMultiPeriodDashIndex(@Nonnull final DashManifestJni manifestJni,
                                                             final long manifestHandle,
                                                             final int streamIndex,
                                                             final boolean isDynamic,
                                                             final long manifestTimescale,
                                                             @Nonnull final DrmScheme drmScheme) throws ContentException {
        final MultiPeriodStreamIndex multiPeriodStreamIndex = new MultiPeriodStreamIndex(manifestJni, manifestHandle, streamIndex, isDynamic, manifestTimescale, drmScheme);
        multiPeriodStreamIndex.initialize(PeriodView.createEmptyPeriod());
        return multiPeriodStreamIndex;
    }
    
    /**
     * Looks only at the first period. A zero handle from getAvailableStream means there is no
     * stream at the requested position, and only then does the scan below run.
     */
    private int getAdjustedIndexIfMissingAudio(int index, final DashManifestJni dashManifestJni, final long manifestHandle, final String language) {
        
        final long requestedStreamHandle = dashManifestJni.getAvailableStream(manifestHandle, FIRST_PERIOD_INDEX, index);
        
        // If the requested stream is missing from the first period, fall back to the last audio stream
        // of the first period in the given language, or -1 if there is none.
        if (requestedStreamHandle == 0) {
            index = -1;
            
            final int streamCount = dashManifestJni.getAvailableStreamCount(manifestHandle, FIRST_PERIOD_INDEX);
            // Every stream is visited and a later match overwrites an earlier one. For example,
            // with streams video, audio fr, audio en, audio en and language en, the result is 3.
            for (int i = 0; i < streamCount; i++) {
                final long streamHandle = dashManifestJni.getAvailableStream(manifestHandle, FIRST_PERIOD_INDEX, i);
                final StreamType streamType = dashManifestJni.getStreamIndexType(streamHandle);
                final String streamLang = dashManifestJni.getStreamLanguage(streamHandle);
                
                // Type and language are compared through String.valueOf, so the type matches by
                // its text form and a null stream language becomes the text null. Both checks
                // ignore case.
                if ("AUDIO".equalsIgnoreCase(String.valueOf(streamType)) && language.equalsIgnoreCase(String.valueOf(streamLang))) {
                    index = i;
                }
            }
        }
        
        return index;
    }
    
    /**
     * Rebuilds all per-period state against the synchronizer of the given view and can run more
     * than once: once from the factory, then on each applyPeriodView. Throws ContentException when
     * the manifest has no periods or when a period has no matching stream.
     */
    private void initialize(@Nonnull final PeriodView currentPeriodView) throws ContentException {
        
        final MultiPeriodStreamIndexSynchronizer streamIndexSynchronizer = currentPeriodView.getStreamIndexSynchronizer();
        
        // Recomputed on every run, but the adjusted index is read only in the branch that builds a
        // new identity.
        mAdjustedStreamIndex = getAdjustedIndexIfMissingAudio(mRequestedStreamIndex, mManifestJni, mManifestHandle, mDefaultAudioLanguage);
        
        final StreamIndexIdentity streamIndexId;
        if (!streamIndexSynchronizer.containsIndex(mRequestedStreamIndex)) {
            // This is the first time this index is being initialized across all periods.
            // Establish the stream index identity using the contents of the first period.
            final long firstPeriodRepresentationStreamHandle = mManifestJni.getAvailableStream(mManifestHandle, FIRST_PERIOD_INDEX, mAdjustedStreamIndex);
            // The first representation's FourCC becomes part of the identity, so a stream in a
            // later period matches only if its first representation has the same FourCC.
            final long firstPeriodFirstRepresentationQualityLevelHandle = mManifestJni.getStreamQualityLevel(firstPeriodRepresentationStreamHandle, FIRST_REPRESENTATION_INDEX);
            
            mFourCC = mManifestJni.getQualityLevelFourCC(firstPeriodFirstRepresentationQualityLevelHandle);
            
            streamIndexId = new StreamIndexIdentity(mManifestJni.getStreamIndexType(firstPeriodRepresentationStreamHandle),
                    mManifestJni.getStreamLanguage(firstPeriodRepresentationStreamHandle),
                    mFourCC);
            // Stored under the requested index, not the adjusted one, so the next initialize with
            // a view carrying this synchronizer takes the else branch.
            streamIndexSynchronizer.putIdentityAtIndex(streamIndexId, mRequestedStreamIndex);
        } else {
            // This stream index has already been initialized across all periods.
            streamIndexId = streamIndexSynchronizer.getStreamIndexId(mRequestedStreamIndex);
            mFourCC = streamIndexId.getFourCC();
        }
        
        final int periodCount = mManifestJni.getPeriodCount(mManifestHandle);
        
        // Checked after the identity step, which has already read from the first period.
        if (periodCount < 1) {
            throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST, "period count can't be zero or negative");
        }
        
        // Clearing first means a repeated initialize replaces the per-period indices instead of
        // appending to them.
        mDashStreamIndices.clear();
        // The builder starts from the current view and the validator config; each matched period
        // is added to it in manifest order.
        final PeriodView.Builder periodViewBuilder = new PeriodView.Builder(
                RefreshableManifestValidator.RefreshableManifestValidatorConfig.getInstance(), currentPeriodView);
        for (int periodIndexInManifest = 0; periodIndexInManifest < periodCount; periodIndexInManifest++) {
            
            final long periodHandle = mManifestJni.getPeriodHandle(mManifestHandle, periodIndexInManifest);
            final String periodId = mManifestJni.getPeriodIdString(periodHandle);
            
            // Iterate through all stream indices for the period and find the one matching the stream type, language, and FourCC.
            int streamIndexForThisPeriod = -1;
            final int streamCount = mManifestJni.getAvailableStreamCount(mManifestHandle, periodIndexInManifest);
            // A later match overwrites an earlier one, so when several streams share type,
            // language and FourCC, the last one is used.
            for (int streamIndex = 0; streamIndex < streamCount; streamIndex++) {
                final long streamHandle = mManifestJni.getAvailableStream(mManifestHandle, periodIndexInManifest, streamIndex);
                final long qualityLevelHandle = mManifestJni.getStreamQualityLevel(streamHandle, FIRST_REPRESENTATION_INDEX);
                
                final StreamType streamType = mManifestJni.getStreamIndexType(streamHandle);
                final String language = mManifestJni.getStreamLanguage(streamHandle);
                final String fourCC = mManifestJni.getQualityLevelFourCC(qualityLevelHandle);
                
                // Type is compared by reference, and language and FourCC with the null-tolerant
                // Objects.equal, so two null languages count as equal.
                if (streamType == streamIndexId.getStreamType() && Objects.equal(language, streamIndexId.getLanguage()) && Objects.equal(fourCC, streamIndexId.getFourCC())) {
                    streamIndexForThisPeriod = streamIndex;
                }
            }
            // Every period must contain the stream; a single period without it fails the whole
            // initialization.
            if (streamIndexForThisPeriod < 0) {
                throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST, String.format("Period: %s stream index not found for %s", periodId, streamIndexId));
            }
            
            // Looked up again by the position found, which can differ from period to period and
            // from the requested index.
            final long representationStreamHandle = mManifestJni.getAvailableStream(mManifestHandle, periodIndexInManifest, streamIndexForThisPeriod);
            mDisplayAspectRatio = mManifestJni.getStreamDisplayAspectRatio(representationStreamHandle);
            // A zero handle skips the period: it gets no DashStreamIndex and no entry in the view.
            if (representationStreamHandle == 0) {
                continue;
            }
            
            // Each period gets its own DashStreamIndex, built from that period's handle and that
            // period's stream position.
            final DashStreamIndex dashStreamIndex = DashStreamIndex.createDashIndex(mManifestJni, mManifestHandle, periodHandle,
                    representationStreamHandle, streamIndexForThisPeriod, mIsDynamic, mManifestTimescale, mDrmScheme);
            
            // The max frame rate is kept across all periods.
            mMaxFrameRate = Math.max(mMaxFrameRate, dashStreamIndex.getMaxFrameRate());
            
            mDashStreamIndices.add(dashStreamIndex);
            // A null period id is stored as an empty string. The period's first through last
            // segment index is registered together with its DashStreamIndex, which is the stream
            // that lookups later return for chunks in that range.
            periodViewBuilder.withPeriod(periodId == null ? "" : periodId, dashStreamIndex.getFirstSegmentIndex(), (dashStreamIndex.getLastSegmentIndex()), dashStreamIndex);
        }
        
        // Assigned only after the loop has finished without an exception; if a period fails, the
        // old view remains while mDashStreamIndices has already been cleared and partly refilled.
        mPeriodView = periodViewBuilder.build();
        
        // Save the first period's stream handle for later
        mFirstPeriodHandle = mDashStreamIndices.get(FIRST_PERIOD_INDEX).getStreamHandle();
    }
    
    @Override
    public void applyPeriodView(@Nonnull final PeriodView periodView) throws ContentException {
        Preconditions.checkNotNull(periodView, "periodView");
        this.initialize(periodView);
    }
    
    @Override
    @Nonnull
    public AudioFormat getAudioFormat() {
        // All formats should be identical so just use the first one
        return mDashStreamIndices.get(FIRST_PERIOD_INDEX).getAudioFormat();
    }
    
    @Override
    public String getAudioTrackId() {
        // Reads the track id through the first built period's stream handle.
        return mManifestJni.getStreamAudioTrackId(mFirstPeriodHandle);
    }
    
    @Override
    public long getChunkDurationInNanos(final int virtualChunkIndex) {
        final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(virtualChunkIndex);
        final int manifestChunkIndex = manifestIndexPair.first;
        final StreamIndex streamIndex = manifestIndexPair.second;
        return streamIndex.getChunkDurationInNanos(manifestChunkIndex);
    }
    
    @Override
    public int getChunkIndexFromNanos(final long time) {
        // The lookup is delegated to the PeriodView.
        return mPeriodView.lookupVirtualIndex(time);
    }
    
    @Override
    public long getChunkTimeInNanos(final int virtualChunkIndex) {
        final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(virtualChunkIndex);
        final int manifestChunkIndex = manifestIndexPair.first;
        final StreamIndex streamIndex = manifestIndexPair.second;
        return streamIndex.getChunkTimeInNanos(manifestChunkIndex);
    }
    
    @Override
    public long getChunkTimeOffsetInNanos(final int virtualChunkIndex) {
        final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(virtualChunkIndex);
        final int manifestChunkIndex = manifestIndexPair.first;
        final StreamIndex streamIndex = manifestIndexPair.second;
        return streamIndex.getChunkTimeOffsetInNanos(manifestChunkIndex);
    }
    
    @Override
    public long getChunkTimestamp(final int virtualChunkIndex) {
        final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(virtualChunkIndex);
        final int manifestChunkIndex = manifestIndexPair.first;
        final StreamIndex streamIndex = manifestIndexPair.second;
        return streamIndex.getChunkTimestamp(manifestChunkIndex);
    }
    
    @Override
    public long getChunksDurationInNanos(final int startVirtualChunkIndex, final int endVirtualChunkIndex) {
        final Pair<Integer, StreamIndex> startManifestIndexPair = mPeriodView.lookupManifestIndexAndStream(startVirtualChunkIndex);
        final long startChunkTimeInNanos = startManifestIndexPair.second.getChunkTimeInNanos(startManifestIndexPair.first);
        final Pair<Integer, StreamIndex> endManifestIndexPair = mPeriodView.lookupManifestIndexAndStream(endVirtualChunkIndex);
        final long endChunkTimeInNanos = endManifestIndexPair.second.getChunkTimeInNanos(endManifestIndexPair.first);
        // This is the difference of the two chunks' start times plus the end chunk's own duration,
        // since the end index is inclusive. Chunks starting at 0 s and 6 s, the one at 6 s lasting
        // 2 s, give 8 s. The two chunks may lie in different periods.
        return endChunkTimeInNanos - startChunkTimeInNanos
                + endManifestIndexPair.second.getChunkDurationInNanos(endManifestIndexPair.first);
    }
    
    @Override
    public QualityLevel getClosestQualityLevel(final int virtualChunkIndex, final int bitrate) {
        // Fall back to the first period when the virtual index can't be looked up.
        try {
            final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(virtualChunkIndex);
            final int manifestChunkIndex = manifestIndexPair.first;
            final StreamIndex streamIndex = manifestIndexPair.second;
            return streamIndex.getClosestQualityLevel(manifestChunkIndex, bitrate);
        } catch (IndexOutOfBoundsException ioobe) {
            // The fallback passes the virtual index to the first period's stream unchanged,
            // without mapping it. Only IndexOutOfBoundsException is caught; any other failure in
            // the lookup propagates.
            return mDashStreamIndices.get(0).getClosestQualityLevel(virtualChunkIndex, bitrate);
        }
    }
    
    @Override
    public VideoQualityLevel getClosestQualityLevelWithResolutionCap(final int virtualChunkIndex,
                                                                     final int bitrate,
                                                                     @Nonnull final VideoResolution resolutionCap) {
        // Fall back to the first period when the virtual index can't be looked up.
        try {
            final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(virtualChunkIndex);
            final int manifestChunkIndex = manifestIndexPair.first;
            final StreamIndex streamIndex = manifestIndexPair.second;
            return streamIndex.getClosestQualityLevelWithResolutionCap(manifestChunkIndex, bitrate, resolutionCap);
        } catch (IndexOutOfBoundsException ioobe) {
            // Same fallback as getClosestQualityLevel: the unmapped virtual index goes to the
            // first built period.
            return mDashStreamIndices.get(0).getClosestQualityLevelWithResolutionCap(virtualChunkIndex, bitrate, resolutionCap);
        }
    }
    
    @Nullable
    @Override
    public byte[] getDefaultKeyId() {
        // Scans the periods in order and returns the first non-null key id; returns null when no
        // period has one or when the list is empty.
        byte[] defaultKeyId = null;
        for (final DashStreamIndex dashStreamIndex : mDashStreamIndices) {
            defaultKeyId = dashStreamIndex.getDefaultKeyId();
            if (defaultKeyId != null) {
                break;
            }
        }
        return defaultKeyId;
    }
    
    @Override
    public double getDisplayAspectRatio() {
        // Holds the value from the last period that initialize processed.
        return mDisplayAspectRatio;
    }
    
    @Override
    public long getEncodeTimeMillis(final long absoluteMediaTimeMillis) {
        // Both time conversions are handled entirely by the PeriodView, using the period ranges
        // registered in initialize.
        return mPeriodView.convertMediaTimeToEncodeTimeMillis(absoluteMediaTimeMillis);
    }
    
    @Override
    public long getExpectedChunkSizeInBytes(final QualityLevel qualityLevel, final int virtualChunkIndex) {
        final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(virtualChunkIndex);
        final int manifestChunkIndex = manifestIndexPair.first;
        final StreamIndex streamIndex = manifestIndexPair.second;
        return streamIndex.getExpectedChunkSizeInBytes(qualityLevel, manifestChunkIndex);
    }
    
    @Override
    public long getExpectedInitChunkSizeInBytes(final QualityLevel qualityLevel) {
        // Taken from the first period only, whatever chunk is going to be fetched.
        return mDashStreamIndices.get(FIRST_PERIOD_INDEX).getExpectedInitChunkSizeInBytes(qualityLevel);
    }
    
    @Nonnull
    @Override
    public String getFourCC() {
        return mFourCC;
    }
    
    @Nonnull
    @Override
    public Map<String, String> getHeaders(@Nonnull final QualityLevel qualityLevel, final int virtualChunkIndex) {
        // Dynamic streams skip the lookup entirely and never produce per-chunk headers.
        if (mIsDynamic) {
            return Collections.emptyMap();
        }
        final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(virtualChunkIndex);
        final int manifestChunkIndex = manifestIndexPair.first;
        final StreamIndex streamIndex = manifestIndexPair.second;
        return streamIndex.getHeaders(qualityLevel, manifestChunkIndex);
    }
    
    @Override
    public int getIndex() {
        // Returns the requested position, not the adjusted one that initialize may have used for
        // the first period.
        return mRequestedStreamIndex;
    }
    
    @Nonnull
    @Override
    public Map<String, String> getInitHeaders(@Nonnull final QualityLevel qualityLevel) {
        return mDashStreamIndices.get(FIRST_PERIOD_INDEX).getInitHeaders(qualityLevel);
    }
    
    @Override
    public String getInitUrl(final String baseUrl, final QualityLevel qualityLevel, final int startIndex) {
        // startIndex is a virtual chunk index. The init URL comes from whichever period holds that
        // chunk, so it can change at a period boundary.
        final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(startIndex);
        return manifestIndexPair.second.getInitUrl(baseUrl, qualityLevel, manifestIndexPair.first);
    }
    
    @Override
    public String getLanguage() {
        // Use the first period that contains the requested stream index
        long selectedStreamHandle = 0;
        // Uses the requested index, not the adjusted one, and reads the period count from the
        // manifest on every pass. The first period with a non-zero handle at that position is the
        // one used.
        for (int periodIndex = 0; periodIndex < mManifestJni.getPeriodCount(mManifestHandle); periodIndex++) {
            selectedStreamHandle = mManifestJni.getAvailableStream(mManifestHandle, periodIndex, mRequestedStreamIndex);
            if (selectedStreamHandle != 0) {
                break;
            }
        }
        // Throws IllegalArgumentException when no period has a stream at the requested position.
        Preconditions.checkArgument(selectedStreamHandle != 0, "no language found");
        
        return mManifestJni.getStreamLanguage(selectedStreamHandle);
    }
    
    @Override
    public float getMaxFrameRate() {
        return mMaxFrameRate;
    }
    
    @Override
    public long getMediaTimeFromEncodeTimeMillis(final long encodeTimeMillis) {
        return mPeriodView.convertEncodeTimeToMediaTimeMillis(encodeTimeMillis);
    }
    
    @Override
    public int getNumChunks() {
        // Dynamic streams report Integer.MAX_VALUE. Otherwise the result is the sum of the
        // per-period counts; for example, periods of 10 and 15 chunks give 25.
        if (mIsDynamic) {
            return Integer.MAX_VALUE;
        } else {
            int totalNumChunks = 0;
            for (final DashStreamIndex dashStreamIndex : mDashStreamIndices) {
                totalNumChunks += dashStreamIndex.getNumChunks();
            }
            return totalNumChunks;
        }
    }
    
    @Nonnull
    @Override
    public PeriodView getPeriodView() {
        // Throws NullPointerException rather than return a view that has not been built.
        Preconditions.checkNotNull(mPeriodView, "mPeriodView");
        return mPeriodView;
    }
    
    @Override
    public QualityLevel getQualityLevel(final int virtualChunkIndex, final int targetBitrate) {
        // Fall back to the first period when the virtual index can't be looked up.
        try {
            final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(virtualChunkIndex);
            final int manifestChunkIndex = manifestIndexPair.first;
            final StreamIndex streamIndex = manifestIndexPair.second;
            return streamIndex.getQualityLevel(manifestChunkIndex, targetBitrate);
        } catch (IndexOutOfBoundsException ioobe) {
            return mDashStreamIndices.get(0).getQualityLevel(virtualChunkIndex, targetBitrate);
        }
    }
    
    @Override
    public QualityLevel getQualityLevel(final int virtualChunkIndex, final QualityLevel qualityLevelInfo) {
        // Fall back to the first period when the virtual index can't be looked up.
        try {
            final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(virtualChunkIndex);
            final int manifestChunkIndex = manifestIndexPair.first;
            final StreamIndex streamIndex = manifestIndexPair.second;
            return streamIndex.getQualityLevel(manifestChunkIndex, qualityLevelInfo);
        } catch (IndexOutOfBoundsException ioobe) {
            return mDashStreamIndices.get(0).getQualityLevel(virtualChunkIndex, qualityLevelInfo);
        }
    }
    
    @Override
    public QualityLevel getQualityLevelGreaterThanEqual(final int virtualChunkIndex, final int bitrate) {
        // Fall back to the first period when the virtual index can't be looked up.
        try {
            final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(virtualChunkIndex);
            final int manifestChunkIndex = manifestIndexPair.first;
            final StreamIndex streamIndex = manifestIndexPair.second;
            return streamIndex.getQualityLevelGreaterThanEqual(manifestChunkIndex, bitrate);
        } catch (IndexOutOfBoundsException ioobe) {
            return mDashStreamIndices.get(0).getQualityLevelGreaterThanEqual(virtualChunkIndex, bitrate);
        }
    }
    
    @Override
    public QualityLevel getQualityLevelLessThanEqual(final int virtualChunkIndex, final int bitrate) {
        // Fall back to the first period when the virtual index can't be looked up.
        try {
            final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(virtualChunkIndex);
            final int manifestChunkIndex = manifestIndexPair.first;
            final StreamIndex streamIndex = manifestIndexPair.second;
            return streamIndex.getQualityLevelLessThanEqual(manifestChunkIndex, bitrate);
        } catch (IndexOutOfBoundsException ioobe) {
            return mDashStreamIndices.get(0).getQualityLevelLessThanEqual(virtualChunkIndex, bitrate);
        }
    }
    
    @Override
    public QualityLevel[] getSortedQualityLevels(final int virtualChunkIndex) {
        // Fall back to the first period when the virtual index can't be looked up.
        try {
            final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(virtualChunkIndex);
            final int manifestChunkIndex = manifestIndexPair.first;
            final StreamIndex streamIndex = manifestIndexPair.second;
            return streamIndex.getSortedQualityLevels(manifestChunkIndex);
        } catch (IndexOutOfBoundsException ioobe) {
            return mDashStreamIndices.get(0).getSortedQualityLevels(virtualChunkIndex);
        }
    }
    
    @Override
    public long getStreamDurationInNanos() {
        // For a static stream this is end minus start; for example, a start of 0 s and an end of
        // 120 s give 120 s. Dynamic streams report TimeSpan.MAX_VALUE in nanoseconds.
        return mIsDynamic ? TimeSpan.MAX_VALUE.getTotalNanoSeconds() : getStreamEndTimestampNanos() - getStreamStartTimestampNanos();
    }
    
    @Override
    public long getStreamEndTimestampNanos() {
        // The end is the start of the latest virtual chunk from the PeriodView plus its duration.
        final int virtualIndex = mPeriodView.getLatestVirtualIndex();
        // For example, if the latest chunk starts at 114 s and lasts 6 s, the stream ends at 120
        // s. Both values go through the same view lookup as any other chunk.
        final long streamEndTime = getChunkTimeInNanos(virtualIndex);
        final long lastChunkDuration = getChunkDurationInNanos(virtualIndex);
        return streamEndTime + lastChunkDuration;
    }
    
    @Override
    public long getStreamHandle() {
        // The whole stream is identified by the first period's stream handle
        return mFirstPeriodHandle;
    }
    
    @Override
    public long getStreamStartTimestampNanos() {
        // All streams' start timestamps should be identical so just use the first one
        return mDashStreamIndices.get(FIRST_PERIOD_INDEX).getStreamStartTimestampNanos();
    }
    
    @Override
    public StreamType getType() {
        // The type, like isAudio, isHdr and isVideo, is read from the first built period and
        // applies to all periods.
        return mDashStreamIndices.get(FIRST_PERIOD_INDEX).getType();
    }
    
    @Nullable
    @Override
    public String getUrl(final String baseUrl, final QualityLevel qualityLevel, final int startIndex) {
        final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(startIndex);
        // Returns whatever the owning period's stream returns, which may be null.
        return manifestIndexPair.second.getUrl(baseUrl, qualityLevel, manifestIndexPair.first);
    }
    
    @Override
    public boolean isAudio() {
        return mDashStreamIndices.get(FIRST_PERIOD_INDEX).isAudio();
    }
    
    @Override
    public boolean isHdr() {
        return mDashStreamIndices.get(FIRST_PERIOD_INDEX).isHdr();
    }
    
    @Override
    public boolean isLastDownloadableChunk(final int virtualChunkIndex) {
        // A dynamic stream's chunk is the last downloadable one exactly when the view cannot look
        // up the next index. For example, with virtual chunks 0 to 49 in the view, 49 gives true
        // and 48 gives false.
        if (mIsDynamic) {
            try {
                final int nextVirtualIndex = virtualChunkIndex + 1;
                mPeriodView.lookupManifestIndexAndStream(nextVirtualIndex);
                return false;
            } catch (IndexOutOfBoundsException ioobe) {
                return true;
            }
        } else {
            // Static streams treat the last downloadable chunk and the last playable chunk as the
            // same.
            return isLastPlayableChunk(virtualChunkIndex);
        }
    }
    
    @Override
    public boolean isLastPlayableChunk(final int virtualChunkIndex) {
        // Always false for dynamic streams; for static ones, true only at the view's latest
        // virtual index.
        return !mIsDynamic && mPeriodView.getLatestVirtualIndex() == virtualChunkIndex;
    }
    
    @Override
    public boolean isOutOfWindow(final int startIndex) {
        // A start index the view cannot locate counts as out of window; otherwise the stream of
        // the period that owns it decides.
        try {
            //This lookup will throw an exception if it cannot locate this Index.
            final Pair<Integer, StreamIndex> manifestIndexPair = mPeriodView.lookupManifestIndexAndStream(startIndex);
            return manifestIndexPair.second.isOutOfWindow(manifestIndexPair.first);
        } catch (final IndexOutOfBoundsException ioobe) {
            return true;
        }
    }
    
    @Override
    public boolean isVideo() {
        return mDashStreamIndices.get(FIRST_PERIOD_INDEX).isVideo();
    }
    
    @Override
    public void release() {
        // Calls release on each DashStreamIndex currently in the list.
        for (final DashStreamIndex dashStreamIndex : mDashStreamIndices) {
            dashStreamIndex.release();
        }
    }
    
    @Override
    public boolean requiresInitFragments() {
        // True as soon as any period needs init fragments; false when none does or when the list
        // is empty.
        for (final DashStreamIndex dashStreamIndex : mDashStreamIndices) {
            if (dashStreamIndex.requiresInitFragments()) {
                return true;
            }
        }
        return false;
    }
}
