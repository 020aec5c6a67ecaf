/*
 * Presents one stream of a parsed Smooth Streaming manifest to the player: typed quality levels,
 * chunk timing, chunk URLs and bitrate-based level selection. The constructor does the per-stream
 * work once. It wraps each raw level as a video, audio or plain level, keeps both a manifest-order
 * array and a bitrate-sorted array that share the same objects, and caches the maximum frame rate
 * and the string form. Timing queries go to ManifestUtil together with the owning manifest's raw
 * data. Features Smooth Streaming lacks, such as init fragments, encode times and expected sizes,
 * return constants or throw UnsupportedOperationException.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.smoothstream.AudioQualityLevel;
import com.amazon.avod.playback.smoothstream.Chunk;
import com.amazon.avod.playback.smoothstream.VideoQualityLevel;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Smooth Stream implementation of StreamIndex
 */
@Immutable
public class SmoothStreamStreamIndex implements StreamIndex {
	private final SmoothStreamManifest mManifest;
	private final com.amazon.avod.playback.smoothstream.StreamIndex mStream;
	private final int mIndex;
	private final StreamType mType;
	/**
	 * Manifest order: position i holds the wrapper built from raw level i, so indexes that
	 * ManifestUtil computes on the raw levels map straight onto this array.
	 */
	private final SmoothStreamQualityLevel[] mQualityLevels;
	// a quality levels array sorted ascending by their bitrate values
	private final SmoothStreamQualityLevel[] mSortedQualityLevels;
	private final float mMaxFrameRate;
	private final String mStringRepresentation;
	
	/**
	 * The comparator holds no state, so one shared instance serves every stream index.
	 */
	private static final AdroitQualityLevelComparator ADROIT_QUALITY_LEVEL_COMPARATOR = new AdroitQualityLevelComparator();
	
	public SmoothStreamStreamIndex(@Nonnull final SmoothStreamManifest manifest, 
			@Nonnull final com.amazon.avod.playback.smoothstream.StreamIndex stream, 
			final int index) {
        mManifest = manifest;
        mStream = stream;
        mIndex = index;
        // the stream type is obtained only once
        mType = StreamType.fromString(mStream.getType());
        mQualityLevels = new SmoothStreamQualityLevel[mStream.getQualityLevels().length];
        mSortedQualityLevels = new SmoothStreamQualityLevel[mStream.getQualityLevels().length];
        // Starting at 0 means a stream with no levels, or whose levels all report 0, caches 0.
        float maxFrameRate = 0;
        for (int index2 = 0; index2 < mQualityLevels.length; ++index2) {
        	mQualityLevels[index2] = newTypedQualityLevel(index2);
        	// Both arrays hold the same object, which lets the resolution-cap search find a level
        	// by reference.
        	mSortedQualityLevels[index2] = mQualityLevels[index2];
        	maxFrameRate = Math.max(maxFrameRate, mQualityLevels[index2].getFrameRate());
        }
        // cache the max frame rate
        mMaxFrameRate = maxFrameRate;
        
        // Arrays.sort on objects is stable, so levels with equal bitrates keep their manifest
        // order.
        Arrays.sort(mSortedQualityLevels, ADROIT_QUALITY_LEVEL_COMPARATOR);
        
        // cache the stream index "toString" method
        mStringRepresentation = MoreObjects.toStringHelper(this)
		.add("Type", getType())
		.add("Language", getLanguage())
		.add("BaseQuality", (mSortedQualityLevels.length > 0) ? mSortedQualityLevels[0] : "no quality levels found")
		.toString();
	}
	
	/**
	 * Creates an instance of a proper typed (either {@link SmoothStreamAudioQualityLevel}, 
	 * {@link SmoothStreamVideoQualityLevel} or {@link SmoothStreamQualityLevel}) based on the 
	 * stream type.
	 */
	@Nonnull
	private SmoothStreamQualityLevel newTypedQualityLevel(int qualityLevelIndex) {
		final long timescale = mStream.getTimeScale();
		
		// The casts assume the raw level's runtime type matches the stream type; a mismatch throws
		// ClassCastException. Every wrapper gets the same stream timescale.
		return isVideo() 
				? new SmoothStreamVideoQualityLevel((VideoQualityLevel) mStream.getQualityLevels()[qualityLevelIndex], qualityLevelIndex, timescale)
				: (isAudio() 
						? new SmoothStreamAudioQualityLevel((AudioQualityLevel) mStream.getQualityLevels()[qualityLevelIndex], qualityLevelIndex, timescale)
						: new SmoothStreamQualityLevel(mStream.getQualityLevels()[qualityLevelIndex], qualityLevelIndex, timescale));
	}

