/*
 * Identifies one fragment of a stream at an optional quality level. The fragment is either a media
 * chunk by index or the init fragment, marked by chunk index -1. It asks the stream for the
 * fragment's URL, headers, expected size, timing and window state. All constructors chain into one
 * that resolves the quality level per chunk. Presentation time, offset and duration are fetched
 * lazily and cached on first use. Equality and hashing use the chunk index, stream index and
 * quality level; the related chunk index, PSSH flag and fragment type play no part in them.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.util.DLog;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * URI representing a stream's fragment (normal fragment or init fragment)
 */
public class SmoothStreamingURI {
    /**
     * Sentinel chunk index that marks an init fragment. The time, offset and duration getters
     * return 0 for it.
     */
    public static final int INIT_FRAGMENT_CHUNK_INDEX = -1;
    private final StreamIndex mStream;
    private final int mChunkIndex;
    /**
     * For init fragments, this is the media chunk whose init URL is built. The shorter
     * constructors set it equal to the chunk index.
     */
    private final int mRelatedChunkIndex;  // index of the chunk that this is related to
    private final boolean mIsPsshFragment;
    @Nullable
    private final QualityLevel mQuality;

    /**
     * Boxed so that null means the value has not yet been fetched from the stream. Each is set on
     * first call and never refreshed.
     */
    private Long mCachedPresentationTimeNanos = null;
    private Long mCachedDurationNanos = null;
    private Long mCachedPresentationTimeOffsetNanos = null;
    /**
     * Holds the last URL built successfully, so a later IndexOutOfBoundsException can fall back to
     * it. It stays null until one succeeds.
     */
    private String mAbsoluteUrl = null;

    private final FragmentType mFragmentType;

    public SmoothStreamingURI(final StreamIndex stream, final int chunkIndex) {
        // Builds a regular, non-PSSH fragment with no quality level. For such a URI the URL getter
        // returns null and the header getter returns an empty map.
        this(stream, chunkIndex, false);
    }

    public SmoothStreamingURI(final StreamIndex stream, final int chunkIndex, final boolean isPsshChunk) {
        this(stream, (QualityLevel) null, chunkIndex, isPsshChunk);
    }

    public SmoothStreamingURI(final StreamIndex stream, final QualityLevel quality, final int chunkIndex) {
        this(stream, quality, chunkIndex, false);
    }

    public SmoothStreamingURI(final StreamIndex stream, final QualityLevel quality, final int chunkIndex, final int relatedChunkIndex) {
        // Defaults to a non-PSSH fragment of FragmentType.DEFAULT.
        this(stream, quality, chunkIndex, relatedChunkIndex, false, FragmentType.DEFAULT);
    }

    public SmoothStreamingURI(final StreamIndex stream, final QualityLevel quality, final int chunkIndex, final int relatedChunkIndex, final boolean isPsshChunk) {
        this(stream, quality, chunkIndex, relatedChunkIndex, isPsshChunk, FragmentType.DEFAULT);
    }

    public SmoothStreamingURI(final StreamIndex stream, @Nullable final QualityLevel quality, final int chunkIndex, final int relatedChunkIndex, final boolean isPsshChunk, final FragmentType fragmentType) {
        mStream = stream;
        mChunkIndex = chunkIndex;
        mRelatedChunkIndex = relatedChunkIndex;
        mIsPsshFragment = isPsshChunk;
        mFragmentType = fragmentType;

        // For regular fragments the stream resolves the quality level for this chunk; init fragments keep the passed quality.
        if ((chunkIndex != INIT_FRAGMENT_CHUNK_INDEX) && (quality != null)) {
            // Stores whatever the stream returns for this chunk and requested quality, not the
            // passed quality itself, so URLs, headers and equality all use the resolved value.
            mQuality = stream.getQualityLevel(chunkIndex, quality);
        } else {
            mQuality = quality;
        }
    }

    public SmoothStreamingURI(final StreamIndex stream, final QualityLevel quality, final int chunkIndex, final boolean isPsshChunk) {
        // The related chunk index defaults to the chunk index itself.
        this(stream, quality, chunkIndex, chunkIndex, isPsshChunk, FragmentType.DEFAULT);
    }

    public SmoothStreamingURI(final StreamIndex stream, final QualityLevel quality, final int chunkIndex, final boolean isPsshChunk, final FragmentType fragmentType) {
        this(stream, quality, chunkIndex, chunkIndex, isPsshChunk, fragmentType);
    }

    private int getBitrate() {
        // A null quality counts as bitrate 0, so equals and hashCode can compare bitrates without
        // a null check.
        return (mQuality == null) ? 0 : mQuality.getBitrate();
    }

    @Override
    public boolean equals(final Object o) {
        // Check for reference equality
        if (this == o) {
            return true;
        }

        // Type and null check
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final SmoothStreamingURI uri = (SmoothStreamingURI) o;

        // Streams are compared by their index only, not by reference.
        if ((uri.getChunkIndex() != getChunkIndex()) || (uri.mStream.getIndex() != mStream.getIndex())) {
            return false;
        }

        // If the bitrates differ or we have no quality level, the URIs are only equal
        // when both quality levels are the same reference (e.g. both null).
        if ((getBitrate() != uri.getBitrate()) || (mQuality == null)) {
            return (mQuality == uri.mQuality);
        }

        // Reached only with equal bitrates and a non-null own quality. The other side's quality
        // may still be null here when both bitrates are 0.
        return mQuality.equals(uri.mQuality);
    }

