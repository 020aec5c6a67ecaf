/*
 * Wraps one adaptation set of a parsed DASH manifest and answers the player's StreamIndex queries
 * about it, reading everything through native handles on DashManifestJni. createDashIndex runs the
 * constructor, which reads stream-wide properties from the first representation, and then
 * initializeIndex, which builds the quality levels and a bitrate-sorted copy and reads the chunk
 * count, start number, durations handle, key id and language. Timing queries branch on whether
 * chunks come from a SegmentList (durations table, byte-range headers) or a SegmentTemplate
 * (relative indices, no headers), and convert manifest timescale ticks to nanoseconds. URL
 * building resolves a base url from the quality level or the stream against the caller's base url.
 * release clears a volatile flag that makes the checked queries fail their precondition.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.smoothstream.DashManifestUtil;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Ints;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of a StreamIndex for DASH.  Navigates index of DASH manifest and encapsulates
 * all media stream-related information.
 */
public class DashStreamIndex implements StreamIndex {
    /**
     * Base url taken from the manifest for this stream; used when a quality level
     * provides no base url of its own.
     */
    private String mBaseUrlOverride;
    /**
     * Cleared by release; volatile so that a clear made on one thread is seen by queries on
     * another, which check it with checkArgument and throw IllegalArgumentException once it is
     * false.
     */
    private volatile boolean mManifestAvailable = true;
    /**
     * Epoch milliseconds read for the period; -1 is a sentinel that both encode-time conversions
     * pass straight back as -1.
     */
    private long mPeriodEncodeTimeEpochMillis;
    /**
     * Period start converted once from manifest timescale ticks to nanoseconds; the encode-time
     * conversions use it, truncated to milliseconds.
     */
    private final long mPeriodStartTimeNanos;
    private String mAudioTrackId;
    private final DrmScheme mDrmScheme;
    private final long mManifestTimescale;
    private final boolean mIsDynamic;
    private final boolean mIsContentEncrypted;
    /**
     * The three handles identify native manifest objects and are passed into every DashManifestJni
     * call; release does not touch them.
     */
    private final long mManifestHandle;
    private final long mPeriodHandle;
    private final long mAdaptationSetHandle;
    /**
     * Picks the SegmentList path (durations handle, byte-range headers) over the SegmentTemplate
     * path; many calls pass its negation as the template flag.
     */
    private boolean mIsSegmentListBased;
    private final DashManifestJni mManifestJni;
    private StreamType mType;
    private String mFourCC;
    private final double mDisplayAspectRatio;
    private final int mIndex;
    private String mLanguage;
    /**
     * Manifest order; the index returned by the DashManifestUtil finders and taken by
     * getQualityLevel refers to this array.
     */
    private DashQualityLevel[] mQualityLevels;
    /**
     * Holds the same objects as mQualityLevels in ascending bitrate; getSortedQualityLevels hands
     * out this very array, so callers must not reorder it.
     */
    private DashQualityLevel[] mSortedQualityLevels;
    private int mChunkCount;
    /**
     * Must be nonzero for SegmentList streams or initializeIndex throws; SegmentTemplate streams
     * still read it but take timing from the template.
     */
    private long mDurationsHandle;
    /**
     * Raw bytes of the hex key id with dashes removed, or null when the adaptation set gives none.
     */
    private byte[] mDefaultKeyId;
    /**
     * Largest frame rate over all levels; stays 0 when there are no levels.
     */
    private float mMaxFrameRate;
    /**
     * Start number of the first representation, used as the first absolute chunk index of the
     * stream.
     */
    private int mStartSegmentIndex;
    private boolean mRequiresInitFragments;
    /**
     * Index of the representation used to read stream-wide properties.
     */
    private static final int FIRST_REPRESENTATION_INDEX = 0;