	@Nonnull
    @Override
    public AudioFormat getAudioFormat() {
        // Non-audio streams report STEREO. Audio streams use the format of the first level in
        // manifest order, so an audio stream needs at least one level.
        if (!isAudio()){
            return AudioFormat.STEREO;
        }
        com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel qualityLevel =
                (com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel)mQualityLevels[0];
        return qualityLevel.getAudioFormat();
    }

	@Override
	public String getAudioTrackId() {
		// not available in Smooth Streams
		return "unsupported";
	}

	@Override
	public long getChunkDurationInNanos(int chunkIndex) {
		// A single chunk is measured as a range whose start and end are the same index.
		return getChunksDurationInNanos(chunkIndex, chunkIndex);
	}

	@Override
	public int getChunkIndexFromNanos(long chunkTimeInNanos) {
		return ManifestUtil.getChunkIndex(mManifest.getRawManifest(), mStream, chunkTimeInNanos);
	}

	@Override
	public long getChunkTimeInNanos(int chunkIndex) {
		return ManifestUtil.getChunkTimeStampInNanos(mManifest.getRawManifest(), mStream, chunkIndex);
	}

	@Override
	public long getChunkTimeOffsetInNanos(int chunkIndex) {
		return 0;
	}

	@Override
	public long getChunkTimestamp(int chunkIndex) {
		// The value is in the stream's timescale units, unlike the nanosecond getters.
		return mStream.getChunks()[chunkIndex].getTimeStamp();
	}

	@Override
	public long getChunksDurationInNanos(int startChunkIndex, int endChunkIndex) {
		return ManifestUtil.getChunksDurationInNanos(mManifest.getRawManifest(), mStream, startChunkIndex, endChunkIndex);
	}

	@Override
    public SmoothStreamQualityLevel getClosestQualityLevel(int chunkIndex, int desiredBitrate){
        // chunkIndex is not used here; the choice depends only on bitrate across the whole stream.
        int closestQualityLevelIndex = ManifestUtil.findClosestQualityIndex(mStream.getQualityLevels(), desiredBitrate);
        return getQualityLevel(0, closestQualityLevelIndex);
    }

	@Override
	public com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel getClosestQualityLevelWithResolutionCap(
			int chunkIndex, int desiredBitrate, @Nonnull VideoResolution maxResolution) {
		Preconditions.checkNotNull(maxResolution, "maxResolution");
		// The casts below to VideoQualityLevel are valid only for video streams, so any other
		// stream type fails here first.
		Preconditions.checkState(mType.equals(StreamType.VIDEO), 
			"getClosestQualityLevelWithResolutionCap called on non-video stream");
        int maxWidth = maxResolution.getWidth();
        int maxHeight = maxResolution.getHeight();
        int qualityLevelIndex = ManifestUtil.findClosestQualityIndex(mStream.getQualityLevels(), desiredBitrate);
        com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel qualityLevel =
                (com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel) getQualityLevel(0, qualityLevelIndex);
        int width = qualityLevel.getMaxWidth();
        int height = qualityLevel.getMaxHeight();
        
        // Steps toward lower bitrates one level at a time until both width and height fit. If none fit,
        // the lowest bitrate level is returned even though it exceeds the cap.
        int sortedIndex = mSortedQualityLevels.length - 1;
        // Locates the bitrate-closest level in the sorted array by reference; if it is not found,
        // the search stops at index 0.
        while (sortedIndex > 0 && mSortedQualityLevels[sortedIndex] != qualityLevel) {
            sortedIndex--;
        }
        // Example: sorted levels are 640x360, 1280x720 and 1920x1080, and the closest level is the
        // last one. With a 1280x720 cap the search starts at sorted index 2, where the level is
        // too large, then steps to index 1, which fits, and returns 1280x720.
        while ((width > maxWidth || height > maxHeight) && sortedIndex > 0) {
            qualityLevel = (com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel) mSortedQualityLevels[--sortedIndex];
            width = qualityLevel.getMaxWidth();
            height = qualityLevel.getMaxHeight();
        }

        return qualityLevel;
	}

