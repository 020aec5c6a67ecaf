/*
 * Builds audio, video and subtitle sample streams. All of them share one fragment parser, event
 * bus, DRM scheme and a single SampleStreamState created here, so coordination between streams
 * goes through that one state object. Each media type has its own pool of direct buffers, sized
 * for that type's fragments and reused by every stream of that type this factory creates. Each
 * stream gets a new codec-data object for its media type. A subtitle stream is optional, and null
 * is returned when none was selected.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.resources.SurgingDirectBufferPool;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates sample streams for the provided stream indexes.
 */
public class SampleStreamFactory {
    /**
     * Starting buffer sizes per media type are 128 KB for audio, 1 MB for video and 64 KB for
     * subtitles. The int cast holds because these byte counts are far below Integer.MAX_VALUE.
     */
    private static final int INITIAL_BUFFER_SIZE_AUDIO_BYTES = (int) DataUnit.KILOBYTES.toBytes(128);
    private static final int INITIAL_BUFFER_SIZE_VIDEO_BYTES = (int) DataUnit.MEGABYTES.toBytes(1);
    private static final int INITIAL_BUFFER_SIZE_SUBTITLE_BYTES = (int) DataUnit.KILOBYTES.toBytes(64);

    // Required to fetch/parse fragments
    private final Mp4FragmentParser mMp4FragmentParser;
    /**
     * Passed unchanged to every stream. Unlike the DRM scheme, it is not null-checked here.
     */
    private final ContentManagementEventBus mContentTransport;

    // Required to create samples
    private final DrmScheme mDrmScheme;

    // Shared state which must be coordinated between streams
    private final SampleStreamState mSampleStreamState;

    /**
     * Each pool is shared by all streams of its media type built by this factory, and it lives as
     * long as the factory.
     */
    private final SurgingResourcePool<DirectBuffer> mAudioFragmentParsingBufferPool;
    private final SurgingResourcePool<DirectBuffer> mVideoFragmentParsingBufferPool;
    private final SurgingResourcePool<DirectBuffer> mSubtitleFragmentParsingBufferPool;
    
    /**
     * Number of buffers each pool is created with.
     */
    private static final int BUFFER_POOL_INITIAL_CAPACITY = 2;

    public SampleStreamFactory(final Mp4FragmentParser mp4FragmentParser, 
            final ContentManagementEventBus contentTransport, @Nonnull final DrmScheme drmScheme) {
        mMp4FragmentParser = mp4FragmentParser;
        mContentTransport = contentTransport;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        // Created once per factory. Streams built by the same factory share it; streams from
        // different factories each get their own.
        mSampleStreamState = new SampleStreamState();
        
        mAudioFragmentParsingBufferPool = new SurgingDirectBufferPool(BUFFER_POOL_INITIAL_CAPACITY, INITIAL_BUFFER_SIZE_AUDIO_BYTES);
        mVideoFragmentParsingBufferPool = new SurgingDirectBufferPool(BUFFER_POOL_INITIAL_CAPACITY, INITIAL_BUFFER_SIZE_VIDEO_BYTES);
        mSubtitleFragmentParsingBufferPool = new SurgingDirectBufferPool(BUFFER_POOL_INITIAL_CAPACITY, INITIAL_BUFFER_SIZE_SUBTITLE_BYTES);
    }

    /**
     * Creates an audio sample stream.
     */
    public SampleStream newAudioStream(final ContentSessionContext contentContext, final ContentAccessor accessor) {
        // Only the primary audio stream of the selections is used; the other audio pairs are not
        // read here.
        return new SampleStream(contentContext, contentContext.getStreamSelections().getAudioStream(), 
                mMp4FragmentParser, accessor, new AudioCodecData(), mContentTransport, mAudioFragmentParsingBufferPool, mDrmScheme, mSampleStreamState);
    }

    /**
     * Creates a subtitle sample stream.
     * 
     * This method will return null if no subtitle stream is selected.
     * 
     */
    @Nullable
    public SampleStream newSubtitleStream(final ContentSessionContext contentContext, final ContentAccessor accessor) {
        final StreamIndex subtitleStreamIndex = contentContext.getStreamSelections().getSubtitleStream();
        
        // Returning null lets callers skip subtitles instead of building a stream that has no
        // stream index.
        if (subtitleStreamIndex == null) {
            return null;
        }
        
        // Subtitle streams draw from the smallest buffer pool, whose buffers start at 64 KB.
        return new SampleStream(contentContext, subtitleStreamIndex, mMp4FragmentParser, accessor, new SubtitleCodecData(), 
                mContentTransport, mSubtitleFragmentParsingBufferPool, mDrmScheme, mSampleStreamState);
    }

    /**
     * Creates a video sample stream.
     * 
     */
    public SampleStream newVideoStream(final ContentSessionContext contentContext, final ContentAccessor accessor) {
        // Video streams use the pool whose buffers start at 1 MB.
        return new SampleStream(contentContext, contentContext.getStreamSelections().getVideoStream(), 
                mMp4FragmentParser, accessor, new VideoCodecData(), mContentTransport, mVideoFragmentParsingBufferPool, mDrmScheme, mSampleStreamState);
    }
}