    /**
     * Reads only properties that need no stream type; everything depending on mType is read later
     * in initializeIndex, so the constructor alone leaves the index half built.
     */
    private DashStreamIndex(@Nonnull final DashManifestJni manifestJni, final long manifestHandle,
                           final long periodHandle, final long adaptationSetHandle, final int index,
                           final boolean isDynamic, final long manifestTimescale,
                           @Nonnull final DrmScheme drmScheme) {
        mManifestJni = Preconditions.checkNotNull(manifestJni, "manifestJni");
        mManifestHandle = manifestHandle;
        mPeriodHandle = periodHandle;
        mAdaptationSetHandle = adaptationSetHandle;
        mIndex = index;
        mIsDynamic = isDynamic;
        mManifestTimescale = manifestTimescale;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        mDisplayAspectRatio = mManifestJni.getStreamDisplayAspectRatio(mAdaptationSetHandle);
        // Stream-wide properties come from representation 0, so an adaptation set is expected to
        // hold at least one representation.
        final long qualityIndex = mManifestJni.getStreamQualityLevel(mAdaptationSetHandle, FIRST_REPRESENTATION_INDEX);
        mFourCC = mManifestJni.getQualityLevelFourCC(qualityIndex);
        mIsSegmentListBased = mManifestJni.isSegmentListBased(mAdaptationSetHandle);

        // An Atmos stream reports the DDP FourCC through getFourCC; the Atmos code is not kept
        // anywhere in this index.
        if (AudioStreamType.ATMOS.getFourCC().equals(mFourCC)) {
            mFourCC = AudioStreamType.DDP.getFourCC();
        }

        mIsContentEncrypted = mManifestJni.isEncrypted(mManifestHandle);
        mPeriodStartTimeNanos =
                TimeSpan.nanosecondsFromTimeScale(mManifestJni.getPeriodStartTime(mPeriodHandle), mManifestTimescale);
    }

    /**
     * Creates a basic DashStreamIndex and initializes its associated stream metadata fields.
     */
    public static DashStreamIndex createDashIndex(@Nonnull final DashManifestJni manifestJni, final long manifestHandle,
                                                 final long periodHandle, final long adaptationSetHandle,
                                                 final int index, final boolean isDynamic, final long manifestTimescale,
                                                 @Nonnull final DrmScheme drmScheme) throws ContentException {
        // Construction and initialization always run together here, so callers never see an index
        // whose type, levels and chunk data are unset; a ContentException from initializeIndex
        // leaves no object behind.
        final DashStreamIndex dashStreamIndex = new DashStreamIndex(manifestJni, manifestHandle, periodHandle, adaptationSetHandle, index, isDynamic, manifestTimescale, drmScheme);
        dashStreamIndex.initializeIndex();
        return dashStreamIndex;
    }

    /**
     * Needs mType to be set first. Subtitles never need init fragments; encrypted content without
     * a protection header for mDrmScheme always does; AAC-LC, HE-AAC and HE-AACv2 (matched
     * case-insensitively) never do; any other codec needs one exactly when representation 0
     * carries no codec data.
     */
    private boolean areInitFragmentsRequired() {
        boolean ret = false;
        if (mType != StreamType.SUBTITLES) {
            // If content is encrypted and pssh isn't provided in the manifest we must download the init chunk
            if (mIsContentEncrypted && Strings.isNullOrEmpty(mManifestJni.getProtectionHeader(mManifestHandle, mDrmScheme))) {
                ret = true;
            } else {
                final long streamHandle = mManifestJni.getStreamQualityLevel(mAdaptationSetHandle, FIRST_REPRESENTATION_INDEX);
                final String fourCC = mManifestJni.getQualityLevelFourCC(streamHandle);
                if (fourCC.equalsIgnoreCase(AudioStreamType.AACL.getFourCC()) ||
                        fourCC.equalsIgnoreCase(AudioStreamType.AACH.getFourCC()) ||
                        fourCC.equalsIgnoreCase(AudioStreamType.AACHV2.getFourCC())) {
                    ret = false;
                } else {
                    ret = Strings.isNullOrEmpty(mManifestJni.getQualityLevelCodecData(streamHandle));
                }
            }
        }

        return ret;
    }

    /**
     * Replaces the last path segment of baseUrl with the fragment, if a fragment is given.
     */
    private String constructFragmentUrl(final String baseUrl, final String fragment) {
        Preconditions.checkNotNull(baseUrl, "baseUrl");

        if (Strings.isNullOrEmpty(fragment)) {
            return baseUrl;
        }

        String returnUrl = baseUrl;
        final int queryParamStartIndex = baseUrl.lastIndexOf('/');
        if (queryParamStartIndex >= 0) {
            returnUrl = baseUrl.substring(0, queryParamStartIndex);
        }
        returnUrl += "/" + fragment;
        
        return returnUrl;
    }