    @Nullable
    public String getAbsoluteUrl(@Nullable final String manifestUrl) {
        // With no quality level no URL can be built, so null is returned and the cached URL is
        // left as it was.
        if (mQuality != null) {
            try {
                if (isInitFragment()) {
                    // Init URLs are built from the related chunk index, since the init fragment's
                    // own index is the -1 sentinel.
                    mAbsoluteUrl = mStream.getInitUrl(manifestUrl, mQuality, mRelatedChunkIndex);
                } else {
                    mAbsoluteUrl = mStream.getUrl(manifestUrl, mQuality, mChunkIndex);
                }
            } catch (final IndexOutOfBoundsException e) {
                // On an out-of-range chunk the previously built URL is returned. That is null if
                // this instance never built one.
                DLog.exceptionf(e, "Got IOO while retreiving absolute url. falling back to cached url");
            }
            return mAbsoluteUrl;
        } else {
            return null;
        }
    }

    public int getChunkIndex() {
        return mChunkIndex;
    }

    public long getDownloadChunkSize() {
        // The quality is passed to the stream as is, with no null check here.
        return isInitFragment()
            ? mStream.getExpectedInitChunkSizeInBytes(mQuality)
            : mStream.getExpectedChunkSizeInBytes(mQuality, mChunkIndex);
    }

    @Nonnull
    public Map<String, String> getDownloadHeaders() {
        if (mQuality == null) {
            // Returns a new mutable map on each call, so callers can add headers without affecting
            // anything shared.
            return Maps.newHashMap();
        } else {
            return isInitFragment() ? mStream.getInitHeaders(mQuality) : mStream.getHeaders(mQuality, mChunkIndex);
        }
    }

    public long getDurationInNanos() {
        if (isInitFragment()) {
            return 0;
        } else {
            if (mCachedDurationNanos == null) {
                // Fetched once per instance. Later calls return the cached value even if the
                // stream's data changes afterward.
                mCachedDurationNanos = mStream.getChunkDurationInNanos(getChunkIndex());
            }
            return mCachedDurationNanos;
        }
    }

    public FragmentType getFragmentType(){
        return mFragmentType;
    }

    public SmoothStreamingURI getInitFragmentUri() {
        // Carries this chunk's index as the related index, so the init URL matches this chunk. The
        // quality passes through unchanged because init fragments skip per-chunk resolution.
        return new SmoothStreamingURI(getStream(), getQualityLevel(), INIT_FRAGMENT_CHUNK_INDEX, getChunkIndex());
    }

    public SmoothStreamingURI getNextURI() {
        // Returns null at the last playable chunk. Otherwise it returns the next chunk at the
        // current quality, which the stream resolves again for that chunk.
        return isLastInStream() ? null : new SmoothStreamingURI(getStream(), getQualityLevel(), getChunkIndex() + 1);
    }

    public long getPresentationTimeInNanos() {
        if (isInitFragment()) {
            return 0;
        } else {
            if (mCachedPresentationTimeNanos == null) {
                mCachedPresentationTimeNanos = mStream.getChunkTimeInNanos(getChunkIndex());
            }
            return mCachedPresentationTimeNanos;
        }
    }

    // return the chunk's time offset; 0 for init fragments
    public long getPresentationTimeOffsetInNanos() {
        if (isInitFragment()) {
            return 0;
        } else {
            if (mCachedPresentationTimeOffsetNanos == null) {
                mCachedPresentationTimeOffsetNanos = mStream.getChunkTimeOffsetInNanos(getChunkIndex());
            }
            return mCachedPresentationTimeOffsetNanos;
        }
    }

    @Nullable
    public QualityLevel getQualityLevel() {
        return mQuality;
    }

    public SmoothStreamingURI getSmoothStreamingUriForQuality(final QualityLevel quality) {
        // Keeps the same chunk with a new quality. The PSSH flag, related index and fragment type
        // go back to their defaults.
        return new SmoothStreamingURI(getStream(), quality, getChunkIndex());
    }

    public StreamIndex getStream() {
        return mStream;
    }

    @Override
    public int hashCode() {
        int result = 1;

        // We can reduce collisions by incorporating the stream
        final int CU_PRIME = 31;
        // Combines the same fields that equals compares, so URIs that are equal get equal hashes
        // as long as QualityLevel's own equals and hashCode agree.
        result = CU_PRIME * result + Integer.valueOf(getChunkIndex()).hashCode();
        result = CU_PRIME * result + Integer.valueOf(mStream.getIndex()).hashCode();
        result = CU_PRIME * result + Integer.valueOf(getBitrate()).hashCode();
        if (mQuality != null) {
            result = CU_PRIME * result + mQuality.hashCode();
        }
        return result;
    }

    public boolean isAudio() {
        return mStream.isAudio();
    }

    public boolean isExpired() {
        // For an init fragment, the -1 index is passed to the stream as is.
        return mStream.isOutOfWindow(mChunkIndex);
    }

    public boolean isInitFragment() {
        return mChunkIndex == INIT_FRAGMENT_CHUNK_INDEX;
    }

    public boolean isLastInStream() {
        final StreamIndex stream = getStream();
        final int chunkIdx = getChunkIndex();
        return stream.isLastPlayableChunk(chunkIdx);
    }

    public boolean isPsshFragment() {
        return mIsPsshFragment;
    }

    public boolean isVideo() {
        return mStream.isVideo();
    }

    @Override
    public String toString() {
        // Prints INIT in place of the -1 sentinel index.
        return String.format("(%s - %s - %s)", mStream, mQuality, isInitFragment() ? "INIT" : mChunkIndex);
    }
}
