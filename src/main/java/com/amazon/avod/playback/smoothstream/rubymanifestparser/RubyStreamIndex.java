package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import com.amazon.avod.playback.smoothstream.Chunk;
import com.amazon.avod.playback.smoothstream.QualityLevel;
import com.amazon.avod.playback.smoothstream.StreamIndex;

/**
 * An implementation of {@link com.amazon.avod.playback.smoothstream.StreamIndex} using {@code RubyManifestParser}.
 */
class RubyStreamIndex implements StreamIndex {

    /** Pointer to native {@code StreamIndex} object. */
    private final long mStreamHandle;

    /** JNI interface to Ruby. */
    private final RubyManifestParserJni mJni;

    /** Language of the stream. */
    private final String mLanguage;

    /** Name of the stream. */
    private final String mName;

    /** Url of the stream. */
    private final String mUrl;

    /** Type of the stream, e.g. video, audio, text. */
    private final String mType;

    /** The time delta in smooth streaming units that descriptions should be scaled. */
    private final long mTimeScale;

    /** List of chunks of this stream. */
    private Chunk[] mChunks = null;

    /** List of QualityLevels of this stream. */
    private QualityLevel[] mQualityLevels = null;

    /**
     * RubyStreamIndex constructor.
     *
     * @param streamIndexHandle
     *     address pointing to a native StreamIndex object
     * @param parserJni
     *     JNI interface to Ruby
     * @param timeScale
     *     scale the times
     */
    RubyStreamIndex(final long streamIndexHandle, final RubyManifestParserJni parserJni,
            final long timeScale) {

        mStreamHandle = streamIndexHandle;
        mJni = parserJni;
        // Layout by position: 0 language, 1 name, 2 URL, 3 type. All four are read once, at
        // construction.
        final String[] streamIndexMetaData = mJni.getStreamIndexMetaData(streamIndexHandle);
        mLanguage = streamIndexMetaData[0];
        mName = streamIndexMetaData[1];
        mUrl = streamIndexMetaData[2];
        mType = streamIndexMetaData[3];
        // Inherited from the owning manifest rather than read from the native stream.
        mTimeScale = timeScale;
    }

    @Override
    public Chunk[] getChunks() {
        // Lazily built and cached without synchronization. Each chunk is addressed by stream
        // handle plus position.
        if (mChunks == null) {
            final int numChunks = mJni.getNumChunks(mStreamHandle);
            mChunks = new Chunk[numChunks];
            for (int i = 0; i < numChunks; i++) {
                mChunks[i] = RubyChunk.newChunkFromHandle(mStreamHandle, i, mJni);
            }
        }

        return mChunks;
    }

    @Override
    public double getDisplayAspectRatio() {
        // Dimensions are read from native code on every call and are not cached.
        final int width = mJni.getDisplayWidth(mStreamHandle);
        final int height = mJni.getDisplayHeight(mStreamHandle);
        // A zero dimension returns the sentinel -1 instead of dividing. For example, 1920x1080
        // gives about 1.778.
        if (width == 0 || height == 0) {
            return -1;
        }
        return (double) width / height;
    }

    @Override
    public String getLanguage() {
        return mLanguage;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public QualityLevel[] getQualityLevels() {
        if (mQualityLevels == null) {
            final int numQL = mJni.getNumQualityLevels(mStreamHandle);
            mQualityLevels = new QualityLevel[numQL];
            for (int i = 0; i < numQL; i++) {
                final long nativeObj = mJni.getQualityLevelHandleAtIndex(mStreamHandle, i);
                // The type match ignores case. Streams that are neither audio nor video, such as
                // text, get an array of length numQL whose entries all stay null.
                if (mType.equalsIgnoreCase("audio")) {
                    mQualityLevels[i] = RubyAudioQualityLevel.newQualityLevelFromHandle(nativeObj, mJni);
                } else if (mType.equalsIgnoreCase("video")) {
                    mQualityLevels[i] = RubyVideoQualityLevel.newQualityLevelFromHandle(nativeObj, mJni);
                }
            }
        }
        return mQualityLevels;
    }

    @Override
    public long getTimeScale() {
        return mTimeScale;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }
}