    private Map<String, String> getFragmentHeaders(final String range) {
        // For example a range of "0-999" produces the single header Range: bytes=0-999.
        return ImmutableMap.of("Range", "bytes=" + range);
    }

    /**
     * @param firstBaseUrl base url 
     * @param secondBaseUrl appended to firstBaseUrl
     * @param fragment the fragment name
     * @return concatenated full url.
     */
    private String getUrl(final String firstBaseUrl, final String secondBaseUrl, final String fragment) {
        // Fall back to mBaseUrlOverride when no second base url is provided.
        String canonicalBaseUrl = Strings.isNullOrEmpty(secondBaseUrl) ? mBaseUrlOverride : secondBaseUrl;
        if (Strings.isNullOrEmpty(canonicalBaseUrl)) {
            canonicalBaseUrl = firstBaseUrl;
        } else {
            final URI secondBaseUrlURI = URI.create(canonicalBaseUrl);
            if (!secondBaseUrlURI.isAbsolute()) {
                // A relative base url is resolved against firstBaseUrl.
                if (canonicalBaseUrl.startsWith("..")) {
                    canonicalBaseUrl = resolveRelativePath(firstBaseUrl, canonicalBaseUrl);
                } else {
                   canonicalBaseUrl = constructFragmentUrl(firstBaseUrl, canonicalBaseUrl);
                }
            }
        }
        // The fragment replaces whatever follows the final slash of the chosen base; an empty
        // fragment returns the base unchanged.
        return constructFragmentUrl(canonicalBaseUrl, fragment);
    }

    private void initializeIndex() throws ContentException {
        mBaseUrlOverride = mManifestJni.getBaseUrl(mManifestHandle, mPeriodHandle, mAdaptationSetHandle); // This can be relative, just treat as opaque string
        mPeriodEncodeTimeEpochMillis =
                mManifestJni.getPeriodEncodeTimeEpochMillis(mPeriodHandle);
        // Must be set before the loop below, because newTypedQualityLevel chooses the level class
        // from isVideo and isAudio, and before areInitFragmentsRequired at the end.
        mType = mManifestJni.getStreamIndexType(mAdaptationSetHandle);
        final int qualityLevels = mManifestJni.getStreamQualityLevelCount(mAdaptationSetHandle);
        mQualityLevels = new DashQualityLevel[qualityLevels];
        mSortedQualityLevels = new DashQualityLevel[qualityLevels];
        for (int i = 0; i < mQualityLevels.length; i++) {
            mQualityLevels[i] = newTypedQualityLevel(i);
            mSortedQualityLevels[i] = mQualityLevels[i];
            mMaxFrameRate = Math.max(mMaxFrameRate, mQualityLevels[i].getFrameRate());
        }
        // Arrays.sort on objects is stable, so levels with equal bitrates keep their manifest
        // order in the sorted copy.
        Arrays.sort(mSortedQualityLevels, new Comparator<DashQualityLevel>() {
            @Override
            public int compare(final DashQualityLevel o1, final DashQualityLevel o2) {
                return Ints.compare(o1.getBitrate(), o2.getBitrate());
            }
        });
        // The chunk count comes from the segment list when there is one, otherwise from the
        // segment template.
        mChunkCount = mIsSegmentListBased ? mManifestJni.getStreamChunkCountFromSegmentList(mAdaptationSetHandle)
                : mManifestJni.getStreamChunkCountFromSegmentTemplate(mAdaptationSetHandle);
        DLog.devf("take mChunkCount from segment list when there is one. chunkcount = %d, adaptationset = %d",
                mChunkCount, mAdaptationSetHandle);

        final long firstQualityLevel = mManifestJni.getStreamQualityLevel(mAdaptationSetHandle, FIRST_REPRESENTATION_INDEX);
        mStartSegmentIndex = mManifestJni.getQualityLevelChunkStartNumber(firstQualityLevel);
        
        mDurationsHandle = mManifestJni.getSegmentDurationsHandle(mAdaptationSetHandle);
        final String keyId = mManifestJni.getDefaultKeyId(mAdaptationSetHandle);
        // The key id is normalized before decoding, e.g. "01-2a" becomes "012A" and then the bytes
        // 0x01, 0x2A; Guava's base16 throws IllegalArgumentException for an odd length or non-hex
        // characters.
        mDefaultKeyId = keyId == null ? null : BaseEncoding.base16().decode(keyId.replace("-", "").toUpperCase(Locale.US));
        // The check comes after the key id is parsed, so a SegmentList stream without a durations
        // table fails here even if the rest of the set was read.
        if (mIsSegmentListBased && mDurationsHandle == 0) {
            throw new ContentException("Bad Dash Manifest - Invalid segment durations handle.");
        }
        final String streamLanguage = mManifestJni.getStreamLanguage(mAdaptationSetHandle);
        mLanguage = streamLanguage;
        final String audioTrackId = mManifestJni.getStreamAudioTrackId(mAdaptationSetHandle);
        mAudioTrackId = audioTrackId;

        // Runs last because it depends on mType and on the manifest and adaptation-set handles
        // being in place.
        mRequiresInitFragments = areInitFragmentsRequired();
    }