	@Nullable
	@Override
	public byte[] getDefaultKeyId() {
		// Not applicable for Smooth Stream
		return null;
	}

	@Override
	public double getDisplayAspectRatio() {
		return mStream.getDisplayAspectRatio();
	}

	@Override
	public long getEncodeTimeMillis(long encodeTimeMillis) {
		throw new UnsupportedOperationException("getEncodeTimeMillis is unsupported for smooth manifests");
	}

	@Override
	public long getExpectedChunkSizeInBytes(QualityLevel qualityLevel,
			int chunkIndex) {
		// not available in Smooth Streams
		return -1;
	}

	@Override
	public long getExpectedInitChunkSizeInBytes(QualityLevel qualityLevel) {
		// not available in Smooth Streams
		return -1;
	}

	@Override
	public String getFourCC() {
		// Takes the FourCC of the first level in manifest order, or an empty string when the
		// stream has no levels.
		return (mQualityLevels.length > 0) ? mQualityLevels[0].getFourCC() + "" : "";
	}

	@Override
    public Map<String, String> getHeaders(@Nonnull QualityLevel qualityLevel, int chunkIndex) {
        // No per-chunk request headers are added for Smooth Streaming.
        return Collections.emptyMap();
    }

	@Override
	public int getIndex() {
		return mIndex;
	}

	@Override
	public Map<String, String> getInitHeaders(@Nonnull QualityLevel qualityLevel) {
		// not applicable for Smooth Streams
		throw new UnsupportedOperationException("SmoothStreaming does not use init fragments!");
	}

	@Override
	public String getInitUrl(String streamUrl, QualityLevel level, int chunkIndex) {
		// not applicable for Smooth Streams
		throw new UnsupportedOperationException("SmoothStreaming does not use init fragments!");
	}

	@Override
	public String getLanguage() {
		return mStream.getLanguage();
	}

	@Override
    public float getMaxFrameRate() {
		return mMaxFrameRate;
    }

	@Override
	public long getMediaTimeFromEncodeTimeMillis(long encodeTimeMillis) {
		throw new UnsupportedOperationException("getMediaTimeFromEncodeTimeMillis "
                + "is unsupported for smooth manifests");
	}

	@Override
	public int getNumChunks() {
		return mStream.getChunks().length;
	}

	@Override
	public QualityLevel getQualityLevel(int chunkIndex, QualityLevel defaultQuality) {
		// Levels do not vary by chunk, so the given default is returned unchanged.
		return defaultQuality;
	}

	@Override
	public SmoothStreamQualityLevel getQualityLevel(int chunkIndex, int level) {
		// chunkIndex is ignored. level is an index in manifest order and must lie within the array
		// bounds.
		return mQualityLevels[level];
	}

	@Override
	public SmoothStreamQualityLevel getQualityLevelGreaterThanEqual(int chunkIndex, int minBitrate) {
        // ManifestUtil works on the raw levels, whose indexes match mQualityLevels.
        int qualityLevelIndex = ManifestUtil.getQualityLevelIndexGreaterThanEqual(mStream.getQualityLevels(), minBitrate);
        return getQualityLevel(0, qualityLevelIndex);
	}

	@Override
	public SmoothStreamQualityLevel getQualityLevelLessThanEqual(int chunkIndex, int maxBitrate) {
        int qualityLevelIndex = ManifestUtil.getQualityLevelIndexLessThanEqual(mStream.getQualityLevels(), maxBitrate);
        return getQualityLevel(chunkIndex, qualityLevelIndex);
	}

	@Override
	public SmoothStreamQualityLevel[] getSortedQualityLevels(int chunkIndex) {
		// Returns the cached array itself, sorted ascending by bitrate, rather than a copy.
		return mSortedQualityLevels;
	}

