package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import com.amazon.avod.playback.smoothstream.Chunk;

/**
 * A {@code Chunk} implemented using {@code RubyManifestParser}.
 */
class RubyChunk implements Chunk {

    /** Time stamp, in the stream's time scale. */
    private final long mTimeStamp;

    /** Duration, in the stream's time scale. */
    private final long mDuration;

    RubyChunk(final long timeStamp, final long duration) {
        mTimeStamp = timeStamp;
        mDuration = duration;
    }

    @Override
    public long getTimeStamp() {
        return mTimeStamp;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    /**
     * Construct a {@link Chunk} from the chunk at {@code index} of a native StreamIndex.
     *
     * @param streamHandle handle to the native StreamIndex
     * @param index position of the chunk in the stream
     * @param jni JNI interface to Ruby
     * @return a new {@code Chunk} holding copies of the native values
     */
    static Chunk newChunkFromHandle(final long streamHandle, final int index, final RubyManifestParserJni jni) {
        final long[] chunkMetaData = jni.getChunkMetaData(streamHandle, index);
        return new RubyChunk(chunkMetaData[0], chunkMetaData[1]);
    }
}