    /**
     * Audio streams get audio levels; video and every other type, subtitles included, get video
     * levels. The third argument is true for SegmentTemplate streams.
     */
    private DashQualityLevel newTypedQualityLevel(final int qualityLevelIndex) {
        final long qualityLevelHandle = mManifestJni.getStreamQualityLevel(mAdaptationSetHandle, qualityLevelIndex);

        if (isVideo()) {
            return new DashVideoQualityLevel(mManifestJni, qualityLevelHandle, !mIsSegmentListBased);
        } else if (isAudio()) {
            return new DashAudioQualityLevel(mManifestJni, qualityLevelHandle, !mIsSegmentListBased);
        }

        return new DashVideoQualityLevel(mManifestJni, qualityLevelHandle, !mIsSegmentListBased);
    }
    
    private String resolveRelativePath(final String firstBaseUrl, final String secondBaseUrl) {
        final StringBuilder relativePath = new StringBuilder(firstBaseUrl.substring(0, firstBaseUrl.lastIndexOf("/")));
        final String[] parts = secondBaseUrl.split("/");
        for (final String part : parts) {
            if ("..".equals(part)) {
                // Remove the last segment from url
                final int index = relativePath.lastIndexOf("/");
                if (index >= 0) {
                    relativePath.delete(index, relativePath.length());
                }
            } else {
                relativePath.append("/").append(part);
            }
        }
        // The result is treated as a folder
        relativePath.append("/");
        
        return relativePath.toString();
    }

    @Nonnull
    @Override
    public AudioFormat getAudioFormat() {
        // Non-audio streams always report stereo instead of inspecting their levels.
        if (!isAudio()) {
            return AudioFormat.STEREO;
        }

        // The following logic assumes that the surround channels are the same for each quality level
        Preconditions.checkState(mQualityLevels.length > 0,
                "Surround cannot be determined as number of quality levels is not bigger than 0");
        // The cast holds because isAudio streams build DashAudioQualityLevel in
        // newTypedQualityLevel.
        return ((AudioQualityLevel) mQualityLevels[0]).getAudioFormat();
    }

    @Override
    public String getAudioTrackId() {
        return mAudioTrackId;
    }

    /**
     * @param absoluteChunkIndex Absolute chunk index
     * @return duration of chunk
     */
    @Override
    public long getChunkDurationInNanos(final int absoluteChunkIndex) {
        // Passing the same index as both ends asks the range helper for that one chunk alone.
        return getChunksDurationInNanos(absoluteChunkIndex, absoluteChunkIndex);
    }

    @Override
    public int getChunkIndexFromNanos(final long nanos) {
        Preconditions.checkArgument(mManifestAvailable, "Calling getChunkIndexFromNanos when the manifest isn't available.");

        // The template flag lets the helper decide between the durations table and the segment
        // template when mapping a time to an absolute index.
        return DashManifestUtil.getAbsoluteChunkIndexFromNanos(mManifestTimescale, mManifestJni, mAdaptationSetHandle, mDurationsHandle, mChunkCount, nanos, !mIsSegmentListBased);
    }