	@Override
	public long getStreamDurationInNanos() {
		// duration in nano seconds is calculated using the nano second formula of duration
		// from start to end
        Chunk lastChunk = mStream.getChunks()[mStream.getChunks().length - 1];
        // The end time is the last chunk's start plus its duration, in timescale units, for
        // example 590000000 + 20000000 = 610000000. The chunk array must not be empty, or the
        // lookup just above throws.
        long endTime = lastChunk.getTimeStamp() + lastChunk.getDuration();
        // The conversion to nanoseconds uses this stream's own timescale.
        return TimeSpan.nanosecondsFromTimeScale(endTime, mStream.getTimeScale());
	}

    @Override
    public long getStreamEndTimestampNanos() {
        // The stream start is reported as 0, so the end timestamp equals the duration.
        return getStreamDurationInNanos();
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
		return mType;
	}

	@Override
	public String getUrl(String baseUrl, QualityLevel level, int chunkIndex) {
		// The manifest url is manipulated to point at the requested chunk of the given quality level.
		int parameterStartIndex = baseUrl.indexOf('?');
		// Query parameters are dropped before the suffix check and are not carried over to the
		// chunk URL.
		final String cleanedUrl = (parameterStartIndex >= 0 ? baseUrl.substring(0, parameterStartIndex) : baseUrl); 
    	// The suffix check ignores case, so a URL ending in "manifest" also passes.
    	if (!cleanedUrl.toLowerCase(Locale.US).endsWith("Manifest".toLowerCase(Locale.US))) {
            throw new IllegalArgumentException("Manifest URL does not end with 'Manifest");
    	}
    	// Example: "a/b.ism/Manifest?t=1" becomes "a/b.ism/" here. With the template
    	// "Q({bitrate})/F({start time})", bitrate 1500000 and start 20000000, the result is
    	// "a/b.ism/Q(1500000)/F(20000000)".
    	final String streamBaseUrl = cleanedUrl.substring(0, cleanedUrl.length() - "Manifest".length());
        final int bitrate = level.getBitrate();
        // The start time is the raw chunk timestamp in timescale units, not nanoseconds.
        final long startTime = mStream.getChunks()[chunkIndex].getTimeStamp();
        return streamBaseUrl + mStream.getUrl()
        	.replace("{bitrate}", Integer.toString(bitrate))
        	.replace("{start time}", Long.toString(startTime));
	}

	@Override
	public boolean isAudio() {
		return (mType == StreamType.AUDIO);
	}

	@Override
    public boolean isHdr() {
        // Smooth Streaming does not support Hdr.
        return false;
    }

	@Override
	public boolean isLastDownloadableChunk(int chunkIndex) {
		// Delegates, so the last downloadable chunk and the last playable chunk are always the
		// same.
		return isLastPlayableChunk(chunkIndex);
	}

	@Override
	public boolean isLastPlayableChunk(int chunkIndex) {
		return ManifestUtil.isLastChunk(mStream, chunkIndex);
	}

	@Override
	public boolean isOutOfWindow(int chunkIndex) {
		// always false since there is no support for live sliding window with Smooth Streaming
		return false;
	}

	@Override
	public boolean isVideo() {
		return (mType == StreamType.VIDEO);
	}

	@Override
	public boolean requiresInitFragments() {
		// Smooth Stream does not have init fragments.
		return false;
	}

	@Override
	public void release() {
	}

	@Override
    public String toString() {
        return mStringRepresentation;
    }   

    /**
     * Orders levels ascending by bitrate only. It is Serializable so that a collection holding it
     * can also be serialized.
     */
    private static class AdroitQualityLevelComparator implements Comparator<SmoothStreamQualityLevel>, Serializable {
    	
    	private static final long serialVersionUID = -4437524495377289245L;

    	@Override
        public int compare(final SmoothStreamQualityLevel qualityLevel1,
                           final SmoothStreamQualityLevel qualityLevel2) {
            // Integer.compare avoids the int overflow that subtracting two large bitrates could
            // cause.
            return Integer.compare(qualityLevel1.getBitrate(), qualityLevel2.getBitrate());
        }
    }
}
