package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import com.amazon.avod.playback.smoothstream.Manifest;
import com.amazon.avod.playback.smoothstream.ProtectionHeader;
import com.amazon.avod.playback.smoothstream.StreamIndex;

/**
 * A {@code Manifest} implemented using {@code RubyManifestParser}.
 */
class RubyManifest implements Manifest {

    /** Pointer to native {@code Manifest} object. */
    private final long mManifestHandle;

    /** JNI interface to Ruby. */
    private final RubyManifestParserJni mJni;

    /** Major version. */
    private final int mMajorVersion;

    /** Minor version. */
    private final int mMinorVersion;

    /** Playback duration. */
    private final long mDuration;

    /** Time scale. */
    private final long mTimeScale;

    /** Available Streams. */
    private StreamIndex[] mStreamIndices = null;

    /** Protection header. */
    private ProtectionHeader mProtectionHeader = null;

    /**
     * Construct a RubyManifest object given a handle to manifest in Ruby.
     *
     * @param manifestHandle
     *     address pointing to a native Manifest object
     * @param parserJni
     *     JNI interface to Ruby
     */
    RubyManifest(final long manifestHandle, final RubyManifestParserJni parserJni) {

        mManifestHandle = manifestHandle;
        mJni = parserJni;
        // Metadata layout is fixed by position: 0 major version, 1 minor version, 2 duration, 3
        // time scale. The versions are narrowed to int by cast.
        final long[] manifestMetaData = mJni.getManifestMetaData(mManifestHandle);
        mMajorVersion = (int) manifestMetaData[0];
        mMinorVersion = (int) manifestMetaData[1];
        // Duration is kept in the manifest's own units and is not divided by the time scale here.
        mDuration = manifestMetaData[2];
        mTimeScale = manifestMetaData[3];
    }

    /**
     * Called by JVM before object being garbage collected.
     *
     * @throws Throwable pass out of this method
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // This is the only place the native manifest handle is released.
        mJni.release(mManifestHandle);
    }

    @Override
    public StreamIndex[] getAvailableStreams() {
        // Built lazily on first call and cached. There is no synchronization, so concurrent first
        // calls may each build the array.
        if (mStreamIndices == null) {
            final int numStreams = mJni.getNumAvailableStreams(mManifestHandle);
            mStreamIndices = new StreamIndex[numStreams];
            for (int i = 0; i < numStreams; i++) {
                final long nativeObj = mJni.getStreamIndexHandleAtIndex(mManifestHandle, i);
                // Each stream index takes the manifest-level time scale, not one read from the
                // stream.
                mStreamIndices[i] = new RubyStreamIndex(nativeObj, mJni, mTimeScale);
            }
        }
        return mStreamIndices;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public int getMajorVersion() {
        return mMajorVersion;
    }

    @Override
    public int getMinorVersion() {
        return mMinorVersion;
    }

    @Override
    public ProtectionHeader getProtectionHeader() {
        // Cached only when non-null. A null result is fetched again on the next call.
        if (mProtectionHeader == null) {
            final long nativeObj = mJni.getProtectionHeaderHandle(mManifestHandle);
            mProtectionHeader = RubyProtectionHeader.newProtectionHeaderFromHandle(nativeObj, mJni);
        }
        return mProtectionHeader;
    }

    @Override
    public long getTimeScale() {
        return mTimeScale;
    }
}