    /**
     * @param absoluteChunkIndex Absolute chunk index
     * @return chunk time
     */
    @Override
    public long getChunkTimeInNanos(final int absoluteChunkIndex) {
        Preconditions.checkArgument(mManifestAvailable, "Calling getChunkTimeInNanos when the manifest isn't available.");

        final long chunkTimeInSegmentTimeNanos;
        // A SegmentList table is addressed by absolute index; a template is addressed by index
        // relative to its window, so only that path converts first.
        if (mIsSegmentListBased) {
            final long chunkTimeInSegmentTimescale = mManifestJni.getStreamChunkTimestamp(mDurationsHandle, absoluteChunkIndex);
            chunkTimeInSegmentTimeNanos = TimeSpan.nanosecondsFromTimeScale(chunkTimeInSegmentTimescale, mManifestTimescale);
        } else {
            final int relativeChunkIndex = DashManifestUtil.convertAbsoluteToRelativeIndex(mManifestJni, mAdaptationSetHandle, absoluteChunkIndex, !mIsSegmentListBased);
            final long chunkTimeInSegmentTimescale = mManifestJni.getStreamChunkTimeStampFromSegmentTemplate(mAdaptationSetHandle, relativeChunkIndex);
            chunkTimeInSegmentTimeNanos = TimeSpan.nanosecondsFromTimeScale(chunkTimeInSegmentTimescale, mManifestTimescale);
        }

        return chunkTimeInSegmentTimeNanos;
    }

    /**
     * timeOffsetInNanos is only available when the segment is template based.
     */
    @Override
    public long getChunkTimeOffsetInNanos(final int absoluteChunkIndex) {
        Preconditions.checkArgument(mManifestAvailable, "Calling getChunkTimeOffsetInNanos when the manifest isn't available.");

        final long timeOffsetInNanos;
        // SegmentList chunks carry no time offset, so zero is returned without reading the
        // manifest.
        if (mIsSegmentListBased) {
            timeOffsetInNanos = 0;
        } else {
            final int relativeChunkIndex = DashManifestUtil.convertAbsoluteToRelativeIndex(mManifestJni, mAdaptationSetHandle, absoluteChunkIndex, !mIsSegmentListBased);
            final long timeOffsetInSegmentTimescale = mManifestJni.getStreamChunkTimeOffsetFromSegmentTemplate(mAdaptationSetHandle, relativeChunkIndex);
            timeOffsetInNanos = TimeSpan.nanosecondsFromTimeScale(timeOffsetInSegmentTimescale, mManifestTimescale);
        }

        return timeOffsetInNanos;
    }

    @Override
    public long getChunkTimestamp(final int absoluteChunkIndex) {
        Preconditions.checkArgument(mManifestAvailable, "Calling getChunkTimestamp when the manifest isn't available.");

        // Returns raw manifest timescale ticks, not nanoseconds, and reads the durations table
        // whatever the stream's segment kind.
        return mManifestJni.getStreamChunkTimestamp(mDurationsHandle, absoluteChunkIndex);
    }


    @Override
    public long getChunksDurationInNanos(final int startChunkIndex, final int endChunkIndex) {
        Preconditions.checkArgument(mManifestAvailable, "Calling getChunkDurationInNanos when the manifest isn't available.");

        // Both indices are absolute; the helper does the timescale conversion and chooses the
        // table or template source from the last argument.
        return DashManifestUtil.getChunksDurationInNanosFromAbsoluteIndices(mManifestTimescale, mManifestJni,
                mAdaptationSetHandle, mDurationsHandle, mChunkCount, startChunkIndex, endChunkIndex, !mIsSegmentListBased);
    }

    @Override
    public DashQualityLevel getClosestQualityLevel(final int chunkIndex, final int bitrate) {
        // The chunk argument is not used; the closest index refers to manifest order and is
        // resolved by getQualityLevel.
        return getQualityLevel(FIRST_REPRESENTATION_INDEX,
                DashManifestUtil.findClosestQualityIndex(mQualityLevels, bitrate));
    }

    @Override
    public VideoQualityLevel getClosestQualityLevelWithResolutionCap(final int chunkNumber, final int bitrate, @Nonnull final VideoResolution maxResolution) {
        Preconditions.checkNotNull(maxResolution, "maxResolution");
        // Only video levels carry the width and height needed for the cap, so other stream types
        // are rejected with IllegalStateException.
        Preconditions.checkState(mType.equals(StreamType.VIDEO), "getClosestQualityLevelWithResolutionCap called on non-video stream");

        final int maxWidth = maxResolution.getWidth();
        final int maxHeight = maxResolution.getHeight();
        // Example: sorted levels 1 Mbps 640x360, 3 Mbps 1280x720, 6 Mbps 1920x1080 with a 1280x720
        // cap and a 6 Mbps request start at the 6 Mbps level, step once to 3 Mbps and return it
        // because it fits.
        int index = DashManifestUtil.findClosestQualityIndex(mQualityLevels, bitrate);
        VideoQualityLevel quality = (VideoQualityLevel) getQualityLevel(FIRST_REPRESENTATION_INDEX, index);
        int width = quality.getMaxWidth();
        int height = quality.getMaxHeight();
        // Steps toward lower bitrates until the level fits both limits. If none fits, the lowest
        // bitrate level is returned even though it exceeds the cap.
        int sortedIndex = mSortedQualityLevels.length - 1;
        // Finds the starting level in the sorted array by identity, which works because both
        // arrays hold the same objects; if it is not found the search stops at index 0.
        while (sortedIndex > 0 && mSortedQualityLevels[sortedIndex] != quality) {
            sortedIndex--;
        }
        while ((width > maxWidth || height > maxHeight) && sortedIndex > 0) {
            quality = (VideoQualityLevel) mSortedQualityLevels[--sortedIndex];
            width = quality.getMaxWidth();
            height = quality.getMaxHeight();
        }
        return quality;
    }

    @Nullable
    @Override
    public byte[] getDefaultKeyId() {
        return mDefaultKeyId;
    }

    @Override
    public double getDisplayAspectRatio() {
        return mDisplayAspectRatio;
    }

    @Override
    public long getEncodeTimeMillis(final long mediaTimeMillis) {
        // Without an encode time in the manifest the -1 sentinel is returned unchanged.
        if (mPeriodEncodeTimeEpochMillis == -1) {
            return -1;
        }
        // Example: period start 10 000 ms, encode epoch E and media time 12 500 ms give E + 2 500.
        return mediaTimeMillis - TimeUnit.NANOSECONDS.toMillis(mPeriodStartTimeNanos) +
                mPeriodEncodeTimeEpochMillis;
    }

    @Override
    public long getExpectedChunkSizeInBytes(final QualityLevel qualityLevel, final int absoluteChunkIndex) {
        Preconditions.checkArgument(mManifestAvailable, "Calling getChunkIndexFromNanos when the manifest isn't available.");
        // The bound against mChunkCount is enforced only for static SegmentList streams; live and
        // template streams skip it.
        Preconditions.checkArgument(mIsDynamic || !mIsSegmentListBased || absoluteChunkIndex < mChunkCount, "chunkIndex must be less than mChunkCount except for livestreaming");

        final int relativeChunkIndex = DashManifestUtil.convertAbsoluteToRelativeIndex(mManifestJni, mAdaptationSetHandle, absoluteChunkIndex, mIsDynamic);

        // The chunk size is looked up by the level's bitrate, so levels in one adaptation set are
        // told apart by bitrate here.
        return mManifestJni.getStreamChunkSize(mAdaptationSetHandle, relativeChunkIndex, qualityLevel.getBitrate());
    }

    @Override
    public long getExpectedInitChunkSizeInBytes(final QualityLevel qualityLevel) {
        Preconditions.checkArgument(mManifestAvailable, "Calling getChunkIndexFromNanos when the manifest isn't available.");

        // The init size comes from the level itself, so the level must be a DashQualityLevel or
        // the cast throws ClassCastException.
        return ((DashQualityLevel) qualityLevel).getInitSize();
    }

    /**
     * Chunk  number  considered  the  first  available  in  the
     * timeline.Also called <b>firstChunk</b> we use sequence number as alias for chunk and
     * segment.
     *
     * @return the chunk number considered the first available in the timeline.
     */
    public int getFirstSegmentIndex() {
        return mStartSegmentIndex;
    }

    @Nonnull
    @Override
    public String getFourCC() {
        return mFourCC;
    }

    @Override
    public Map<String, String> getHeaders(final QualityLevel qualityLevel, final int absoluteChunkIndex) {
        final Map<String, String> data;

        // Template streams need no extra headers and skip the availability check; SegmentList
        // streams fetch each chunk as a byte range given by the manifest.
        if (!mIsSegmentListBased) {
            data = Collections.emptyMap();
        } else {
            Preconditions.checkArgument(mManifestAvailable, "Calling getHeaders when the manifest isn't available.");

            // The range is looked up by absolute index and level bitrate, with no conversion to a
            // relative index.
            final String range = mManifestJni.getStreamChunkRange(mAdaptationSetHandle,
                    absoluteChunkIndex, qualityLevel.getBitrate());
            data = getFragmentHeaders(range);
        }

        return data;
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    @Override
    public Map<String, String> getInitHeaders(final QualityLevel qualityLevel) {
        final Map<String, String> returnValue;

        if (!mIsSegmentListBased) {
            returnValue = Collections.emptyMap();
        } else {
            final DashQualityLevel level = (DashQualityLevel) qualityLevel;
            // The init segment range of a SegmentList level is sent the same way as a chunk range.
            returnValue = getFragmentHeaders(level.getInitRange());
        }

        return returnValue;
    }

    @Override
    public String getInitUrl(final String baseUrl, final QualityLevel quality, final int absoluteChunkIndex) {
        Preconditions.checkNotNull(quality, "quality");
        
        final DashQualityLevel dashLevel = (DashQualityLevel) quality;
        // The level's initialization name takes the place of the final path segment of the
        // resolved base url.
        return getUrl(baseUrl, dashLevel.getBaseUrl(), dashLevel.getFragmentInitialization());
    }

    @Override
    public String getLanguage() {
        return mLanguage;
    }

    public int getLastSegmentIndex() {
        // Example: start number 1 and 100 chunks give 100 as the last absolute index.
        return mStartSegmentIndex + mChunkCount - 1;
    }

    @Override
    public float getMaxFrameRate() {
        return mMaxFrameRate;
    }

    @Override
    public long getMediaTimeFromEncodeTimeMillis(final long encodeTimeMillis) {
        // Inverse of getEncodeTimeMillis: E + 2 500 maps back to 12 500 ms for a period starting
        // at 10 000 ms; either side being -1 yields -1.
        if (encodeTimeMillis == -1 || mPeriodEncodeTimeEpochMillis == -1) {
            return -1;
        }
        return encodeTimeMillis - mPeriodEncodeTimeEpochMillis +
                TimeUnit.NANOSECONDS.toMillis(mPeriodStartTimeNanos);
    }

    /**
     * For a dynamic manifest the number of chunks is not known,
     * in this case we return the {@link Integer#MAX_VALUE}.
     */
    @Override
    public int getNumChunks() {
        // Live streams report an unbounded count so that callers never treat a chunk as the last
        // one by count.
        return mIsDynamic ? Integer.MAX_VALUE : mChunkCount;
    }

    @Override
    public QualityLevel getQualityLevel(final int chunkIndex, final QualityLevel qualityLevel) {
        // chunkIndex has no effect on the choice.
        return getClosestQualityLevel(chunkIndex, qualityLevel.getBitrate());
    }

    @Override
    public DashQualityLevel getQualityLevel(final int chunkNumber, final int index) {
        // Indexes the manifest-order array directly; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        return mQualityLevels[index];
    }

    @Override
    public DashQualityLevel getQualityLevelGreaterThanEqual(final int chunkNumber, final int maxBitrate) {
        return getQualityLevel(chunkNumber,
                DashManifestUtil.getQualityLevelIndexGreaterThanEqual(mQualityLevels, maxBitrate));
    }

    @Override
    public DashQualityLevel getQualityLevelLessThanEqual(final int chunkNumber, final int maxBitrate) {
        // The chunk number is not passed on; getQualityLevel ignores it either way.
        return getQualityLevel(FIRST_REPRESENTATION_INDEX,
                DashManifestUtil.getQualityLevelIndexLessThanEqual(mQualityLevels, maxBitrate));
    }

    @Override
    public DashQualityLevel[] getSortedQualityLevels(final int chunkNumber) {
        return mSortedQualityLevels;
    }

    @Override
    public long getStreamDurationInNanos() {
        if (mIsDynamic) {
            return TimeSpan.MAX_VALUE.getTotalNanoSeconds();
        } else if(!mIsSegmentListBased) {
            // Template duration spans from the first chunk's start to the end of the last chunk;
            // e.g. a first timestamp of 0, a last of 3 600 000 and a last duration of 4 000 give 3
            // 604 000 ticks before conversion.
            final long lastSegmentDuration = mManifestJni.getStreamChunkTimeStampFromSegmentTemplate(mAdaptationSetHandle, mChunkCount-1)
            + mManifestJni.getStreamChunkDurationFromSegmentTemplate(mAdaptationSetHandle, mChunkCount-1)
            - mManifestJni.getStreamChunkTimeStampFromSegmentTemplate(mAdaptationSetHandle, 0);
            return TimeSpan.nanosecondsFromTimeScale(lastSegmentDuration, mManifestTimescale);
        }

        // SegmentList duration is measured from time zero to the end of the last chunk in the
        // durations table.
        Preconditions.checkArgument(mManifestAvailable, "Calling getStreamDurationInNanos when the manifest isn't available.");
        final long segmentTimeStampInTimeScale = mManifestJni.getStreamChunkTimestamp(mDurationsHandle, mChunkCount - 1);
        final long segmentDuration = mManifestJni.getStreamChunkDurationFromSegmentDurations(mDurationsHandle, mChunkCount - 1);
        final long lastSegmentInTimeScale = segmentTimeStampInTimeScale + segmentDuration;

        return TimeSpan.nanosecondsFromTimeScale(lastSegmentInTimeScale, mManifestTimescale);
    }

    @Override
    public long getStreamEndTimestampNanos() {
        final int lastSegmentIndex = getLastSegmentIndex();
        // End of the stream is the start of the last absolute chunk plus its own duration, so it
        // depends on getLastSegmentIndex being correct.
        return getChunkTimeInNanos(lastSegmentIndex) + getChunkDurationInNanos(lastSegmentIndex);
    }

    @Override
    public long getStreamHandle() {
        return mAdaptationSetHandle;
    }

    @Override
    public long getStreamStartTimestampNanos() {
        // The first absolute index is the start number of representation 0.
        return getChunkTimeInNanos(getFirstSegmentIndex());
    }

    @Override
    public StreamType getType() {
        return mType;
    }

    @Override
    public String getUrl(final String baseUrl, final QualityLevel quality, final int absoluteChunkIndex) {
        Preconditions.checkNotNull(quality, "quality");

        final DashQualityLevel dashLevel = (DashQualityLevel) quality;
        // The media fragment for the absolute chunk index replaces the final path segment of the
        // resolved base url.
        return getUrl(baseUrl, dashLevel.getBaseUrl(), dashLevel.getFragmentMedia(absoluteChunkIndex));
    }

    @Override
    public boolean isAudio() {
        return mType == StreamType.AUDIO;
    }

    @Override
    public boolean isHdr() {
        Preconditions.checkState(mQualityLevels.length > 0,
                "Hdr cannot be determined as number of quality levels is not bigger than 0");

        // HDR is judged by the first level in manifest order alone; an empty level list throws
        // IllegalStateException.
        return mQualityLevels[0].isHdr();
    }

    @Override
    public boolean isLastDownloadableChunk(final int chunkIndex) {
        // Downloadable and playable ends are the same for this stream.
        return isLastPlayableChunk(chunkIndex);
    }

    @Override
    public boolean isLastPlayableChunk(final int absoluteChunkIndex) {
        // A live stream never has a last chunk.
        if (mIsDynamic) {
            return false;
        }

        if(!mIsSegmentListBased) {
            // Template streams compare the index relative to their window against the chunk count.
            final int relativeChunkIndex = DashManifestUtil.convertAbsoluteToRelativeIndex(mManifestJni, mAdaptationSetHandle, absoluteChunkIndex, !mIsSegmentListBased);
            return relativeChunkIndex + 1 == mChunkCount;
        }

        return DashManifestUtil.isLastChunk(mChunkCount, absoluteChunkIndex);
    }

    @Override
    public boolean isOutOfWindow(final int absoluteChunkIndex) {
        // A negative relative index means the chunk lies before the manifest's current window.
        return DashManifestUtil.convertAbsoluteToRelativeIndex(mManifestJni, mAdaptationSetHandle, absoluteChunkIndex, mIsDynamic) < 0;
    }

    @Override
    public boolean isVideo() {
        return mType == StreamType.VIDEO;
    }

    @Override
    public void release() {
        // Marks the manifest as no longer available for queries
        mManifestAvailable = false;
    }

    @Override
    public boolean requiresInitFragments() {
        return mRequiresInitFragments;
    }

    @Override
    public String toString() {
        // Printing shows only the stream type, such as VIDEO or AUDIO, with no index or language.
        return mType.toString();
    }
}
